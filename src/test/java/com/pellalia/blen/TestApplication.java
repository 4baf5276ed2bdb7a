package com.pellalia.blen;

import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.utils.SMManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test starts it: a test gets a new process's worth of static state (the
 * settings' singleton, the shared link state) before the real application starts.
 */
public class TestApplication extends BLENApplication {

	@Override
	public void onCreate() {
		// These statics outlive a test in the same JVM. They are cleared before super.onCreate()
		// so the application's start never sees the previous test's values.
		ReflectionHelpers.setStaticField(SMManager.class, "manager", null);
		ReflectionHelpers.setStaticField(MainKeyListActivity.class, "counterData", null);
		BLENActivity.connected = false;
		BLENActivity.regCount = 0;
		BLENActivity.masterVarified = false;
		BLENActivity.connectedModuleAddr = null;
		super.onCreate();
	}
}
