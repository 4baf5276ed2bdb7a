package com.pellalia.blen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pellalia.blen.le.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Plays the phone's system for the tests: Bluetooth and its permissions, and the binding of the
 * app's services.
 */
public class TestSystem {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A phone with Bluetooth LE, the app's Bluetooth permissions granted, Bluetooth on or off.
	 */
	public static BluetoothAdapter bluetooth(boolean on) {
		// Both runtime permissions are granted, so the app's Bluetooth calls do not stop at a
		// permission check.
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// Code that checks for the Bluetooth LE feature finds it.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(on);
		return adapter;
	}

	/**
	 * Has the system hand the app this service when a screen binds it.
	 */
	public static <T extends BluetoothLeService> T bindable(Class<T> type) {
		// setupService runs the service's creation, so onBind returns the binder the app receives.
		T service = Robolectric.setupService(type);
		Intent intent = new Intent(app(), type);
		// A bindService with an intent for the same component gets this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
		return service;
	}

	/** Each receiver the app registered, but for Bluetooth's state, takes no broadcast of other apps. */
	public static void assertReceiversNotExported() {
		for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
			// ACTION_STATE_CHANGED is a system broadcast, so that receiver is left out of the
			// check.
			if (!receiver.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The receiver's first action is the failure message, so a failing assert names
				// the receiver.
				assertTrue(receiver.intentFilter.getAction(0), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
			}
		}
	}

	public static void idle(long ms) {
		// idleFor moves the looper clock forward, so messages posted with a delay of up to ms run
		// too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds, while the app's server calls go out. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 100 rounds of 50 ms, about 5 s. The sleep gives other threads time; idle then
		// runs what they posted. If the condition still fails, the assert below ends the test.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** The text of the dialog in front, or null when none shows. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null both when no dialog was made and when the latest one is dismissed. The dialog's
		// layout must hold R.id.alert_details.
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.alert_details)).getText().toString() : null;
	}

	/**
	 * Draws one frame of the screen, as the display would, and returns it.
	 */
	public static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The decor view must be laid out already; createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void screenshot(Activity activity, String path) throws Exception {
		Bitmap bitmap = draw(activity);
		// The path must have a directory part, as in target/start.png; a bare file name has no
		// parent.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A square PNG of the given size. */
	public static byte[] png(int size) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Answers the system image picker the activity opened with a photo of the given size. */
	public static Intent pickPhoto(Activity activity, int size) {
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The size in the URI gives each size its own URI.
		Uri uri = Uri.parse("content://media/external/images/media/" + size);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(size)));
		// Delivers the result as if the picker had answered. The picker intent is returned so the
		// caller can check its action.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		return picker;
	}
}
