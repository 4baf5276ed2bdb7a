/*
 * Sends the typed master code to the connected lock as a type 1 command, then waits for the answer
 * frame broadcast under onCharacteristicWriteRequest. The receiver is registered in onCreate and
 * lives until onDestroy. Between sending and the answer, the code is held in SMManager, so the
 * receiver can store it with the key once the lock accepts it.
 */
package com.pellalia.blen.activities.main.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;

/**
 * Asks the lock's master code and has the lock verify it. An accepted code is stored with the key
 * as verified; a refused one is asked again.
 */
public class MasterVerificationActivity extends BLENActivity
{
	private KeyModel keyModel;
	private EditText editTextMasterpin;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_validation);

		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		editTextMasterpin = (EditText) findViewById(R.id.editTextMasterpin);
		((BLENTextView) findViewById(R.id.masterTitle)).setText(keyModel.lock_name);

		registerLocalReceiver(mWriteRequestReceiver, new IntentFilter("onCharacteristicWriteRequest"));
	}

	public void onClickedLeftButton(View v)
	{
		finish();
	}

	public void onClickedRightButton(View v)
	{
		// Refuses unless the shared link is up and its lock address matches this key's
		// module_bdaddr, compared ignoring case.
		if (!connected || !keyModel.module_bdaddr.equalsIgnoreCase(connectedModuleAddr))
		{
			DialogManager.showOKDialog(this, R.string.script_alert_71, R.string.script_12_31_2);
			return;
		}
		String code = editTextMasterpin.getText().toString().trim();
		// Saved before sending, because the receiver takes the code from SMManager and not from
		// the answer frame.
		sm.setMasterCode(code);
		showProgress(this);
		// The code goes as the hex of its ASCII bytes, so "1234" is sent as "31323334", addressed
		// with the key's moduleAddress.
		notifyEvent(this, Events._B3_SUB_VERIFY_MASTER_PINCODE, null, 1, CommonUtils.hexStringFromNormalString(code), keyModel.moduleAddress);
	}

	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			FrameModel frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");
			// Frames for any other event are ignored and leave the progress shown.
			if (frameModel == null || frameModel.event != Events._B3_SUB_VERIFY_MASTER_PINCODE)
			{
				return;
			}
			hideProgress(MasterVerificationActivity.this);
			// Answer data "00" means accepted: the key is saved as verified together with the
			// code, and the screen closes. Any other answer clears the field for a new try.
			if (frameModel.data.stringVal.equalsIgnoreCase("00"))
			{
				keyModel.master_verified = true;
				keyModel.master_code = sm.getMasterCode();
				DatabaseHelper helper = new DatabaseHelper(MasterVerificationActivity.this);
				helper.updateKey(keyModel);
				helper.close();
				finish();
			}
			else
			{
				editTextMasterpin.setText("");
				DialogManager.showOKDialog(MasterVerificationActivity.this, R.string.script_alert_72, R.string.script_12_25);
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration done in onCreate.
		unregisterReceiver(mWriteRequestReceiver);
		super.onDestroy();
	}
}
