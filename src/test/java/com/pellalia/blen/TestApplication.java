package com.pellalia.blen;

import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.utils.SMManager;

import java.lang.reflect.Field;

/**
 * The app as each test starts it: a test gets a new process's worth of static state (the
 * settings' singleton, the shared link state) before the real application starts.
 */
public class TestApplication extends BLENApplication {

	@Override
	public void onCreate() {
		try {
			setStatic(SMManager.class, "manager", null);
			setStatic(MainKeyListActivity.class, "counterData", null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		BLENActivity.connected = false;
		BLENActivity.regCount = 0;
		BLENActivity.masterVarified = false;
		BLENActivity.connectedModuleAddr = null;
		super.onCreate();
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
