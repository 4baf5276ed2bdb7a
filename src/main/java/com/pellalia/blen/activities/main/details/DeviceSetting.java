/*
 * Edits local phone preferences stored through sm: sending and receiving push notifications, shake
 * sensitivity and a nickname. Turning sending on requires a non-blank nickname entered in a
 * dialog, and turning it off clears the nickname. The receive toggle is applied locally first and
 * then reported to the server with the phone address, a Y/N flag and the device language. The
 * onClicked methods take a View, the signature Android uses for layout onClick handlers.
 */
package com.pellalia.blen.activities.main.details;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.server.ServerCallback;
import com.pellalia.blen.utils.server.ServerUtils;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.CButton;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceSetting extends BLENActivity 
{
	
	private DeviceSetting			self;
	
	private ImageButton					sendSwitch, receiveSwitch;
	private SeekBar						seekBar;
	private BLENTextView					textNickName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);
		
		self	= this;
		
		receiveSwitch	= (ImageButton) findViewById(R.id.imageReceive);
		sendSwitch		= (ImageButton) findViewById(R.id.imageSend);
		
		// Only the off look is set here; in the on state the switches keep the drawable the layout
		// gives them.
		if(!sm.isSendPushNotification())
		{
			sendSwitch.setBackgroundResource(R.drawable._27_automatic_lock_gray);
		}
		
		if(!sm.isReceivePushNotification())
		{
			receiveSwitch.setBackgroundResource(R.drawable._27_automatic_lock_gray);
		}
		
		seekBar		= (SeekBar) findViewById(R.id.seekBarShake);
		
		// The bar is zero-based while the stored power starts at 1. A stored 3 shows as progress
		// 2, and moving the bar to 4 stores 5.
		seekBar.setProgress(sm.getShakePower() - 1);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Ignores the programmatic setProgress in onCreate, so opening the screen does not
				// write the value back.
				if(fromUser)
				{
					sm.setShakePower(progress + 1);
					ILog.d("Set Progress to " + sm.getShakePower());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		
		textNickName		= (BLENTextView) findViewById(R.id.textNickName);
		textNickName.setText(sm.getNickname());
	}
	
	public void onClickedSendPush(View v)
	{
		if(sm.isSendPushNotification())
		{
			sm.setSendPushNotification(false);
			sendSwitch.setBackgroundResource(R.drawable._27_automatic_lock_gray);
			
			// Switching sending off also drops the nickname, so turning it on again asks for a new
			// one.
			sm.setNickname("");
			
			textNickName.setText("");
		}
		else
		{
			
			final Dialog dialog = new Dialog(self, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.ok_input_dialog);
			
			CButton ok = (CButton) dialog.findViewById(R.id.alert_ok);
			
			final EditText name =  (EditText) dialog.findViewById(R.id.textNickName);
			
			ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					
					// A blank or whitespace-only name just closes the dialog and leaves sending
					// off; otherwise the trimmed name is stored.
					if(name.getText().toString().trim().length() > 0)
					{
						sm.setSendPushNotification(true);
						sm.setNickname(name.getText().toString().trim());
						sendSwitch.setBackgroundResource(R.drawable._26_automatic_lock);
						
						textNickName.setText(sm.getNickname());
					}
				}
			});
			
			dialog.show();
		
		}
	}
	
	public void onClickedReceivePush(View v)
	{
		String accept;
		
		// The local setting and icon change before the request is sent.
		if(sm.isReceivePushNotification())
		{
			accept = "N";
			sm.setReceivePushNotification(false);
			receiveSwitch.setBackgroundResource(R.drawable._27_automatic_lock_gray);
		}
		else
		{
			accept = "Y";
			sm.setReceivePushNotification(true);
			receiveSwitch.setBackgroundResource(R.drawable._26_automatic_lock);
		}
		
		// Two-letter language code of the default locale, for example "en".
		String language = Locale.getDefault().getLanguage();
		 
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair mode = new BasicNameValuePair("mode", ServerUtils.BLEN_UPDATE_USE_PUSH + "");
		BasicNameValuePair bd = new BasicNameValuePair("blenPhoneAddr", ""+sm.getBDAddress());
		BasicNameValuePair push = new BasicNameValuePair("blenAcceptPush", ""+accept);
		BasicNameValuePair lang = new BasicNameValuePair("blenLang", ""+language);
		
		params.add(mode);
		params.add(bd);
		params.add(push);
		params.add(lang);
		
		ServerUtils.requestServer(params, new ServerCallback() 
		{
			@Override
			public void handleServerRequestFail(int failCode) 
			{
				// On failure only a timeout alert is shown; the local toggle is not reverted.
				DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.server_time_out);
			}
			
			@Override
			public void handleServerRequestCompleted(JsonObject jsonObj) 
			{
				ILog.d("Send BLEN_UPDATE_USE_PUSH successfully");
			}
		});
	}
	
	public void onClickedLeftButton(View v)
	{
		finish();
	}
	
	
}
