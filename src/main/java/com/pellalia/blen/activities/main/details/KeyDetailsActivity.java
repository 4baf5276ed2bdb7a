/*
 * Reads the key from the EXTRA_KEYMODEL extra and works on that one in-memory copy. Edits and a
 * picked photo change only that copy. The save button and the delete dialog are the only paths
 * that touch the database, through a short-lived DatabaseHelper that is closed right away, and
 * both end the screen.
 */
package com.pellalia.blen.activities.main.details;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.ViewUtil;

import java.io.ByteArrayOutputStream;

/**
 * Shows a key's photo, name and description, saves changes to them, deletes the key and opens
 * the master verification. Each change is broadcast as FINISHED_EDITING for the key list.
 */
public class KeyDetailsActivity extends BLENActivity implements View.OnClickListener
{
	/**
	 * Request code of the photo picker; onActivityResult replaces the photo only when a result
	 * comes back with this code.
	 */
	private static final int REQ_PICK_IMAGE = 1;

	private KeyModel keyModel;
	private EditText doorName, doorDesc;
	private ImageView imagePhoto;
	private Dialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_details);

		// The key must arrive in this extra; there is no fallback, and the lines below dereference
		// it at once.
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

		doorName = (EditText) findViewById(R.id.detailsDoorName);
		doorDesc = (EditText) findViewById(R.id.detailsDoorDesc);
		imagePhoto = (ImageView) findViewById(R.id.detailsImageProfilePhoto);

		((BLENTextView) findViewById(R.id.detailsTitle)).setText(keyModel.lock_name);
		doorName.setText(keyModel.lock_name);
		doorDesc.setText(keyModel.lock_name_desc);
		// An image of 10 bytes or fewer is treated like a missing one and shows the default
		// profile picture. The null check also matters because getImage needs a non-null array.
		if (keyModel.key_img != null && keyModel.key_img.length > 10)
		{
			imagePhoto.setImageBitmap(keyModel.getImage());
		}
		else
		{
			imagePhoto.setImageResource(R.drawable._07_profile_default);
		}

		int[] buttons = { R.id.detailsLeftButton, R.id.detailsRightButton, R.id.detailsButtonCamera, R.id.detailsPermission, R.id.detailsDelete };
		for (int id : buttons)
		{
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.detailsLeftButton:
			finish();
			break;

		case R.id.detailsRightButton:
			// The name is trimmed first, so a name of only spaces counts as empty: the alert
			// shows, and nothing is saved or closed.
			String name = doorName.getText().toString().trim();
			if (name.length() == 0)
			{
				DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.enter_key_name);
				break;
			}
			keyModel.lock_name = name;
			// The description is trimmed too but may be empty. updateKey also writes any photo
			// picked earlier, because that photo is already in keyModel.
			keyModel.lock_name_desc = doorDesc.getText().toString().trim();
			DatabaseHelper helper = new DatabaseHelper(this);
			helper.updateKey(keyModel);
			helper.close();
			sendBroadcast(new Intent("FINISHED_EDITING"));
			finish();
			break;

		case R.id.detailsButtonCamera:
			ViewUtil.pickImage(this, REQ_PICK_IMAGE);
			break;

		case R.id.detailsPermission:
			// Passes this in-memory key, including a photo picked but not saved, to the
			// verification screen, which writes the whole model when the code is accepted.
			Intent intent = new Intent(getApplicationContext(), MasterVerificationActivity.class);
			intent.putExtra("EXTRA_KEYMODEL", keyModel);
			startActivity(intent);
			break;

		case R.id.detailsDelete:
			// The dialog is kept in a field because its button listener must dismiss it before it
			// deletes the row and leaves the same way a save does.
			deleteDialog = DialogManager.getOKCancelDialog(this, R.string.alert_title_alert, R.string.script_12_26, R.string.script_12_30, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					deleteDialog.dismiss();
					DatabaseHelper helper = new DatabaseHelper(KeyDetailsActivity.this);
					helper.deleteKey(keyModel);
					helper.close();
					sendBroadcast(new Intent("FINISHED_EDITING"));
					finish();
				}
			}, R.string.script_12_31, null);
			deleteDialog.show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The picked image is read before the request code is checked; only a non-null bitmap that
		// arrives with REQ_PICK_IMAGE replaces the photo.
		Bitmap bitmap = ViewUtil.readPickedImage(this, resultCode, data);
		if (requestCode == REQ_PICK_IMAGE && bitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Stored as lossless PNG bytes in key_img, which getImage decodes again; the database
			// sees them only after a save.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			keyModel.key_img = stream.toByteArray();
			imagePhoto.setImageBitmap(bitmap);
		}
	}
}
