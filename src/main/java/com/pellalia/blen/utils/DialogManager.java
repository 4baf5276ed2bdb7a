/*
 * Builds full-screen translucent dialogs from the single ok_dialog layout, which holds a
 * one-button row (oneButtons) and a two-button row (twoButtons); each method hides the row it does
 * not use. The showOKDialog overloads fill in the title, message and OK label, wire up the button,
 * show the dialog at once and return it, or return null if any step throws. Overloads that take an
 * int message resolve it through act.getString and delegate to the String form. getOKCancelDialog
 * fills in both buttons but returns the dialog unshown, so the caller must call show().
 */
package com.pellalia.blen.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.pellalia.blen.R;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.CButton;

public class DialogManager {
	/**
	 * Unlike the other OK overloads, this one takes the button label from btnID instead of
	 * R.string.ok, and sets the message from a resource id rather than a String.
	 */
	public static Dialog showOKDialog(Activity act, int titleID, int msgID,
			int btnID) {
		Dialog dialog = null;
		try {
			dialog = new Dialog(act,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.ok_dialog);
			LinearLayout twoButtons = (LinearLayout) dialog
					.findViewById(R.id.twoButtons);
			// Hiding the two-button row leaves only the single OK button visible.
			twoButtons.setVisibility(View.GONE);
			final CButton ok = (CButton) dialog.findViewById(R.id.alert_ok);
			ok.setText(btnID);
			BLENTextView title = (BLENTextView) dialog
					.findViewById(R.id.alert_title);
			title.setText(titleID);
			BLENTextView details = (BLENTextView) dialog
					.findViewById(R.id.alert_details);
			details.setText(msgID);
			// dialog is reassigned in the catch block, so it is not effectively final; this final
			// copy lets the anonymous listener capture it.
			final Dialog dialogToDismiss = dialog;
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogToDismiss.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			// A null result tells the caller that the dialog could not be built or shown.
			dialog = null;
		}
		return dialog;
	}

	public static Dialog showOKDialog(Activity act, int title, int msg) {
		// getString runs before the delegate's try block, so an unknown msg id throws here instead
		// of yielding null.
		return showOKDialog(act, title, act.getString(msg));
	}

	public static Dialog showOKDialog(Activity act, int title, String msg) {
		Dialog dialog = null;
		try {
			dialog = new Dialog(act,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.ok_dialog);
			LinearLayout twoButtons = (LinearLayout) dialog
					.findViewById(R.id.twoButtons);
			twoButtons.setVisibility(View.GONE);
			final CButton ok = (CButton) dialog.findViewById(R.id.alert_ok);
			ok.setText(R.string.ok);
			BLENTextView titleText = (BLENTextView) dialog
					.findViewById(R.id.alert_title);
			titleText.setText(title);
			BLENTextView details = (BLENTextView) dialog
					.findViewById(R.id.alert_details);
			details.setText(msg);
			final Dialog dialogToDismiss = dialog;
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogToDismiss.dismiss();
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			dialog = null;
		}
		return dialog;

	}

	public static Dialog showOKDialog(Activity act, int title, String msg,
			View.OnClickListener okListener) {
		Dialog dialog = null;
		try {
			dialog = new Dialog(act,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.ok_dialog);
			LinearLayout twoButtons = (LinearLayout) dialog
					.findViewById(R.id.twoButtons);
			twoButtons.setVisibility(View.GONE);
			final CButton ok = (CButton) dialog.findViewById(R.id.alert_ok);
			ok.setText(R.string.ok);
			BLENTextView titleText = (BLENTextView) dialog
					.findViewById(R.id.alert_title);
			titleText.setText(title);
			BLENTextView details = (BLENTextView) dialog
					.findViewById(R.id.alert_details);
			details.setText(msg);
			// With no listener the OK button just dismisses; a supplied listener replaces that, so
			// it must dismiss the dialog itself if the dialog should close.
			if (okListener == null) {
				final Dialog dialogToDismiss = dialog;
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogToDismiss.dismiss();
					}
				});
			} else
				ok.setOnClickListener(okListener);

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dialog = null;
		}
		return dialog;
	}

	public static Dialog showOKDialog(Activity act, int title, int msg,
			View.OnClickListener okListener) {
		return showOKDialog(act, title, act.getString(msg), okListener);
	}

	public static Dialog getOKCancelDialog(Activity act, final int titleID,
			int msgID, int btnOK, View.OnClickListener okListener, int btnCancel,
			View.OnClickListener cancelListener) {

		return getOKCancelDialog(act, titleID, act.getString(msgID), btnOK,
				okListener, btnCancel, cancelListener);
	}

	public static Dialog getOKCancelDialog(Activity act, final int titleID,
			final String msg, int btnOK, View.OnClickListener okListener,
			int btnCancel, View.OnClickListener cancelListener) {
		// There is no try/catch here, so failures reach the caller; the dialog is declared final
		// so the default cancel listener can capture it directly.
		final Dialog dialog = new Dialog(act,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.ok_dialog);

		LinearLayout oneButtons = (LinearLayout) dialog
				.findViewById(R.id.oneButtons);
		// Hiding the one-button row leaves the yes/cancel pair visible.
		oneButtons.setVisibility(View.GONE);

		CButton yes = (CButton) dialog.findViewById(R.id.alert_yes);
		yes.setText(btnOK);
		// okListener is installed as given, with no default dismiss like the one cancel gets.
		yes.setOnClickListener(okListener);
		CButton cancel = (CButton) dialog.findViewById(R.id.alert_cancel);
		cancel.setText(btnCancel);
		if (cancelListener != null)
			cancel.setOnClickListener(cancelListener);
		else {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
		BLENTextView title = (BLENTextView) dialog.findViewById(R.id.alert_title);
		title.setText(titleID);

		BLENTextView details = (BLENTextView) dialog.findViewById(R.id.alert_details);
		details.setText(msg);
		return dialog;

	}
}
