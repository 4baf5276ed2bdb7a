/*
 * Shows and hides one full-screen progress overlay held in a static view, shows a centred custom
 * toast on the current activity, and wraps choosing and decoding an image. showProgress adds the
 * overlay to an activity's content and hideProgress detaches it from whatever parent holds it, so
 * every show needs a matching hide for the overlay to go away. pickImage starts the picker, and
 * readPickedImage turns the returned result into a Bitmap.
 */
package com.pellalia.blen.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;

import com.pellalia.blen.BLENApplication;
import com.pellalia.blen.R;

public class ViewUtil {
	
	/**
	 * The overlay currently attached, or null; being static, at most one is tracked app-wide.
	 */
	private static View view;
	
	public static void showProgress(Activity act) {
		if (act != null) {
			// An overlay still shown, here or on another screen, goes first so it isn't stranded.
			hideProgress(act);
			LayoutInflater mInflater = act.getLayoutInflater();
			/* 2. 호출장소에 보여줄려는 레이아웃을 뷰객체로 미리 생성한다. */
			view = mInflater.inflate(R.layout.progress, (ViewGroup)act.findViewById(R.id.progress));
			
			// If adding fails, the error is swallowed and view still holds the detached overlay.
			try {
				/* 3. 화면 구성요소중의 Base layout ID에 위에서 만든 뷰를 add한다. */
				act.addContentView(view, new FrameLayout.LayoutParams(
					    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
				    ));
				
				// An empty listener makes the overlay consume taps so the views beneath can't be
				// clicked while it shows.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				});
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * When no overlay is shown, view is null and the resulting exception is swallowed, so repeated
	 * calls are harmless.
	 */
	public static void hideProgress(Activity act) {
		try {
			FrameLayout frameLayout = (FrameLayout)view.getParent();
			frameLayout.removeView(view);
			view = null;
		} catch (Exception e) {
			
		}
	}
	
	public static void showNotificationToast(String title, String msg) {
		
		
		// With no current activity, nothing is shown.
		if (BLENApplication.getApp().getCurrentActivity() != null) {
			LayoutInflater inflater = BLENApplication.getApp().getCurrentActivity().getLayoutInflater();
	        View layout = inflater.inflate(R.layout.ok_toast, (ViewGroup)BLENApplication.getApp().getCurrentActivity().findViewById(R.id.toast_layout_root));
	
	        BLENTextView text = (BLENTextView) layout.findViewById(R.id.alert_details);
	        text.setText(msg);
	
	        BLENTextView titleText = (BLENTextView) layout.findViewById(R.id.alert_title);
	        titleText.setText(title);
	        
	        LinearLayout twoButtons = (LinearLayout) layout.findViewById(R.id.twoButtons);
	        // Hides the two-button row so the toast shows only the title and message.
	        twoButtons.setVisibility(View.GONE);
	        
	        Toast toast = new Toast(BLENApplication.getApp().getCurrentActivity());
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.setDuration(Toast.LENGTH_LONG);
	        toast.setView(layout);
	        toast.show();
		}
		
	}

	/**
	 * Opens the system image picker; its answer comes back to the activity's onActivityResult.
	 */
	public static void pickImage(Activity act, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * The image the picker answered with, or null when none was picked or it can't be read.
	 */
	public static Bitmap readPickedImage(Activity act, int resultCode, Intent data) {
		// A cancelled pick or a result without a content URI returns null before the resolver is
		// used.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return null;
		}
		try {
			InputStream in = act.getContentResolver().openInputStream(data.getData());
			// Returns null for data that isn't a decodable image, and that null is passed through.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
