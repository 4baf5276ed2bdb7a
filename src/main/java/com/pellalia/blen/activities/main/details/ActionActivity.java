/*
 * Shows one lock's detail screen and drives it over the BLE link. It reads the key model from the
 * launching intent and listens for local broadcasts that carry decoded frames. From those frames
 * it repaints a disconnected, locked or unlocked view. Tapping the action area sends a lock or
 * unlock chosen from the last known lockState. Connection events, lock-operation replies and the
 * connected path in onResume each schedule a delayed lock-status request, and its reply updates
 * lockState and the UI. The settings button either requests settings or first verifies the master
 * code, which then chains into the settings request; the settings reply opens SettingActivity.
 */
package com.pellalia.blen.activities.main.details;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.CButton;
import com.pellalia.nprotocol.AlarmEnums;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.ConnectionDataModel;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.NProtocolEnums.LockOperation;
import com.pellalia.nprotocol.NProtocolEnums.LockState;
import com.pellalia.nprotocol.Sources;

public class ActionActivity extends BLENActivity implements OnClickListener
{	
	
	/**
	 * These two buttons are only shown by refreshUI when a lock state is known and
	 * keyModel.master_verified is true.
	 */
	private CButton			buttonSetting;	
	private CButton			buttonTrace;	
	private RelativeLayout layoutRegCount;
	
	
	/**
	 * Used inside the anonymous Runnables and the receiver, where a bare this would refer to the
	 * inner object rather than the activity.
	 */
	private ActionActivity			self;
	
	private Button 					buttonLeft, buttonRight;
	private RelativeLayout 			actionLayout;
	private BLENTextView 				textDesc, textSubDesc, textTitle, textRegCount, textRegCountDesc;

	private ImageView				imageWifiIcon, imageHome, imageRegCount;
	
	private KeyModel				keyModel;
	
	/**
	 * True between onResume and onStop; it gates opening SettingActivity and showing the
	 * invalid-master-code dialog, so neither happens while the screen is hidden.
	 */
	private boolean					selfShowing;
	/**
	 * Debounce flag: it is set on a tap and cleared 1500 ms later, so further taps in that window
	 * send nothing.
	 */
	private boolean					actionClicked;
	private FrameModel				frameModel;
	/**
	 * Last known state, from a status reply or an alarm report. It stays null until one arrives,
	 * and onClick treats null as "not unlocked" and so sends an unlock.
	 */
	protected LockState				lockState;
	
	private String					connectedBDAddr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_action);
		
		textTitle		= (BLENTextView) findViewById(R.id.actionTitle);
		buttonLeft		= (Button) findViewById(R.id.actionButtonLeft);
		buttonRight		= (Button) findViewById(R.id.actionButtonRight);
		
		actionLayout	= (RelativeLayout) findViewById(R.id.layout_action);
		
		textDesc		= (BLENTextView) findViewById(R.id.textViewDesc);
		textSubDesc		= (BLENTextView) findViewById(R.id.textViewSubDesc);

		imageRegCount	= (ImageView) findViewById(R.id.imageRegCount);
		textRegCount	= (BLENTextView) findViewById(R.id.textRegCount);
		textRegCountDesc= (BLENTextView) findViewById(R.id.textRegCountDesc);
		// Starts hidden; tapping the count image or text toggles it in onClick.
		textRegCountDesc.setVisibility(View.INVISIBLE);
		
		buttonSetting	= (CButton) findViewById(R.id.actionSetting);
		buttonTrace		= (CButton) findViewById(R.id.actionTrace);
		imageWifiIcon	= (ImageView) findViewById(R.id.imageWifi);
		imageHome		= (ImageView) findViewById(R.id.imageHome);
	
		layoutRegCount	= (RelativeLayout) findViewById(R.id.regCountLayout);
		
		actionLayout.setOnClickListener(this);
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
		imageRegCount.setOnClickListener(this);
		buttonSetting.setOnClickListener(this);
		buttonTrace.setOnClickListener(this);
		textRegCount.setOnClickListener(this);
		
		self = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction("onCharacteristicWriteRequest");
		registerLocalReceiver(mWriteRequestReceiver, filter);
		
		
		// The key model must be in the intent; the next statement dereferences it, so a missing
		// extra throws a NullPointerException here.
		keyModel		= getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		connectedBDAddr	= getIntent().getStringExtra("EXTRA_CONNECTED_BDADDR");
		
		textTitle.setText(keyModel.lock_name);
		
		// When there is no link yet, asks the key list activity, if one exists, to start scanning.
		if(!connected)
		{
			if(app.mainKeyListActivity != null)
			{
				app.mainKeyListActivity.scanLeDevice(true);
			}
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		showProgress(this);
		
		// Fallback: the spinner is hidden after 4000 ms even if no reply arrives to hide it
		// sooner.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				hideProgress(self);
			}
		}, 4000);
		
		// The shared link only counts as this lock's link when the module addresses match,
		// ignoring case; otherwise the disconnected look is shown.
		if(connected && keyModel.module_bdaddr.equalsIgnoreCase(connectedModuleAddr))
		{	
			changeToConnected();
			hideProgress(self);
		}
		else
		{
			refreshUI(null);
		}
		
		selfShowing = true;
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// In disable, long-connection or registration mode, the start process runs unless the
		// screen is coming back from settings. Otherwise it is skipped once after an action click,
		// and that flag is consumed.
		if(sm.isDisableMode() || sm.isLongConnectionEnable() || sm.isRegistrationMode())
		{
			if(!sm.wasSettingMode())
			{
				app.mainKeyListActivity.onStartProcess();
			}
		}
		else
		{
			if(sm.wasActionClick())
			{
				sm.setActionClick(false);
			}
			else
			{
				app.mainKeyListActivity.onStartProcess();
			}
		}
		
		// Clears the settings-return flag so it only affects a single onStart.
		sm.setSettingMode(false);
	}

	/**
	 * Paints the locked look as a placeholder before the real state is known. It fills in the
	 * registration count, then asks for the actual lock status after 200 ms; the reply is handled
	 * in the receiver's _11 case.
	 */
	private void changeToConnected()
	{
		refreshUI(LockState._FF_STATE_PERMANENT_LOCK);
		textRegCount.setText(""+regCount);

		String desc = getString(R.string.script_15_39);
		// Plain text substitution: with regCount 3, every "%d" in the resource string becomes "3".
		desc = desc.replace("%d", ""+regCount);
		textRegCountDesc.setText(desc);
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				notifyEvent(self, Events._11_GET_LOCK_STATUS, null, 1, "", keyModel.moduleAddress);
			}
		}, 200);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		selfShowing = false;
		
		notifyStop(self);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		
		case R.id.actionButtonLeft:
			finish();
			break;	
			
		case R.id.layout_action:
			
			// Acts only when linked to this lock's module; connectedModuleAddr is checked for null
			// because equalsIgnoreCase is called on it.
			if(connected && connectedModuleAddr != null && connectedModuleAddr.equalsIgnoreCase(keyModel.module_bdaddr))
			{
				if(!actionClicked)
				{
					actionClicked	= true;
					
					showProgress(this);
					final Handler handler	= new Handler();
					handler.postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							actionClicked	= false;
							hideProgress(self);
						}
					}, 1500);
					
					String data;
					// Sends the opposite of the current state. Unlocked or motor-locked-door-open
					// sends a lock, and any other state, including null, sends an unlock.
					if(lockState == LockState._00_STATE_PERMANENT_UNLOCK || lockState == LockState._21_MOTOR_LOCK_DOOR_OPEN)
					{
						data = LockOperation._FF_OPERATION_PERMANENT_LOCK.value.stringVal;
						notifyEvent(self, Events._10_LOCK_OPERATION, null, 1, data, keyModel.moduleAddress);
						ILog.d("Sending Lock");
					}
					else
					{
						data = LockOperation._00_OPERATION_PERMANENT_UNLOCK.value.stringVal;
						notifyEvent(self, Events._10_LOCK_OPERATION, null, 1, data, keyModel.moduleAddress);
						
						ILog.d("Sending Unlock");
					}
				}
			}
			
			break;
			
		case R.id.imageRegCount:
		case R.id.textRegCount:
			if(textRegCountDesc.getVisibility() == View.VISIBLE)
			{
				textRegCountDesc.setVisibility(View.INVISIBLE);
			}
			else
			{
				textRegCountDesc.setVisibility(View.VISIBLE);
			}
			break;
		
		case R.id.actionSetting:
			
			showProgress(self);
			
			// If the master code is already verified, settings are requested directly. Otherwise
			// the stored code is sent hex-encoded, and a "00" reply in the receiver continues to
			// the settings request.
			if(masterVarified)
			{
				notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, 1, "", keyModel.moduleAddress);
			}
			else
			{
				notifyEvent(self, Events._B3_SUB_VERIFY_MASTER_PINCODE, null, 1, CommonUtils.hexStringFromNormalString(keyModel.master_code), keyModel.moduleAddress);
			}

			break;
						
		case R.id.actionTrace:
			
			showProgress(self);
			
			Intent i = new Intent(getApplicationContext(), TraceRecordsActivity.class);
			i.putExtra("EXTRA_KEYMODEL", keyModel);
			startActivity(i);
			
			break;
			
		default:
				break;
		
		}
	}

	/**
	 * A null state means no communication: grey background, disconnected icon, and settings, trace
	 * and count hidden. Any non-null state shows the yellow connected look. Lock and
	 * motor-lock-door-open get the locked text and icon, and every other state gets the unlocked
	 * ones.
	 */
	private void refreshUI(LockState state)
	{
		if(state == null)
		{
			ILog.e("NO Communication UI change");
			textDesc.setText(R.string.script_13_34);
			textSubDesc.setText(R.string.script_13_35);
			
			textDesc.setTextColor(Color.parseColor("#171616"));
			textSubDesc.setTextColor(Color.parseColor("#231f20"));
			
			actionLayout.setBackgroundColor(Color.parseColor("#dbe0e1"));
			
			imageWifiIcon.setBackgroundResource(R.drawable._24_dis_wifi_icon);
			imageHome.setBackgroundResource(R.drawable._03_home_icon);
			
			buttonSetting.setVisibility(View.GONE);
			buttonTrace.setVisibility(View.GONE);
			layoutRegCount.setVisibility(View.INVISIBLE);
		}
		else
		{
			if(state == LockState._FF_STATE_PERMANENT_LOCK || state == LockState._21_MOTOR_LOCK_DOOR_OPEN)
			{
				textDesc.setText(R.string.script_13_32);
				textSubDesc.setText(R.string.script_14_37);
				imageHome.setBackgroundResource(R.drawable._23_home1);
			}
			else
			{
				textDesc.setText(R.string.script_13_33);
				textSubDesc.setText(R.string.script_14_38);
				imageHome.setBackgroundResource(R.drawable._23_home5);
			}
			
			textDesc.setTextColor(Color.parseColor("#231F20"));
			textSubDesc.setTextColor(Color.parseColor("#231f20"));
			
			actionLayout.setBackgroundColor(Color.parseColor("#FED900"));
			
			imageWifiIcon.setBackgroundResource(R.drawable._23_wifi_up_icon);
			
			layoutRegCount.setVisibility(View.VISIBLE);
			
			// Settings and trace depend on the persisted flag in keyModel, not on masterVarified.
			if(keyModel.master_verified)
			{
				buttonSetting.setVisibility(View.VISIBLE);
				buttonTrace.setVisibility(View.VISIBLE);
			}
			else
			{
				buttonSetting.setVisibility(View.GONE);
				buttonTrace.setVisibility(View.GONE);
			}
		}
	}

	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() 
	{

		// Kept as a field so the OK listener built below can dismiss the dialog it belongs to.
		private Dialog invalidDialog;

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			frameModel	= intent.getParcelableExtra("EXTRA_FRAMEMODEL");
			
			// A broadcast without a frame resets the screen to the disconnected look. It closes
			// the screen when "off" is set or when the "deleted" address matches this lock, then
			// returns without processing any event.
			if(frameModel == null)
			{
				ILog.e("ActionActivity Refreshing UI to NULL");
				
				textRegCountDesc.setVisibility(View.INVISIBLE);
				refreshUI(null);
				
				hideProgress(self);
				
				boolean off	= intent.getBooleanExtra("off", false);
				if(off)
				{
					finish();
				}
				
				boolean deleted = intent.hasExtra("deleted");
				if(deleted)
				{
					String deletedAddr	= intent.getStringExtra("deleted");
					if(keyModel.module_bdaddr.equalsIgnoreCase(deletedAddr))
					{
						finish();
					}
				}
				
				return;
			}
			
			// Frames are ignored unless this lock is the connected module.
			if(keyModel.module_bdaddr.equalsIgnoreCase(connectedModuleAddr))
			{
				switch (frameModel.event)
				{
				
				case _70_SUB_CONNECTION_EVENT:
					hideProgress(self);
					// Empty connection data is treated as an authentication failure, and the
					// handler stops here.
					if(frameModel.data.stringVal.length() < 1)
					{
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.Authentication_fail);
						return;
					}
					
					ConnectionDataModel connectionModel = new ConnectionDataModel(frameModel.data.stringVal);
					
					if(connectionModel.bdAddress.equalsIgnoreCase(keyModel.module_bdaddr))
					{
						// A connection mode of 0xFF is skipped. Any other value marks the link as
						// connected and requests the lock status 100 ms later.
						if(connectionModel.connectionMode.intVal != 0xFF)
						{
							handleConnectEvent(connectionModel);
							
							Handler handlerTimer = new Handler();
							handlerTimer.postDelayed(new Runnable() 
							{
								@Override
								public void run() 
								{
									notifyEvent(self, Events._11_GET_LOCK_STATUS, null, 1, "", keyModel.moduleAddress);
								}
							}, 100);
						}
					}
					
					break;
					
				case _11_GET_LOCK_STATUS:
					{
						// Upper-cased so the lookup does not depend on the case of the hex text.
						String data = frameModel.data.stringVal.toUpperCase();
						lockState	= LockState.getLockStateType(data);
						refreshUI(lockState);
					}
					break;
					
				case _10_LOCK_OPERATION:

					// The operation reply does not carry the new state, so status is queried again
					// after 1000 ms.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							notifyEvent(self, Events._11_GET_LOCK_STATUS, null, 1, "", keyModel.moduleAddress);
						}
					}, 1000);

					break;

				case _30_ALARM_REPORT:
					
					// Each handled alarm forces lockState to lock or unlock; alarms not listed
					// leave the state and UI untouched.
					AlarmEnums alarm	= AlarmEnums.getAlarmType(frameModel.data);

					switch(alarm)
					{
					case _1B01_AUTO_LOCK_LOCKED:
						lockState = LockState._FF_STATE_PERMANENT_LOCK;
						refreshUI(lockState);
						break;

					case _1501_MANUAL_LOCK_CYLINDER_INTHUMBTURN_HANDLE:
						lockState = LockState._FF_STATE_PERMANENT_LOCK;
						refreshUI(lockState);
						break;
					case _1502_MANUAL_LOCK_TOUCH_FUNCTION:
						lockState = LockState._FF_STATE_PERMANENT_LOCK;
						refreshUI(lockState);
						break;
					case _1503_MANUAL_LOCK_INSIDE_BUTTON:
						lockState = LockState._FF_STATE_PERMANENT_LOCK;
						refreshUI(lockState);
						break;

					case _1601_MANUAL_UNLOCK_CYLINDER_INTHUMBTURN_HANDLE:
						lockState = LockState._00_STATE_PERMANENT_UNLOCK;
						refreshUI(lockState);

						break;
					case _1602_MANUAL_UNLOCK_INSIDE_BUTTON:
						lockState = LockState._00_STATE_PERMANENT_UNLOCK;
						refreshUI(lockState);
						break;

					case _12_KEYPAD_LOCK:
						lockState = LockState._FF_STATE_PERMANENT_LOCK;
						refreshUI(lockState);
						
						break;
						
					case _13_KEYPAD_UNLOCK:
						
						lockState = LockState._00_STATE_PERMANENT_UNLOCK;
						refreshUI(lockState);
						
						break;
					
					case _1901_RF_UNLOCK:
						
						lockState = LockState._00_STATE_PERMANENT_UNLOCK;
						refreshUI(lockState);
						
						break;

					case _1801_RF_LOCK:
						
						lockState = LockState._FF_STATE_PERMANENT_LOCK;
						refreshUI(lockState);
						
						break;
						
					default:
						break;
					}
					
					break;
					
				case _57_USER_CREDENTIAL_UNLOCK:

					lockState	= LockState._00_STATE_PERMANENT_UNLOCK;
					refreshUI(lockState);

					break;

				case _B3_SUB_VERIFY_MASTER_PINCODE:

					// "00" means the code was accepted. The in-memory flag and the model are
					// updated, the code from sm is copied in, and settings are requested right
					// away.
					if(frameModel.data.stringVal.equalsIgnoreCase("00"))
					{
						masterVarified = true;
						
						keyModel.master_verified = true;
						keyModel.master_code = sm.getMasterCode();
						
						notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, 1, "", keyModel.moduleAddress);
					}
					else
					{
						OnClickListener okListener = new OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{	
								invalidDialog.dismiss();

								Intent i = new Intent(getApplicationContext(), MasterVerificationActivity.class);
								i.putExtra("EXTRA_KEYMODEL", keyModel);	
								i.putExtra("Action", true);
								startActivity(i);
								
								// On rejection the spinner stays up until the user taps OK, which
								// opens MasterVerificationActivity with "Action" set to true.
								hideProgress(self);
							}
						};
						
						if(selfShowing)
						{
							invalidDialog	= DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.script_12_25, okListener);
						}
					}

					break;

				case _B2_SUB_GET_SETTINGS:

					// A NACK from the module shows an alert and stops; SettingActivity is not
					// opened.
					if(frameModel.source == Sources._B2_SOURCE_MODULE_NACK)
					{
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string._A103_TAMPER_ALARM_INTRUSION_ALARM);
						hideProgress(self);
						break;
					}
					
					handleSettingEvent(frameModel);

					break;	

				default:
					
					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() 
	{
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);

		super.onDestroy();
	}

	private void handleSettingEvent(FrameModel frameModel)
	{
		if(selfShowing)
		{
			Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
			intent.putExtra("EXTRA_FRAMEMODEL", frameModel);
			intent.putExtra("EXTRA_KEYMODEL", keyModel);
			startActivity(intent);
		}
	}

	private void handleConnectEvent(ConnectionDataModel connectionModel)
	{
		// The count from the connection data is only taken while regCount is still 0. For example,
		// a stored 2 stays 2 even if the frame reports 5.
		if(regCount == 0)
		{
			regCount		= connectionModel.regCount.intVal;
		}
		
		textRegCount.setText(""+regCount);
		
		String desc = getString(R.string.script_15_39);
		desc = desc.replace("%d", ""+regCount);
		textRegCountDesc.setText(desc);
		
		// Marks the shared link as up and shows the locked placeholder until a status reply
		// replaces it.
		connected = true;
		refreshUI(LockState._FF_STATE_PERMANENT_LOCK);
	}
}
