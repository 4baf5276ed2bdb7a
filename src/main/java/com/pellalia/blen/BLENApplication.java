package com.pellalia.blen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.nprotocol.CommonUtils;

import java.security.SecureRandom;

/**
 * Keeps the resumed screen and the count of started screens, and makes the phone's id once.
 */
public class BLENApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static BLENApplication app;

	private Activity currentActivity;

	/**
	 * Started activities; 0 means the app is in the background.
	 */
	public int lifeCycle;

	public MainKeyListActivity mainKeyListActivity;

	public static BLENApplication getApp() {
		return app;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this line has run.
		app = this;
		registerActivityLifecycleCallbacks(this);

		// The phone's id, sent to the lock in every frame, as 12 upper-case hex digits.
		SMManager sm = SMManager.getInstance(this);
		// An id is made only when none is stored, so an existing one is kept. The stored value
		// must not be null.
		if (sm.getBDAddress().isEmpty()) {
			// Six random bytes become the 12 hex digits.
			byte[] id = new byte[6];
			new SecureRandom().nextBytes(id);
			sm.setBDAddress(CommonUtils.asHex(id));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The old count is compared before the increment, so only the first start after the
		// background leaves background mode.
		if (lifeCycle++ == 0) {
			SMManager.getInstance().setBackgroundMode(false);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The last stop puts the app back into background mode.
		lifeCycle--;
		if (lifeCycle == 0) {
			SMManager.getInstance().setBackgroundMode(true);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
