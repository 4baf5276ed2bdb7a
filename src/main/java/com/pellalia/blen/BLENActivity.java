package com.pellalia.blen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.blen.views.ViewUtil;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.Sources;

/**
 * Base of every screen: the settings, the application and the link state shared across screens.
 */
public class BLENActivity extends FragmentActivity {

	/**
	 * Read by the screens to decide whether a command can reach a given lock;
	 * MasterVerificationActivity compares connectedModuleAddr with the key's address.
	 */
	public static boolean connected;
	public static int regCount;
	public static boolean masterVarified;
	public static String connectedModuleAddr;

	/**
	 * Static, so every screen draws from one counter.
	 */
	private static int frameCounter;

	protected SMManager sm;
	protected BLENApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = SMManager.getInstance(getApplicationContext());
		app = (BLENApplication) getApplication();
	}

	/**
	 * Registers a receiver for this app's own actions. From API 33 on such a receiver takes an
	 * export flag; RECEIVER_NOT_EXPORTED keeps other apps from sending the actions to it.
	 */
	public Intent registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return registerReceiver(receiver, filter);
	}

	public void showProgress(Activity act) {
		ViewUtil.showProgress(act);
	}

	public void hideProgress(Activity act) {
		ViewUtil.hideProgress(act);
	}

	/**
	 * The frame sends one more than this, and that must stay one byte.
	 */
	public int getFrameCounter() {
		// The first call returns 1. Results run 1 to 254 and then wrap to 0, because 255 % 0xFF is
		// 0. One more than the result is therefore 1 to 255.
		frameCounter = (frameCounter + 1) % 0xFF;
		return frameCounter;
	}

	/**
	 * Asks the key list, which holds the link, to send an event to the lock. Type 1 is a command,
	 * any other type a level 2 event.
	 */
	public void notifyEvent(Context context, Events event, Sources source, int type, String data, String addr) {
		Intent intent = new Intent("NOTIFICATION_REQUEST");
		intent.putExtra("EXTRA_NOTIFICATION_TYPE", type);
		intent.putExtra("EXTRA_EVENT", event.toString());
		// With no source, the extra is left out rather than sent as null.
		if (source != null) {
			intent.putExtra("EXTRA_SOURCE", source.toString());
		}
		intent.putExtra("EXTRA_DATA", data);
		intent.putExtra("addr", addr);
		context.sendBroadcast(intent);
	}

	/**
	 * Once the app has gone to the background, asks the key list to drop the link.
	 */
	public void notifyStop(Context context) {
		if (isApplicationBroughtToBackground()) {
			context.sendBroadcast(new Intent("ONSTOP_REQUEST"));
		}
	}

	public boolean isApplicationBroughtToBackground() {
		// Zero only after every started activity has stopped.
		return app.lifeCycle == 0;
	}

	public void showTestToast(String msg) {
		// Toasts show only when ILog.SHOW_LOG is set.
		if (ILog.SHOW_LOG) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
