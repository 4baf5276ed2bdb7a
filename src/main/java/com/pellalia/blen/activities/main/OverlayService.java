/*
 * Unbound service that, on every start command, draws a yes/no alert window over other apps and
 * the lock screen through the WindowManager. showDialog inflates the dialog and hides its
 * single-button row. It then wires every click on either button or on the dialog body to remove
 * the window; the taps are only logged. hideDialog works only through the mWindowManager and mView
 * fields.
 */
package com.pellalia.blen.activities.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pellalia.blen.R;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.CButton;

public class OverlayService extends Service {
	private final static String TAG = OverlayService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start adds another overlay window; nothing here removes an earlier one first.
		showDialog();
		
		return super.onStartCommand(intent, flags, startId);
	}

	WindowManager mWindowManager;
	View mView;
	Animation mAnimation;
	
	private void showDialog() {
		
		// Local and final so the click listeners below can capture it; it hides the field of the
		// same name.
		final WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params below size the window rather than a
		// container.
		final View layout = layoutInflater.inflate(R.layout.ok_dialog, null);
		
		// Wrap-content size at offset 0,0; the flags let the window appear above the keyguard and
		// turn the screen on.
		final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        0, 0, 
        // A system overlay takes no touches; an application overlay does (TYPE_PHONE before O).
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, 
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
        PixelFormat.RGBA_8888);
		
		BLENTextView message = (BLENTextView)layout.findViewById(R.id.alert_details);
		message.setText(R.string.will_you_like_to_open_toast);

		BLENTextView title = (BLENTextView) layout.findViewById(R.id.alert_title);
		title.setText(R.string.alert_title_alert);
		
		LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.oneButtons);
		// Hiding the one-button row leaves the yes and cancel pair as the only buttons.
		linearLayout.setVisibility(View.GONE);

		CButton buttonYes = (CButton) layout.findViewById(R.id.alert_yes);
		CButton buttonNO = (CButton) layout.findViewById(R.id.alert_cancel);
		
		buttonYes.setClickable(true);
		buttonNO.setClickable(true);

		buttonYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the same layout instance that is added below, so each dialog removes
				// only itself.
				mWindowManager.removeView(layout);
				ILog.d( "Clicked yes");
			}
		});
		buttonNO.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			  mWindowManager.removeView(layout);
			  ILog.d( "Clicked NO");
			}
		});
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindowManager.removeView(layout);
				ILog.d( "Clicked view");
			}
		});

		mWindowManager.addView(layout, mLayoutParams);
	}
	
	/**
	 * Removes mView only when both it and mWindowManager are set, then clears mView so a repeated
	 * call does nothing.
	 */
	private void hideDialog() {
		
		if (mView != null) {
			if (mWindowManager != null) {
				mWindowManager.removeView(mView);
				mView = null;
				return;
			}
		}

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
