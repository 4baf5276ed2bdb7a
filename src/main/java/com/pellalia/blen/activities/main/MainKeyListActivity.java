/*
 * Runs the home screen of a Bluetooth LE lock client: it lists the stored keys, scans for the
 * selected lock, connects through a bound BluetoothLeService and answers the lock's frames. Scan
 * results and GATT broadcasts go into handleBroadcast and handleData, which parse each frame and
 * reply through notifyEvent, notifyLevel2Event or notifyCommand. All replies are written to the
 * single FFE1 characteristic. The firstEvent, counterData, connected and selectedKeyModel fields
 * carry state across calls, and the shared mode flags in sm (long connection, registration,
 * disable) decide whether GATT events are handled at all. Dialogs or notifications are shown
 * depending on whether the app is in the foreground.
 */
package com.pellalia.blen.activities.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.activities.main.details.ActionActivity;
import com.pellalia.blen.activities.main.details.DeviceSetting;
import com.pellalia.blen.activities.main.details.KeyDetailsActivity;
import com.pellalia.blen.activities.reg.ActivityRegistrationMain;
import com.pellalia.blen.database.Credential;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.le.BleUtil;
import com.pellalia.blen.le.BluetoothLeService;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.blen.utils.server.ServerUtils;
import com.pellalia.nprotocol.AdvertisingData;
import com.pellalia.nprotocol.AlarmEnums;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.ConnectionDataModel;
import com.pellalia.nprotocol.ConnectionEnums;
import com.pellalia.nprotocol.EncryptionUtil;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.HexInt;
import com.pellalia.nprotocol.NProtocol;
import com.pellalia.nprotocol.NProtocolEnums;
import com.pellalia.nprotocol.Sources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Only counterData and self are static; the other state lives per instance and is reset in many
 * places by setting firstEvent back to true.
 */
public class MainKeyListActivity extends BLENActivity {
	
	private boolean shaked;
	private boolean isBLESupport;
	private DrawerLayout mDrawerLayout;
	private LinearLayout rDrawerLayout;

	/**
	 * Assigned from each authentication frame but not read elsewhere in this class.
	 */
	private HexInt lockOutMode;
	private Toast toast;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Set in onCreate so inner classes, dialogs and other screens can reach the running instance;
	 * notification builders and showOKDialog use it as their context.
	 */
	public static MainKeyListActivity self;
	/**
	 * Empty notification handed to startForeground when the service binds, so the LE service runs
	 * as a foreground service.
	 */
	protected Notification bleServiceNoti = new Notification(); 
	private NotificationManager mNotifyMgr;
	private boolean registeredService;
	/**
	 * The FFE1 characteristic found after service discovery; every outgoing frame is written here,
	 * so writes before discovery find it null.
	 */
	BluetoothGattCharacteristic charFFE1;
	private BluetoothGattDescriptor descriptor;
	private final static int REQ_PERMISSION = 1234;

	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	private BluetoothLeScanner mLEScanner;
	private ListView listView;
	private String mDeviceAddress;
	private KeyStorageListAdapter mAdapter;
	/**
	 * True until the first counter frame after a (re)connect is parsed; that first frame is
	 * decoded without a key, and later ones use the key derived from counterData.
	 */
	private boolean firstEvent = true;
	/**
	 * Toggles between the two writes in deleteProcess when a delete push names another phone.
	 */
	private boolean sentAgain;
	private ArrayList<KeyModel> allKeys;
	/**
	 * True from onStartProcess until onStop; decides whether this screen shows dialogs itself or
	 * defers to notifications and other activities.
	 */
	private static boolean iAmShoing;
	/**
	 * Each notification type has its own ID, so cancelling or re-posting one type leaves the
	 * others in place.
	 */
	private static final int NOTI_OPEN = 10;
	private static final int NOTI_AUTHFAIL = 11;
	private static final int NOTI_ALARM = 12;
	private static final int NOTI_DEL = 13;
	private static final int NOTI_MASTER = 14;

	private SensorManager mSensorManager;
	/**
	 * Data of the last authentication frame; static so it survives recreation, and the source of
	 * the key for every level-2 and command frame.
	 */
	private static String counterData;
	private float firstX;
	private float firstY;
	private float firstZ;
	private Sensor mAccelerometer;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean firstAccel;
	private int keyIndex; 
	public BluetoothLeService mBluetoothLeService;
	private BluetoothManager bluetoothManager;
	private ConnectionDataModel connectionModel;
	private Dialog keyDeleteAlert;
	private BTOnOffReveiver btRec;
	private boolean actionEnable = false;
	protected Dialog openDialog;
	private Dialog stayConnectDialog;
	private KeyModel selectedKeyModel;
	Dialog leNotSupportdialog;
	/**
	 * timerHandler and timerRunner restart scanning 5 s after the user dismisses the master-mode
	 * or registration dialog; callers remove any pending run first so only one is queued.
	 */
	Handler timerHandler = new Handler();
	Runnable timerRunner = new Runnable() {
		
		@Override
		public void run() {
			firstEvent = true;
			scanLeDevice(true);
		}
	}; 

	private Dialog masterModeDialog;

	private Dialog authFailDialog;
	private Dialog alarmDialog;
	private Dialog othersOnRegistrationDialog;
	/**
	 * Handles every advertisement that passes the manufacturer filter, but acts only on devices
	 * with the protocol's peripheral name whose advertised address matches the key the user
	 * selected.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice btDevice = result.getDevice();
			
			if(btDevice.getName() != null && btDevice.getName().equalsIgnoreCase(NProtocol.PERIPHERAL_NAME)) {

				ILog.d(btDevice.getName() + " : " + btDevice.getAddress());
								
				// The first advertised service UUID holds the lock's address and mode;
				// AdvertisingData unpacks them together with the device name.
				List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
				AdvertisingData avtData = AdvertisingData.getAdvertisingData(uuids.get(0).getUuid().toString(), btDevice.getName());
				
				// With no key selected isIncludeAddress is false, so nothing connects until the
				// user taps a key.
				if(isIncludeAddress(avtData.bdAddress)) {
					if(avtData.mode == AdvertisingData.PhoneAvtMode._00_NORMAL_AVTMODE) {
						//Unlocking
						scanLeDevice(false);
						mDeviceAddress = btDevice.getAddress();
						// Scanning stops before connecting; the connect result comes back as GATT
						// broadcasts handled in handleBroadcast.
						mBluetoothLeService.connect(mDeviceAddress);
					} else if(avtData.mode == AdvertisingData.PhoneAvtMode._02_PACK_REG_AVTMODE) {
						//Registration
						scanLeDevice(false);
						registerModeProcess();
						actionEnable = false;
					} else if(avtData.mode == AdvertisingData.PhoneAvtMode._05_PACK_MASTER_AVTMODE) {
						scanLeDevice(false);
						//Master
						String nickname = getString(R.string.master_on_configuration);
						for(KeyModel key:allKeys) {
							if(avtData.bdAddress.equalsIgnoreCase(key.module_bdaddr)) {
								nickname = "[" + key.lock_name + "] " + nickname;
								break;
							}
						}
						// A notification is posted only in background mode; the dialog from
						// masterModeProcess is shown in both cases.
						if(sm.isBackgroundMode()) {
							mNotifyMgr.cancel(NOTI_MASTER);
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(self)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(nickname);
							mNotifyMgr.notify(NOTI_MASTER, mBuilder.build());
						} 
						masterModeProcess(avtData.bdAddress);
						actionEnable = false;
						return;
					}
				}
			} 
		}

		private boolean isIncludeAddress(String bdAddress) {
			return selectedKeyModel != null && bdAddress.equalsIgnoreCase(selectedKeyModel.module_bdaddr);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			ILog.e("Scan Fail with Errorcode : " + errorCode);
		}
	};
	/**
	 * Carries outgoing requests from other screens: type 1 is sent with notifyCommand, any other
	 * value (default 2) with notifyLevel2Event, then the progress indicator is hidden.
	 */
	private BroadcastReceiver mNotificationRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Type 1 is a raw command, anything else a level 2 event
			int type = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", 2);	
			Events event = Events.getEventType(intent.getStringExtra("EXTRA_EVENT"));
			String addr = intent.getStringExtra("addr");

			Sources src = null;
			if(intent.hasExtra("EXTRA_SOURCE")) {
				src = Sources.getSourceType(intent.getStringExtra("EXTRA_SOURCE"));
			}
			String data = intent.getStringExtra("EXTRA_DATA");
			if(type == 1) {									
				notifyCommand(event, data, addr);
			} else  {			
				notifyLevel2Event(event, src, data, addr);
			}
			hideProgress(MainKeyListActivity.this);
		}
	};
	int delay = 2000; //milliseconds
	int repeatCount = 0;
	Handler disHandler = new Handler();
	/**
	 * When the app is in the background, sends a disconnect command once per stored key while
	 * connected; in the foreground it reposts itself every 2 s, up to 5 more times, then gives up
	 * and resets the count.
	 */
	Runnable disRunner = 	new Runnable(){
		public void run()
		{
			if(isApplicationBroughtToBackground()) {
				for(KeyModel key:allKeys)
					if(connected){
						notifyCommand(Events._B8_SUB_DISCONNECT, "", key.moduleAddress);
					}
				repeatCount = 0;
			} else {
				if(repeatCount<5) {
					ILog.d("App in foreground repeating");
					disHandler.postDelayed(disRunner, delay);
					repeatCount++;
				} else {
					repeatCount = 0;
				}
			}
		}
	};

	protected Dialog longConnectionDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_key_list);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		self = this;
		app.mainKeyListActivity = this;	
		initRightMenu();

		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		listView = (ListView)findViewById(R.id.key_list);

		// Tapping a key makes it the scan target, clears the long-connection and disable flags so
		// GATT events are handled again, and opens ActionActivity.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedKeyModel = allKeys.get(position);

				sm.setActionClick(true);
				sm.setRegistrationMode(false);
				
				resetToEnable();

				// Connected to a different module: it is disconnected first, and the scan starts
				// 200 ms later so the close finishes before the new scan; otherwise the scan
				// starts at once.
				if(connected && !selectedKeyModel.moduleAddress.equalsIgnoreCase(mDeviceAddress)) {
					disconnectAndCloseBleService(0);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startScan(true);
						}
					}, 200);

				} else {
					startScan(true);
				}

				Intent intent = new Intent(getApplicationContext(), ActionActivity.class);
				intent.putExtra("EXTRA_KEYMODEL", selectedKeyModel);
				startActivity(intent);
			}
		});

		IntentFilter notificationFilter = new IntentFilter(); 
		notificationFilter.addAction("NOTIFICATION_REQUEST"); 
		// NOTIFICATION_REQUEST goes through the local receiver path, while the Bluetooth state
		// receiver below registers with the system because adapter state changes are system
		// broadcasts.
		registerLocalReceiver(mNotificationRequestReceiver, notificationFilter);

		IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
		btRec = new BTOnOffReveiver();
		registerReceiver(btRec, bluetoothStateFilter); 

		isBLESupport = BleUtil.isBLESupported(this);
		if (!isBLESupport) {
			View.OnClickListener okListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					leNotSupportdialog.dismiss();
					finish();
				}
			};
			
			leNotSupportdialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.script_alert_74, okListener);
		} else {
			if(mNotifyMgr == null) {
				mNotifyMgr =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}	
			// Clears any key-deleted notification left from before this activity was created.
			mNotifyMgr.cancel(NOTI_DEL);


			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			registerGattReceiver();

			// Binds the LE service; scanning starts from onServiceConnected once keys are loaded.
			restartServices();
			
			IntentFilter edit = new IntentFilter(); 
			edit.addAction("FINISHED_EDITING"); 
			registerLocalReceiver(editReceiver, edit);
			
			IntentFilter stop = new IntentFilter(); 
			stop.addAction("ONSTOP_REQUEST"); 
			registerLocalReceiver(stopReceiver, stop);
		}
	}

	/**
	 * Another screen signals FINISHED_EDITING after a key changes, so the list is reloaded from
	 * the database.
	 */
	private BroadcastReceiver editReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Edit Receiver");
			refreshList();
		}
	};
	
	
	/**
	 * ONSTOP_REQUEST turns on long-connection mode, so handleBroadcast ignores later GATT events,
	 * and then drops the connection.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			sm.setLongConnectionEnable(true);
			disconnectAll();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the selection means a scan started later ignores every lock until the user taps
		// a key again.
		selectedKeyModel = null;
		
		if(mNotifyMgr != null) {
			mNotifyMgr.cancel(NOTI_DEL);
			mNotifyMgr.cancel(NOTI_ALARM);
			mNotifyMgr.cancel(NOTI_OPEN);
			mNotifyMgr.cancel(NOTI_AUTHFAIL);
			mNotifyMgr.cancel(NOTI_MASTER);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ILog.d("MainKeyListActivity onStart");
		selectedKeyModel = null;
		onStartProcess();
	}
	
	/**
	 * Reloads keys and dialogs each time the screen starts. Coming back from registration, it
	 * re-registers the GATT receiver and scans if keys exist. A scan after a long-connection or
	 * disable state only happens if a key is selected; onStart clears the selection just before
	 * calling this.
	 */
	public void onStartProcess() {
		if(isBLESupport) {
			initKeyList();
			//return from registration activity
			if(sm.isRegistrationMode()) {
				sm.setRegistrationMode(false);

				registerAllReceiver();

				firstEvent = true;

				if(allKeys!=null&&allKeys.size()>0) {
					if(mBluetoothLeService!=null) {
						scanLeDevice(true);
					}
				}
			}
			// refreshList goes straight to registration when no keys are stored.
			refreshList();
			removeAllDialog();
			
			iAmShoing = true;
			
			if(mBluetoothLeService==null) {
				restartServices();
			}
			
			if(!connected) {
				if(sm.isLongConnectionEnable() || sm.isDisableMode()) {
					resetToEnable();
					if(mBluetoothLeService!=null) {
						if(allKeys!=null&&allKeys.size()>0) {
							if(selectedKeyModel!=null) startScan(true);
						}
					} 
				} 
			}			
		}
	}

	/**
	 * Clears both shared blocking flags so handleBroadcast processes GATT events again, and makes
	 * the next counter frame be parsed without a key.
	 */
	private void resetToEnable() {
		sm.setLongConnectionEnable(false);
		sm.setDisableMode(false);
		firstEvent = true;
	}

	/**
	 * dismiss can throw if the window that owns a dialog is gone, so each one is dismissed inside
	 * its own try.
	 */
	private void removeAllDialog() {
		if(othersOnRegistrationDialog != null) {
			if(othersOnRegistrationDialog.isShowing()) {
				try {
					othersOnRegistrationDialog.dismiss();
				} catch (Exception e) {

				}
			}
		}

		if(longConnectionDialog != null) {
			if(longConnectionDialog.isShowing()) {
				try {
					longConnectionDialog.dismiss();
				} catch (Exception e) {

				}
			}
		}

		if(masterModeDialog != null) {
			if(masterModeDialog.isShowing()) {
				try {
					masterModeDialog.dismiss();
				} catch (Exception e) {

				}
			}
		}
	}

	private void initRightMenu() {
		rDrawerLayout = (LinearLayout) findViewById(R.id.right_drawer);
		RelativeLayout howToUse = (RelativeLayout) findViewById(R.id.help_how_to_use);
		final LinearLayout howTo = (LinearLayout) findViewById(R.id.help_how_to);

		howToUse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int howToVisibility = howTo.getVisibility();
				
				if(howToVisibility == View.GONE) {
					howTo.setVisibility(View.VISIBLE);
				} else {
					howTo.setVisibility(View.GONE);
				}
				
			}
		});
	}

	/**
	 * The view's tag must be a numeric string; anything else makes parseInt throw
	 * NumberFormatException.
	 */
	public void onClickedHelp(View v) {
		TextView tv = (TextView)v;
		String tag = (String) v.getTag();
		int tagInt = Integer.parseInt(tag);
		
		String title = tv.getText().toString();
		
		Intent i = new Intent(getApplicationContext(), ActivityHelp.class);
		i.putExtra("tag", tagInt);
		i.putExtra("title", title);
		startActivity(i);
	}
	
	public void onClickedSetting(View v) {
		startActivity(new Intent(self, DeviceSetting.class));
	}
	
	public void onClickedVersion(View v) {
		startActivity(new Intent(self, VersionActivity.class));
	}
	
	@Override
	protected void onStop() {
		iAmShoing = false;
		super.onStop();
	}
	
	/**
	 * Each unregister is wrapped on its own because a receiver may never have been registered (for
	 * example without BLE support), and a throw must not stop the rest or the service unbind.
	 */
	@Override
	protected void onDestroy() {
		//Unregister btrecevier
		try {
			unregisterReceiver(btRec);
		} catch (Exception e) {

		}

		//Unregister the NotificationRequest
		try {
			unregisterReceiver(mNotificationRequestReceiver);
		} catch (Exception e) {

		}

		//Unregister the GattReceiver
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}

		//Unregister the EditReceiver
		try {
			unregisterReceiver(editReceiver);
		} catch (Exception e) {

		}

		//Unregister the StopReceiver
		try {
			unregisterReceiver(stopReceiver);
		} catch (Exception e) {

		}

		resetServices();
		
		super.onDestroy();
	}

	/**
	 * Sends the user to the home screen, so this activity and its LE connection stay alive instead
	 * of being finished.
	 */
	@Override
	public void onBackPressed() {
		// Go to the home screen instead of closing
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	/**
	 * Allows at most five keys: a sixth is refused with a dialog. Registration also needs
	 * Bluetooth on. GATT broadcasts stop reaching this screen, and 500 ms later the connection is
	 * closed and scanning stops, by which time the registration screen has started.
	 */
	public void onClickedLeftButton(View v) {
		//go to registration mode
		if(allKeys.size() < 5) {
			if(mBluetoothAdapter != null&&mBluetoothAdapter.isEnabled()) {
				sm.setRegistrationMode(true);

				//Removing all receiver
				removeAllReceiver();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						disconnectAndCloseBleService(0);
						scanLeDevice(false);
					}
				}, 500);

				startActivity(new Intent(getApplicationContext(), ActivityRegistrationMain.class));

			} else {
				DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.bluetooth_off_for_forground);
			}
		} else {
			DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.script_9_12);
		}
	}

	public void onClickedRightButton(View v) {
		mDrawerLayout.openDrawer(rDrawerLayout);
	}

	/**
	 * Bluetooth off resets connection state, tells listeners of onCharacteristicWriteRequest with
	 * the off extra, and finishes the activity; Bluetooth on clears the blocking flags and scans
	 * again.
	 */
	private class BTOnOffReveiver extends BroadcastReceiver { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) { 
				ILog.d("ACTION_STATE_CHANGED : " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
				if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					firstEvent = true;
					regCount = 0;
					masterVarified = false;
					if(stayConnectDialog != null) stayConnectDialog.dismiss();
					ILog.d("Bluetooth Off");
					Intent i = new Intent("onCharacteristicWriteRequest");
					i.putExtra("off", true);
					sendBroadcast(i);
					finish();

				} else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					ILog.e("Bluetooth ON");
					resetToEnable();
					removeAllDialog();
					scanLeDevice(true);
				}
			}
		}
	}

	/**
	 * Shows an alarm only if a string resource has the same name as the alarm enum; getIdentifier
	 * returns 0 when none exists, and then nothing is shown.
	 */
	private void showAlarmReport(final AlarmEnums alarmType, String data) {
		if(mNotifyMgr == null) {
			mNotifyMgr =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}		

		String resName = alarmType.name();
		final int res = getResources().getIdentifier(  
				resName, "string", getPackageName());
		if(res != 0) {

			boolean isBackground = isApplicationBroughtToBackground();
			if(!isBackground) {
				ILog.i("Showing Dialog") ;
				//Showing Dialog
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Handler h = new Handler();
						// The 1 s delay lets any screen change finish, so the dialog attaches to
						// the activity that is current then.
						h.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(alarmDialog!=null) alarmDialog.dismiss();
								alarmDialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.script_alert_72, res);
								
							}
						}, 1000);
					}
				});
			} else {
				// In the background the user is alerted by sound, a 500 ms vibration, waking the
				// screen and a notification that replaces any earlier alarm notification.
				CommonUtils.playSound(self);
				//Vibrate for 500 milliseconds
				CommonUtils.vibrate(self, 500);

				wakeupScreen();
				mNotifyMgr.cancel(NOTI_ALARM);
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(self)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(res));
				mNotifyMgr.notify(NOTI_ALARM, mBuilder.build());			
			}
		}
	}

	public void scanLeDevice(final boolean enable) {
		startScan(enable);
	}

	/**
	 * Starting needs a true flag and at least one stored key; with no keys, or a false flag, the
	 * scan is stopped instead. Low-latency mode finds the lock fastest at the cost of battery.
	 */
	private void startScan(boolean enable) {
		if(mLEScanner==null) mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if(enable && allKeys!= null && allKeys.size()>0) {
			ILog.e("Start Scanning");
			ScanSettings settings = new ScanSettings.Builder()
			.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
			.build();

			List<ScanFilter> filters = new ArrayList<ScanFilter>();

			ScanFilter.Builder builder = new ScanFilter.Builder();
			// An empty data array filters on the manufacturer ID alone, so any payload from that
			// ID passes; the name and address checks happen in the callback.
			builder.setManufacturerData(NProtocol.MANUFACTURER_ID_PACK, new byte[0]);

			filters.add(builder.build());

			mLEScanner.startScan(filters, settings, mScanCallback);
		} else {
			ILog.e("Stop Scanning");
			mLEScanner.stopScan(mScanCallback);
			// Flushing after stopScan delivers or drops results still buffered by the controller,
			// so none arrive after the stop.
			mLEScanner.flushPendingScanResults(mScanCallback);
		}
	}



	/**
	 * Parses one notification from FFE1. Frames beginning 0000 are unencrypted control messages:
	 * two hex characters of mode, then addresses. All others are protocol frames decoded into a
	 * FrameModel and dispatched on their event. Every protocol frame is also re-broadcast as
	 * onCharacteristicWriteRequest so other screens see it.
	 */
	private void handleData(String stringValue, final String moduleAddr) {
		ILog.d("HandleData : " + stringValue);
		
		if(stringValue.startsWith("0000")) {
			
			//case of no counter
			String mode = stringValue.substring(4, 6);
			// Everything after the mode is the module address, except in delete frames, which
			// split it further below.
			String bdAddr = stringValue.substring(6).toUpperCase();
			
			if(mode.equalsIgnoreCase(NProtocol.ZERO_MODE_REG)) {
				//Registration mode;
				registerModeProcess();
			} else if(mode.equalsIgnoreCase(NProtocol.ZERO_MODE_LONG)) {
				//long connection
				Intent i = new Intent("onCharacteristicWriteRequest");
				sendBroadcast(i);
				longConnectionProcess();
				
			} else if(mode.equalsIgnoreCase(NProtocol.ZERO_MODE_DEL)) {
				//deleted
				bdAddr = stringValue.substring(6, 18).toUpperCase();
				String phoneAddr = stringValue.substring(18).toUpperCase();
				
				deleteProcess(bdAddr, phoneAddr);
			} else if(mode.equalsIgnoreCase(NProtocol.ZERO_MODE_MASTER)) {				
				//Master mode
				masterModeProcess(bdAddr);
				
				disconnectAndCloseBleService(0);

			}
			
		} else {
			// Case of having counters
			String counterKeys;
			FrameModel model = null;
			
			// The first frame after a connect is decoded with no key; later frames use a key
			// derived from counterData. If counterData is empty, model stays null and the frame is
			// dropped below.
			if(firstEvent) {
				firstEvent = false;
				model = new FrameModel(stringValue, null);
			} else {
				counterKeys = counterData;
				if(counterKeys!=null&&counterKeys.trim().length()!=0) {
					HexInt keyHex =  EncryptionUtil.generateKeyHexFromCounter(counterKeys);
					model = new FrameModel(stringValue, keyHex);
				}
			}
			
			// Without counter data a later frame can't be read, so it is dropped.
			if(model == null) return;
			ILog.d("handleData : " + model.toString());
			
			Intent intent = new Intent("onCharacteristicWriteRequest");
			intent.putExtra("EXTRA_FRAMEMODEL", model);
			sendBroadcast(intent);
			
			switch(model.event) {

			case _72_SUB_AUTHENTICATION_EVENT:
				// Authentication data ends in four characters whose first two are the key index.
				// With 20 characters, lastTwoIndex is 16: counters are characters 0 to 15 and the
				// key index is characters 16 to 17.
				int lastTwoIndex = model.data.stringVal.length() - 4;

				String counters = model.data.stringVal.substring(0, lastTwoIndex);
				HexInt keyIndex = HexInt.initHexIntFromHexString(model.data.stringVal.substring(lastTwoIndex, lastTwoIndex+2));

				lockOutMode =  HexInt.initHexIntFromHexString(model.data.stringVal.substring(lastTwoIndex, lastTwoIndex+2));

				// Index 0 means the lock has no key slot for this phone, so the event is answered
				// with a NACK.
				if(keyIndex.intVal > 0) {
					DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
					KeyModel keyWithIndex = helper.getKeyWithIndex(keyIndex.intVal);
					ArrayList<KeyModel> allKeys = helper.getAllKeys();
					
					if(keyWithIndex != null) {
						ILog.d(keyWithIndex.toString());
						ILog.d("Data to be encoded : " + counters);
						// Counters are encoded with the stored key's counter_keys and sent back.
						// The whole data string is kept in counterData, and every later level-2
						// frame's key is derived from it.
						String encodeCounterData = EncryptionUtil.encodeCounterData(counters, keyWithIndex.counter_keys);
						counterData = model.data.stringVal;
						ILog.d("Counter Data : " + counterData + " encodeCounterData " + encodeCounterData);
						notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, null, encodeCounterData, moduleAddr);
						
					} else {
						String encodeCounterData = EncryptionUtil.encodeCounterData(counters, "0000000000000000");
						counterData = model.data.stringVal;
						ILog.d("Counter Data2 : " + counterData + " encodeCounterData " + encodeCounterData);
						notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, null, encodeCounterData, moduleAddr);
					}
				} else {
					notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, Sources._A2_SOURCE_SMARTPHONE_NACK, "", moduleAddr);
				}
				break;

			case _70_SUB_CONNECTION_EVENT:
				hideProgress(self);
				masterVarified = false;
				
				// Data longer than two characters holds connection details; an empty string means
				// authentication failed, and one or two characters are only logged.
				if(model.data.stringVal.length()>2) {
					connectionModel = new ConnectionDataModel(model.data.stringVal);
					ILog.d(connectionModel.printModel());

					// Connection mode 0xFF is answered with this phone's address and an explicit
					// ACK, without marking the link connected.
					if(connectionModel.connectionMode.intVal==0xFF) {
						String bdAddress = SMManager.getInstance().getBDAddress();
						String data = String.format("%s%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), bdAddress, "01");
						notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, Sources._A1_SOURCE_SMARTPHONE_ACK, data, moduleAddr);

					} else {
						connected = true;
						//2. Set regCount and connectedAddr
						regCount = connectionModel.regCount.intVal;
						connectedModuleAddr = connectionModel.bdAddress;

						//3. Notify connected
						String phoneID = SMManager.getInstance().getBDAddress();

						String ackData = String.format("%s%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), phoneID, "01");
						notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, null, ackData, moduleAddr);

						//4. Show open alert
						CommonUtils.playSound(self);
						//Vibrate for 1000 milliseconds
						CommonUtils.vibrate(self, 1000);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								boolean isBackground = isApplicationBroughtToBackground();
								ILog.d("App in Background : " + isBackground);


								// handler and runnable are stored in fields so yesOpen and unlock
								// can remove the runnable once the user acts on the open prompt.
								handler = new Handler();
								runnable = new Runnable() {

									@Override
									public void run() {
										if(openDialog != null) {
											try {
												openDialog.dismiss();
												if(mNotifyMgr!=null)
													mNotifyMgr.cancel(NOTI_OPEN);
											} catch (Exception e) {

											}
										}
										if(connected) notifyLevel2Event(Events._B8_SUB_DISCONNECT, null, "", moduleAddr);
									}
								};

								ILog.d("Class Name : " + app.getCurrentActivity().getLocalClassName());
								// The open dialog is shown here only when this activity is both
								// the current activity and visible; otherwise OpenActivity and a
								// notification take over if app.lifeCycle is 0.
								if(app.getCurrentActivity().getLocalClassName().contains("MainKeyListActivity") && iAmShoing) {

									if(openDialog != null) {
										if(openDialog.isShowing()) {
											openDialog.dismiss();
										}
									}
									

									View.OnClickListener okListener = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openDialog.dismiss();
											yesOpen(moduleAddr);
										}
									};

									View.OnClickListener cancelListener = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openDialog.dismiss();
											noOpen();
										}
									};

									String name = getLockName(connectionModel.bdAddress);
									String msg = "[" + name + "] " + getString(R.string.will_you_like_to_open); 
									openDialog = DialogManager.getOKCancelDialog(app.getCurrentActivity(), R.string.alert_title_alert, msg, 
											R.string.script_12_30, okListener, R.string.script_12_31, cancelListener);

									try {
										openDialog.show();
									} catch (Exception e) {

									}
								} else {
									ILog.e("LifeCycle : " + app.lifeCycle);
									//Check lifecycle of MainKeyListActivity
									if(app.lifeCycle == 0) {
										wakeupScreen();
										Intent i = new Intent(getApplicationContext(), OpenActivity.class);
										i.putExtra("addr", moduleAddr);
										startActivity(i);

										mNotifyMgr.cancel(NOTI_OPEN);

										NotificationCompat.Builder mBuilder =
												new NotificationCompat.Builder(self)
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentTitle(getString(R.string.app_name))
										.setContentText(getString(R.string.will_you_like_to_open));
										Intent resultIntent = new Intent(self, OpenNoti.class);
										resultIntent.putExtra("addr", moduleAddr);
										// FLAG_ONE_SHOT lets the notification's intent be used
										// once, so a second tap does not reopen OpenNoti.
										PendingIntent resultPendingIntent =
												PendingIntent.getActivity(
														getApplicationContext(),
														0,
														resultIntent,
														PendingIntent.FLAG_ONE_SHOT
														);
										mBuilder.setContentIntent(resultPendingIntent);
										mNotifyMgr.notify(NOTI_OPEN, mBuilder.build());
									}
								}
							}

							// Looks up the stored lock name by module address; an unknown address
							// gives an empty name, so the prompt reads "[] ...".
							private String getLockName(String moduleAddr) {
								for(KeyModel key:allKeys) {
									if(moduleAddr.equalsIgnoreCase(key.module_bdaddr)) {
										return key.lock_name;
									}
								}
								return "";
							}
						});

					} 
				} else {
					if(model.data.stringVal.length() < 1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(iAmShoing) {
									if(authFailDialog != null) {
										if(authFailDialog.isShowing()) {
											authFailDialog.dismiss();
										}
									}
									authFailDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.Authentication_fail);											
								} else {
									if(mNotifyMgr == null) {
										mNotifyMgr =
												(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									}

									//Authentication fail Notification
									mNotifyMgr.cancel(NOTI_AUTHFAIL);
									NotificationCompat.Builder mBuilder =
											new NotificationCompat.Builder(self)
									.setSmallIcon(R.drawable.ic_launcher)
									.setContentTitle(getString(R.string.app_name))
									.setContentText(getString(R.string.Authentication_fail));
									mNotifyMgr.notify(NOTI_AUTHFAIL, mBuilder.build());
								}
							}
						});
					}
					//No data 
					ILog.d("NO data");
				}

				break;
			case _34_GET_TIME:
				// Answers the lock's time request with ten digits (two each of year, month, day,
				// hour, minute) followed by Calendar's day of week (1 for Sunday to 7 for
				// Saturday) as HexInt renders it.
				SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");

				Date d = new Date();
				String dateString = format.format(d);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(d);
				HexInt dayHex = HexInt.initHexIntFromInt(calendar.get(Calendar.DAY_OF_WEEK));
				String data = String.format("%s%s", dateString, dayHex.hexVal);

				notifyLevel2Event(Events._34_GET_TIME, null, data, moduleAddr);

				break;
			// Asks the user whether to keep the connection; OK replies 00 and Cancel replies FF
			// through the base-class notifyEvent overload with level 2.
			case _C1_HOLD_UI_SUB_EVENT:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						View.OnClickListener okListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stayConnectDialog.dismiss();
								notifyEvent(self, Events._C1_HOLD_UI_SUB_EVENT, null, 2, "00", moduleAddr);
							}
						};

						View.OnClickListener cancelListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stayConnectDialog.dismiss();
								notifyEvent(self, Events._C1_HOLD_UI_SUB_EVENT, null, 2, "FF", moduleAddr);
							}
						};
						if(stayConnectDialog != null) stayConnectDialog.dismiss();
						stayConnectDialog = DialogManager.getOKCancelDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.disconnect_alert, 
								R.string.script_12_30, okListener, R.string.script_12_31, cancelListener);
						stayConnectDialog.show();
					}
				});

				break;
			case _C2_ENTERING_REG_MODE_SUB_EVENT:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Handler h = new Handler();
						h.postDelayed(new Runnable() {

							@Override
							public void run() {
								DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.enter_registration);
							}
						},2000);
					}
				});
				break;
			// Same handling as the long-connection control frame: listeners are told and the
			// connection is dropped.
			case _C3_LONG_CONNECTION_SUB_EVENT:
				Intent i = new Intent("onCharacteristicWriteRequest");
				sendBroadcast(i);
				longConnectionProcess();
				break;

			// Delete pushes not sent as a module ACK carry a phone address from position 6 on;
			// these are collected for the push notifications sent after an RF unlock alarm.
			case _BC_SUB_MODULE_DELETE_PUSH:
				if(model.source != Sources._B1_SOURCE_MODULE_ACK) {
					String phoneBDAddr = model.data.stringVal.substring(6);

					self.bcPhoneBDArray.add(phoneBDAddr);

					ILog.d("Phone Addr : " + phoneBDAddr);							
				}
				break;
			// FFFF : all user credentials deleted
			case _53_USER_CREDENTIAL_DELETED:
				// Data ffff deletes every non-BLE credential stored for the key whose module
				// address matches the current connection, then tells the user.
				if(model.data.stringVal.equalsIgnoreCase("ffff")) {
					String connectedBDAddr = self.connectionModel.bdAddress;
					String keyID = null;
					for(KeyModel key:allKeys) {
						if(key.module_bdaddr.equalsIgnoreCase(connectedBDAddr)) {
							keyID = key.key_id;
							break;
						}
					}
					
					if(keyID != null) {
						DatabaseHelper helper = new DatabaseHelper(self);
						ArrayList<Credential> allCredentialsExceptBLE = helper.getAllCredentialsExceptBLE(keyID);
						
						for(Credential c:allCredentialsExceptBLE) {
							if(c!=null) {
								helper.deleteCredential(c);
							}
						}
					}
					
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.all_credential_deleted);
						}
					});
				}
				
				break;
				
			case _30_ALARM_REPORT:
				// Only the first four characters choose the alarm type; longer data is cut down
				// before lookup.
				String typeData = model.data.stringVal;
				if(typeData.length() > 4) {
					typeData = typeData.substring(0, 4);
				}
				
				AlarmEnums alarmType = AlarmEnums.getAlarmType(typeData);
				
				// Every alarm report is acknowledged with empty data, whether or not it is shown.
				notifyLevel2Event(Events._30_ALARM_REPORT, null, "", moduleAddr);
				
				// For an RF unlock with push enabled, the address list is reset and, 2 s later, a
				// server notification is sent for each address collected in that window except
				// this phone's own.
				if(alarmType == AlarmEnums._1901_RF_UNLOCK && sm.isSendPushNotification()) {
					bcPhoneBDArray = new ArrayList<String>();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									for(String addr:bcPhoneBDArray) {
										if(!addr.equalsIgnoreCase(sm.getBDAddress())){
											ServerUtils.sendNotification(null, connectionModel.bdAddress, addr, sm.getNickname());
										}
									}
								}
							}, 2000);

						}
					});
				}
				// Only the listed alarm types reach the user; a master code change also clears
				// master verification.
				boolean showAlert = false;
				switch(alarmType) {
				case _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT:						
				case _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN:
				case _A103_TAMPER_ALARM_INTRUSION_ALARM:
				case _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM:							
				case _3000_LOCK_RESET_TO_FACTORY_DEFAULT:							
				case _A701_ALARM_LOW_BATTERY:	
				case _9A00_PERMANENT_UNLOCK:
				case _9B00_INNER_FORCE_LOCK_ENABLED:
				case _0900_ALARM_DEADBOLD_JAM_LOCKING:
				case _0901_ALARM_DEADBOLD_JAM_UNLOCKING:
				case _9C01_LOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
				case _9C02_UNLOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
					showAlert = true;
					break;
				case _7000_MASTER_CODE_CHANGE:
					showAlert = true;
					masterVarified = false;
					break;
				default:
					
					break;
				}					
				if(showAlert) {
					showAlarmReport(alarmType, model.data.stringVal);
				}

				break;
			case _B3_SUB_VERIFY_MASTER_PINCODE:

				// Verification succeeds only for data 00; any other value clears it.
				if(model.data.stringVal.equalsIgnoreCase("00")) {
					masterVarified = true;
				} else {
					masterVarified = false;

				}
			}
		}
	}

	private ArrayList<String> bcPhoneBDArray = new ArrayList<String>();

	/**
	 * The lock is being configured by its master: scans and GATT events are blocked by disable
	 * mode until the user dismisses the dialog, and scanning resumes 5 s after that.
	 */
	private void masterModeProcess(String bdAddr) {	

		if(openDialog != null) {
			if(openDialog.isShowing()) {
				openDialog.dismiss();
			}
		}

		sm.setDisableMode(true);

		String nickname = getString(R.string.master_on_configuration);
		for(KeyModel key:allKeys) {
			if(bdAddr.equalsIgnoreCase(key.module_bdaddr)) {
				nickname = "[" + key.lock_name + "] " + nickname;
				break;
			}
		}
		if(masterModeDialog != null) {
			masterModeDialog.dismiss();
		}

		masterModeDialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, nickname, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sm.setDisableMode(false);							
				masterModeDialog.dismiss();

				timerHandler.removeCallbacks(timerRunner);
				timerHandler.postDelayed(timerRunner, 5000);
			}
		});

		// When this screen is not visible, other screens are told through
		// onCharacteristicWriteRequest.
		if(!iAmShoing) {
			Intent i = new Intent("onCharacteristicWriteRequest");
			sendBroadcast(i);
		}
	}

	/**
	 * Handles a delete frame. If it names this phone, the link is dropped and the user confirms:
	 * OK deletes the key and rescans, Cancel keeps it but flags its address in sm. A frame for
	 * another phone is answered in turn with the registration write and the 0000FF write, toggled
	 * by sentAgain.
	 */
	private void deleteProcess(final String bdAddr, String phoneAddr) {
		if(phoneAddr.equalsIgnoreCase(sm.getBDAddress())) {
			sentAgain = false;

			sm.setDisableMode(true);

			disconnectAndCloseBleService(0);

			String msg  = getString(R.string.key_deleted_alert);

			for(KeyModel key:allKeys) {
				if(bdAddr.equalsIgnoreCase(key.module_bdaddr)) {
					msg = "[" + key.lock_name + "] " + msg;
					break;
				}
			}					

			// The notification is posted only in background mode, but the dialog is shown in both
			// cases.
			if(sm.isBackgroundMode()) {
				mNotifyMgr.cancel(NOTI_DEL);
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(self)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(msg);
				mNotifyMgr.notify(NOTI_DEL, mBuilder.build());
			} 

			keyDeleteAlert = DialogManager.getOKCancelDialog(app.getCurrentActivity(), R.string.script_alert_72, msg, R.string.script_12_30, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					keyDeleteAlert.dismiss();
					// Every stored key with this module address is deleted, so duplicates go too.
					for(KeyModel key:allKeys) {
						if(key.module_bdaddr.equalsIgnoreCase(bdAddr)) {
							DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
							helper.deleteKey(key);
							helper.close();
						}
					}

					Intent i = new Intent("onCharacteristicWriteRequest");
					i.putExtra("deleted", bdAddr);
					sendBroadcast(i);

					sm.setDisableMode(false);

					refreshList();


					if(allKeys!=null&&allKeys.size()>0) {
						scanLeDevice(true);
					}
				}
			}, R.string.script_12_31, new View.OnClickListener() {

				@Override
				public void onClick(View view) {		
					//Put an invalid flag to this key
					keyDeleteAlert.dismiss();
					sm.setDisableMode(false);

					sm.setBooleanForKey(bdAddr, true);

				}
			});
			keyDeleteAlert.show();

		} else {
			if(!sentAgain) {
				// Same write that follows the descriptor write after discovery: 000001 followed by
				// this phone's address.
				String data = "000001" + sm.getBDAddress();
				ILog.d("Writing Again : " + data);
				charFFE1.setValue(CommonUtils.hexStringToByteArray(data));
				mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1);
				sentAgain = true;
			} else {
				String data = "0000FF";
				ILog.d("Writing Reset: " + data);
				charFFE1.setValue(CommonUtils.hexStringToByteArray(data));
				mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1);
				sentAgain = false;
			}
		}
	}

	/**
	 * Sets long-connection mode so GATT events are ignored, closes the link and, 1 s later, shows
	 * the alert. Dismissing it clears the mode, resets firstEvent, scans after 500 ms if a key is
	 * still selected and hides the progress after 3 s.
	 */
	private void longConnectionProcess() {
		sm.setLongConnectionEnable(true);
		ILog.d("Showing Long connection " + app.getCurrentActivity().getLocalClassName());

		if(openDialog != null) {
			if(openDialog.isShowing()) {
				openDialog.dismiss();
			}
		}

		removeAllDialog();

		disconnectAndCloseBleService(0);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				longConnectionDialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.long_connection_alert, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showProgress(MainKeyListActivity.this.app.getCurrentActivity());	

						sm.setLongConnectionEnable(false);

						longConnectionDialog.dismiss();

						firstEvent = true;

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if(selectedKeyModel != null) {
									startScan(true);
								}
							}
						}, 500);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								hideProgress(self);
							}
						}, 3000);
					}
				});
			}
		}, 1000);

	}

	/**
	 * Another phone is registering with the lock: this phone enters disable mode and disconnects,
	 * and 1 s later a dialog appears; dismissing it clears disable mode and restarts scanning 5 s
	 * later.
	 */
	private void registerModeProcess() {
		sm.setDisableMode(true);					

		disconnectAndCloseBleService(0);
		Intent i = new Intent("onCharacteristicWriteRequest");
		sendBroadcast(i);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				View.OnClickListener event = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						othersOnRegistrationDialog.dismiss();					
						timerHandler.removeCallbacks(timerRunner);
						timerHandler.postDelayed(timerRunner, 5000);

						sm.setDisableMode(false);
					}
				};
				if(othersOnRegistrationDialog != null) {
					othersOnRegistrationDialog.dismiss();
				}
				othersOnRegistrationDialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.script_alert_72, R.string.other_on_registration_alert, event);
			}
		},1000);						


	}


	/**
	 * Matches on moduleAddress and, when nothing matches, returns a new empty KeyModel instead of
	 * null, so callers can read fields such as keyIndex without a null check.
	 */
	private KeyModel getKeyModelFromList(String moduleAddr) {
		KeyModel model = new KeyModel();
		for(KeyModel m:allKeys) {
			if(m.moduleAddress.equalsIgnoreCase(moduleAddr)) {
				return m;
			}
		}
		return model;
	}

	/**
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired; the lock is released at
	 * once because only the wake-up is needed.
	 */
	private void wakeupScreen() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
		wl.acquire();
		wl.release();
	}
	/**
	 * Single layer: the frame uses the next frame counter, defaults to the ACK source, and is
	 * encrypted without a key. Used for authentication replies, which must be readable before
	 * counterData exists.
	 */
	private void notifyEvent(Events event, Sources source, String data, String moduleAddr) {
		FrameModel frameModel = FrameModel.makeSmartPhoneEventFrameWithEvent(event, source == null ? Sources._A1_SOURCE_SMARTPHONE_ACK : source, getFrameCounter(), data);
		String frameData = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);
		writeRequest(frameData, moduleAddr);
	}

	/**
	 * Same frame as notifyEvent, then encrypted a second time with the key derived from
	 * counterData, so it needs a completed authentication.
	 */
	private void notifyLevel2Event(Events event, Sources source, String data, String moduleAddr) {
		FrameModel frameModel = FrameModel.makeSmartPhoneEventFrameWithEvent(event, source == null ? Sources._A1_SOURCE_SMARTPHONE_ACK : source, getFrameCounter(), data);
		String frameData = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);

		HexInt keyHex =  EncryptionUtil.generateKeyHexFromCounter(counterData);

		frameData = EncryptionUtil.encryptAllNotificationString(frameData, keyHex);
		writeRequest(frameData, moduleAddr);
	}

	/**
	 * Like notifyLevel2Event but always from the smartphone-event source, used for commands the
	 * phone starts, such as unlock or disconnect.
	 */
	private void notifyCommand(Events event, String data, String moduleAddr) {
		FrameModel frameModel = FrameModel.makeSmartPhoneEventFrameWithEvent(event, Sources._A0_SOURCE_SMARTPHONE_EVENT, getFrameCounter(), data);
		ILog.d("Noti before enc : " + frameModel.toString());
		String frameData = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);

		HexInt keyHex =  EncryptionUtil.generateKeyHexFromCounter(counterData);

		frameData = EncryptionUtil.encryptAllNotificationString(frameData, keyHex);

		writeRequest(frameData, moduleAddr);
	}

	/**
	 * Write successful when return true
	 */
	private boolean writeRequest(String stringData, String moduleAddr) {
		// Nothing is written until service discovery has set charFFE1 and the service holds a
		// GATT; the hex string becomes raw bytes, so it needs an even length of hex digits.
		if(charFFE1!=null&&mBluetoothLeService!=null&&mBluetoothLeService.mBluetoothGatt!=null) {
			charFFE1.setValue(CommonUtils.hexStringToByteArray(stringData));
			return mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1);
		} else 
			return false;
	}

	/**
	 * Confirming the prompt clears its notification, sends the unlock and removes the pending
	 * auto-dismiss/disconnect runnable.
	 */
	protected void yesOpen(String moduleAddr) {
		if(mNotifyMgr!=null) mNotifyMgr.cancel(NOTI_OPEN);
		unlock(moduleAddr);
		handler.removeCallbacks(runnable);
	}

	protected void noOpen() {
		if(mNotifyMgr!=null) mNotifyMgr.cancel(NOTI_OPEN);
	}

	/**
	 * Closes any toast and prompt and removes the pending disconnect runnable, then sends the
	 * unlock command encrypted with the session key.
	 */
	protected void unlock(String moduleAddr) {
		if(toast != null) {
			toast.cancel();
		}

		if(openDialog != null) openDialog.dismiss();

		if(handler!=null) {
			handler.removeCallbacks(runnable);
		}

		//1. Send unlock command		
		notifyCommand(Events._10_LOCK_OPERATION, NProtocolEnums.LockOperation._00_OPERATION_PERMANENT_UNLOCK.toString(), moduleAddr);
	}

	/**
	 * Rebuilds the adapter over the freshly loaded list; with no stored keys it goes straight to
	 * registration.
	 */
	private void refreshList() {
		initKeyList();
		mAdapter = new KeyStorageListAdapter(this, allKeys);
		listView.setAdapter(mAdapter);
		ILog.d("Key Count : " + allKeys.size() + " adapter count : " + mAdapter.getCount());
		if(allKeys.size() == 0) onClickedLeftButton(null);
	}

	/**
	 * Reads all keys from the database and stores the count in sm.
	 */
	private void initKeyList() {
		if(allKeys != null)allKeys.clear();
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		allKeys = helper.getAllKeys();
		helper.close();
		sm.setKeyCount(allKeys.size());
	}


	private Bitmap createBlurredImage(byte[] keyImage) {
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeByteArray(keyImage, 0, keyImage.length, null);
		} catch (OutOfMemoryError e) {
		}

		Bitmap blurredBitmap = Bitmap.createBitmap(bmp);
		RenderScript rs = RenderScript.create(this);
		Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
		Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setInput(input);
		script.setRadius(20);
		script.forEach(output);
		output.copyTo(blurredBitmap);

		return blurredBitmap;
	}

	/**
	 * Unbinding throws if the service was never bound, so the exception is ignored.
	 */
	public void resetServices() {
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {

		}
	}

	public void restartServices() {
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);

		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		registeredService = true;
	}

	/**
	 * After binding, the service is made foreground and initialised; initialisation failure
	 * finishes the activity. Keys are then reloaded and scanning starts when any exist.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ILog.i("onServiceConnected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.startForeground(1, bleServiceNoti);

			if (!mBluetoothLeService.initialize()) {
				ILog.e("Unable to initialize Bluetooth");
				finish();
			}

			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			allKeys = helper.getAllKeys();
			helper.close();

			if(allKeys.size()>0) {
				scanLeDevice(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			ILog.i("onServiceDisconnected");
		}
	};

	private Service getLeService(int index) {
		return mBluetoothLeService;
	}

	/**
	 * Only key index 0 maps to a GATT connection; every other index gives null.
	 */
	private BluetoothGatt getGatt(int keyIndex) {
		BluetoothGatt mBluetoothGatt = null;
		switch(keyIndex) {
		case 0:
			mBluetoothGatt = mBluetoothLeService.mBluetoothGatt;
			break;
		}
		return mBluetoothGatt;
	}

	private void removeAllReceiver() {
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Registration leaves through removeAllReceiver, and this puts the GATT receiver back when the
	 * screen returns.
	 */
	private void registerAllReceiver() {
		registerGattReceiver();
	}

	public void closeAll() {
		if(allKeys!=null) {
			for(int i=0;i<allKeys.size();i++) {
				KeyModel key = allKeys.get(i);
				closeDevice(key);
			}

		}
	}

	/**
	 * Closes the one shared LE service connection whatever key is passed, and makes the next frame
	 * be parsed without a key.
	 */
	private void closeDevice(KeyModel model) {
		if(mBluetoothLeService!=null)mBluetoothLeService.close();
		firstEvent = true;
	}

	/**
	 * Marks the link down and disconnects then closes the service's GATT.
	 */
	public void disconnectAndCloseBleService(int index) {
		connected = false;
		firstEvent = true;
		if(mBluetoothLeService!=null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
	}

	public void disconnectAll() {
		if(allKeys!=null) {
			for(int i=0;i<allKeys.size();i++) {
				disconnectDevice(i);
			}

		}
	}

	/**
	 * The index is not used: each call clears the connected flag, refreshes the list and
	 * disconnects the shared service.
	 */
	public void disconnectDevice(int index) {
		if(allKeys!=null) {
			try {
				connected = false;
				mAdapter.notifyDataSetChanged();
			} catch (IndexOutOfBoundsException e) {
			}
			if(mBluetoothLeService!=null) {
				mBluetoothLeService.disconnect();
			}
		}

	}


	/**
	 * Unregistering first keeps the receiver from being registered twice when this runs again
	 * after registration.
	 */
	private void registerGattReceiver() {					
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.pellalia.bluetoothkey.ACTION_GATT_CONNECTED");
		filter.addAction("com.pellalia.bluetoothkey.ACTION_GATT_CONNECTION_FAIL");
		filter.addAction("com.pellalia.bluetoothkey.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.pellalia.bluetoothkey.ACTION_DATA_AVAILABLE");
		filter.addAction("com.pellalia.bluetoothkey.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.pellalia.bluetoothkey.ACTION_READ_RSSI");

		filter.addAction("com.pellalia.bluetoothkey.ACTION_WRITE_DATA");
		filter.addAction("com.pellalia.bluetoothkey.ACTION_WRITE_DESCRIPTOR");

		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}

		ILog.i("Registering GattReceiver");
		registerLocalReceiver(mGattUpdateReceiver, filter);
	}

	public void broadcastConnectionState(String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}



	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {				
			handleBroadcast(intent);	
		}
	};

	/**
	 * Enables notifications on FFE1 locally and by writing the client configuration descriptor;
	 * that write comes back as ACTION_WRITE_DESCRIPTOR, which sends the registration frame.
	 */
	protected void assignChars(String moduleAddr, List<BluetoothGattCharacteristic> chars) {
		KeyModel keyModel = getKeyModelFromList(moduleAddr);					
		BluetoothGatt gatt = getGatt(keyModel.keyIndex);
		//FFE1 characteristic
		for (BluetoothGattCharacteristic aChar:chars) {
			if (aChar.getUuid().toString().equalsIgnoreCase(NProtocol.CHAR_FFE1)) {
				charFFE1 = aChar;
				gatt.setCharacteristicNotification(charFFE1, true);							
				BluetoothGattDescriptor descriptor = charFFE1.getDescriptor(UUID.fromString(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG));
				if(descriptor!=null) {
					ILog.i("ENABLE_NOTIFICATION_VALUE");
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}							
			}
		}
	}

	/**
	 * Every stored key with the same key_id is replaced by the given model.
	 */
	public void refreshAllKeysWithNewModel(KeyModel model) {
		for(int i=0;i<allKeys.size();i++) {
			KeyModel key = allKeys.get(i);
			if(key.key_id.equalsIgnoreCase(model.key_id)) {
				allKeys.set(i, model);
			}
		}
	}

	private void connectToDevice(KeyModel model) {
		if(mBluetoothLeService!=null)mBluetoothLeService.connect(model.moduleAddress);
	}

	/**
	 * With close set, the shared service is closed once per stored key. Unless a blocking mode is
	 * on, scanning stops and restarts after 200 ms to find the lock again. Then any open prompt
	 * goes away and the link is marked down in the shared state and locally.
	 */
	protected void disconnectedToDevice(KeyModel keyModel, String addr, boolean close) {
		if(close) {
			ILog.w("Disconnecting and closing connection");
			for(int i=0;i<allKeys.size();i++) {
				KeyModel key = allKeys.get(i);
				closeDevice(key);
			}
		} else {
			
			ILog.w("Disconnecting connection");
		}
		if(!sm.isLongConnectionEnable() && !sm.isRegistrationMode() && !sm.isDisableMode()) {
			try {
				scanLeDevice(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ILog.e("Disconnect and calling connect again after .2 seconds");
						scanLeDevice(true);
					}
				}, 200);
			} catch(Exception e) {

			}
		}

		if(openDialog != null) {
			if(openDialog.isShowing()) {
				openDialog.dismiss();
			}
		}

		sm.setConnected(false);
		connected = false;

	}
					
	/**
	 * Dispatches GATT broadcasts from the service. While long-connection, registration or disable
	 * mode is on, only a disconnect is acted on (close and reset) and everything else is dropped.
	 * Connection failures and disconnects both close and rescan, discovery sets up FFE1, data goes
	 * to handleData, and the descriptor write sends the registration frame.
	 */
	private void handleBroadcast(final Intent intent) {
		final String action = intent.getAction();

		String addr = "";
		if(intent.hasExtra("addr")) {
			addr = intent.getStringExtra("addr");
		}

		if(sm.isLongConnectionEnable() || sm.isRegistrationMode() || sm.isDisableMode()) {
			if ("com.pellalia.bluetoothkey.ACTION_GATT_DISCONNECTED".equals(action)) {
				KeyModel keyModel = getKeyModelFromList(addr);
				closeDevice(keyModel);
				connected = false;
				firstEvent = true;
			}
			ILog.e("LIST : ACTION_GATT_DISCONNECTED but return because its on Disable/Registration mode");
			return;
		}

		// Checked apart from the chain below; a failure also matches none of the later actions.
		if ("com.pellalia.bluetoothkey.ACTION_GATT_CONNECTION_FAIL".equals(action)) {
			firstEvent = true;
			ILog.i("ACTION_GATT_CONNECTION_FAIL: " + addr);
			KeyModel keyModel = getKeyModelFromList(addr);
			disconnectedToDevice(keyModel, addr, true);
		}

		if ("com.pellalia.bluetoothkey.ACTION_GATT_CONNECTED".equals(action)) {
			showTestToast("Connected");
			ILog.i("ACTION_GATT_CONNECTED : " + addr);
		} else if ("com.pellalia.bluetoothkey.ACTION_GATT_DISCONNECTED".equals(action)) {
			ILog.i("ACTION_GATT_DISCONNECTED: " + addr);
			KeyModel keyModel = getKeyModelFromList(addr);
			disconnectedToDevice(keyModel, addr, true);

			firstEvent = true;
			connected = false;
			regCount = 0;
			masterVarified = false;
			if(stayConnectDialog != null) stayConnectDialog.dismiss();
			ILog.d("Disconnected");			

			Intent i = new Intent("onCharacteristicWriteRequest");
			sendBroadcast(i);
			
			if(mNotifyMgr!=null) mNotifyMgr.cancel(NOTI_OPEN);
			if(openDialog != null) openDialog.dismiss();

		} else if ("com.pellalia.bluetoothkey.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			ILog.i("ACTION_GATT_SERVICES_DISCOVERED");
			List<BluetoothGattService> gattServices = null;
			if (mBluetoothLeService != null)
			{
				gattServices = mBluetoothLeService.getSupportedGattServices();
			} else {
				ILog.i("mBluetoothLeService is null");
			}

			if (gattServices != null) {

				for (BluetoothGattService gatt : gattServices) {
					if (gatt.getUuid().toString().equalsIgnoreCase(NProtocol.BLE_N_SERVICE_UUID)) {
						List<BluetoothGattCharacteristic> chars = gatt.getCharacteristics();
						assignChars(addr, chars);
						// Only the first service with the protocol UUID is used.
						return;
					}
				}
			}

		} else if ("com.pellalia.bluetoothkey.ACTION_DATA_AVAILABLE".equals(action)) {

			final String data = intent.getStringExtra("com.pellalia.bluetoothkey.EXTRA_DATA");
			handleData(data, addr);

		} else if ("com.pellalia.bluetoothkey.ACTION_WRITE_DATA".equals(action)) {
			ILog.i("ACTION_WRITE_DATA");
		} else if ("com.pellalia.bluetoothkey.ACTION_WRITE_DESCRIPTOR".equals(action)) {
			ILog.i("ACTION_WRITE_DESCRIPTOR");
			// First frame after notifications are on: 000001 followed by this phone's address; the
			// lock answers with notifications handled in handleData.
			String data = "000001" + sm.getBDAddress();
			ILog.d("Writing : " + data);
			charFFE1.setValue(CommonUtils.hexStringToByteArray(data));
			mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1);

			scanLeDevice(false);
		} 


	}

	private void showNoti(String message, int id) {
	}


	/**
	 * Renders drawer items by inflating a fresh row for each position and setting its icon and
	 * name from the data array.
	 */
	public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {	

		Context mContext;
		int layoutResourceId;	
		ObjectDrawerItem data[] = null;

		public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {

			super(mContext, layoutResourceId, data);

			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View listItem = convertView;

			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();					
			listItem = inflater.inflate(layoutResourceId, parent, false);

			ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.imageViewIcon);					
			TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);

			ObjectDrawerItem folder = data[position];

			imageViewIcon.setImageResource(folder.icon);
			textViewName.setText(folder.name);	

			return listItem;
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			selectItem(position);

		}

		private void selectItem(int position) {
			switch(position) {
			case 0:
				startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
				break;
			case 1:
				startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
				break;
			case 2:
				startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
				break;
			}
		}
	}

	/**
	 * Shows each stored key with its image and lock name, inflating a new row for every call; the
	 * list is the activity's allKeys, so refreshList builds a new adapter after reloading.
	 */
	public class KeyStorageListAdapter extends ArrayAdapter<KeyModel> {

		private LayoutInflater mInflater;
		private KeyModel keyModel;
		private ArrayList<KeyModel> list;

		public KeyStorageListAdapter(Context context, ArrayList<KeyModel> list) {
			super(context, 0, list);
			this.list = list;
		}

		/**
		 * Counts the list passed in, which is the same list as allKeys.
		 */
		public int getCount() {
			return list.size();
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view =  mInflater.inflate(R.layout.key_list_item, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.keyImage= (ImageView)view.findViewById(R.id.list_item_profile);
			holder.homeName = (TextView)view.findViewById(R.id.list_item_name);
			holder.detailsButton = (ImageView)view.findViewById(R.id.list_item_details);

			// The position tag lets the details click find its key in allKeys.
			holder.detailsButton.setTag(position);

			view.setTag(position);

			keyModel = list.get(position);
			if(keyModel!=null) {
				// Image data of ten bytes or fewer is treated as absent and the default profile
				// image is used.
				if(keyModel.key_img != null&&keyModel.key_img.length>10) {
					holder.keyImage.setImageBitmap(keyModel.getImage());
				} else {
					holder.keyImage.setImageResource(R.drawable._07_profile_default);
				}
				holder.homeName.setText(keyModel.lock_name);

			}

			holder.detailsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedKeyModel = allKeys.get((Integer) v.getTag());

					Intent intent = new Intent(getApplicationContext(), KeyDetailsActivity.class);
					intent.putExtra("EXTRA_KEYMODEL", selectedKeyModel);
					startActivity(intent);
				}
			});
			return view;
		}

		class ViewHolder {
			ImageView keyImage;
			TextView  homeName;
			ImageView  detailsButton;
		}
	}
}
