/*
 * Shows the trace records stored on a lock module, split into two tabs. On start and on each
 * update tap it sends a get-trace-records event with "0000", and on a confirmed delete it sends
 * the same event with "FFFF". Replies arrive as local broadcasts, one frame per record, and a
 * receiver parses each frame into a total, an index and the record. It sorts the record into the
 * entrance list or the registration list and rebuilds the list adapter. The entranceMode flag, set
 * by the two tab buttons, decides which shared list the adapter shows, and count lets the last
 * frame detect gaps. The nested adapter turns each TraceModel into an icon and a message from its
 * event type and two data bytes.
 */
package com.pellalia.blen.activities.main.details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.CButton;
import com.pellalia.nprotocol.AlarmEnums;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.HexInt;
import com.pellalia.nprotocol.NProtocolEnums;
import com.pellalia.nprotocol.TraceModel;

import java.util.ArrayList;

public class TraceRecordsActivity extends BLENActivity implements View.OnClickListener 
{
	/**
	 * Reference to this activity for use inside anonymous listeners, the receiver and the adapter,
	 * where this would mean the inner object; it is set in onCreate before the receiver is
	 * registered.
	 */
	private TraceRecordsActivity self;
	/**
	 * Records of event types _30_ALARM_REPORT, _57_USER_CREDENTIAL_UNLOCK and _74_IREVO_EVENT,
	 * shown under the alarm history tab; filled only by the receiver and cleared before each new
	 * fetch or delete.
	 */
	private ArrayList<TraceModel> entranceTraceList = new ArrayList<TraceModel>();
	/**
	 * Records of user and credential add or delete events and configuration reports, shown under
	 * the registration history tab.
	 */
	private ArrayList<TraceModel> registeredTraceList = new ArrayList<TraceModel>();
	/**
	 * Last frame taken from a broadcast; each broadcast overwrites it and it is read only within
	 * onReceive.
	 */
	private FrameModel frameModel;
	private ListView traceListView;
	private Button buttonLeft;
	private ImageButton buttonRight;
	private BLENTextView textTitl, buttonRegHistory, buttonAlarmHistory;
	private Dialog deleteAllDialog;
	protected EditText currentEditText;
	protected String phoneBDAddr;
	/**
	 * Replaced by a new adapter whenever the shown list changes, rather than notified of changes.
	 */
	protected CredentialsListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace);
		traceListView = (ListView) findViewById(R.id.traceListView);
		buttonLeft = (Button) findViewById(R.id.traceButtonLeft);
		traceUpdate = (CButton) findViewById(R.id.traceUpdate);
		traceUpdate.setEnabled(false);
		buttonRight = (ImageButton) findViewById(R.id.traceButtonRight);
		textTitl = (BLENTextView) findViewById(R.id.traceTitle);
		
		alarmHistory = (RelativeLayout) findViewById(R.id.alarmHistory);
		regHistory = (RelativeLayout) findViewById(R.id.regHistory);
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
		traceUpdate.setOnClickListener(this);
		alarmHistory.setOnClickListener(this);
		regHistory.setOnClickListener(this);
		
		imageEntranceTrace = (ImageView) findViewById(R.id.imageTraceEntrance);
		imageRegTrace = (ImageView) findViewById(R.id.imageRegTrace);
		buttonRegHistory = (BLENTextView) findViewById(R.id.buttonRegHistory);
		buttonAlarmHistory = (BLENTextView) findViewById(R.id.buttonAlarmHistory);
		buttonAlarmHistory.setOnClickListener(this);
		buttonRegHistory.setOnClickListener(this);		
		// The alarm history tab starts selected: its marker image stays visible and the
		// registration label is greyed, matching entranceMode's initial true.
		imageRegTrace.setVisibility(View.GONE);		
		buttonRegHistory.setTextColor(disableColor);
		
		self = this;
		IntentFilter writeRreqIntentFilter = new IntentFilter();
		// Frames from the lock arrive as local broadcasts with this action; registering before the
		// first fetch below means no early reply is missed.
		writeRreqIntentFilter.addAction("onCharacteristicWriteRequest");
		registerLocalReceiver(mWriteRequestReceiver, writeRreqIntentFilter);
		
		showProgress(self);
		// The KeyModel extra is required: its moduleAddress goes into every request and its
		// lock_name labels every row, so a missing extra fails at the first fetch.
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		// The first fetch is sent before the user touches anything. The update button stays
		// disabled until the last record frame, or a reply of no records, arrives.
		notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0, "0000", keyModel.moduleAddress);
	}
	
	@Override
	protected void onDestroy()
	{
		// Hides the spinner in case the screen closes while records are still arriving.
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		if(regHandler != null)
			regHandler.removeCallbacks(regRunnable);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// selfShowing tracks whether the screen is in the foreground; it is set here and cleared
		// in onStop.
		selfShowing = true;
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		selfShowing = false;
		notifyStop(self);
	}
	
	private ImageView imageEntranceTrace, imageRegTrace;

	private CButton traceUpdate;

	private RelativeLayout alarmHistory;

	private RelativeLayout regHistory;

	/**
	 * True while the alarm history tab (entranceTraceList) is shown, false for the registration
	 * tab; the receiver reads it to build the adapter over the visible list.
	 */
	boolean entranceMode = true;

	private KeyModel keyModel;

	/**
	 * Text colors for the unselected and the selected tab label.
	 */
	private int disableColor = Color.parseColor("#dbe0df");
	private int enableColor = Color.parseColor("#231f20");

	protected boolean selfShowing;

	private Handler regHandler = new Handler();
    private Runnable regRunnable = new Runnable() 
    {
         @Override
         public void run() 
         {
         }
    };
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		// Both lists and count are reset before the fetch, because the receiver only appends and
		// judges completeness from count.
		case R.id.traceUpdate:
		{
			// Requests need a live connection; without one only a notice dialog is shown and
			// nothing is cleared or sent.
			if(connected == false)
			{
				DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.script_12_31_2);
				return;
			}
			
			showProgress(self);
			traceUpdate.setEnabled(false);
			entranceTraceList.clear();
			registeredTraceList.clear();
			count = 0;
			notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0, "0000", keyModel.moduleAddress);
		}
		break;
		case R.id.traceButtonLeft:
		{
			finish();
		}
		break;
		// The delete request reuses the get-trace-records event with "FFFF" in place of "0000";
		// its reply is handled by the receiver's empty-payload branch.
		case R.id.traceButtonRight:
		{
			if(connected == false)
			{
				DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.script_12_31_2);
				return;
			}
			
			// Confirm before deleting all trace records on the lock
			View.OnClickListener okListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					deleteAllDialog.dismiss();
					notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0, "FFFF", keyModel.moduleAddress);
					// Lists are cleared here without building a new adapter; the receiver's
					// empty-payload branch builds a fresh one.
					traceUpdate.setEnabled(false);
					entranceTraceList.clear();
					registeredTraceList.clear();
				}
			};
				
			deleteAllDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.trace_delete_alert, R.string.script_12_30, okListener, R.string.script_12_31, null);
			deleteAllDialog.show();
		}
		break;
		// Alarm history tab: shows entranceTraceList through a new adapter and moves the label
		// highlight and marker image to this tab.
		case R.id.alarmHistory:
		case R.id.buttonAlarmHistory:
		{
			buttonRegHistory.setTextColor(disableColor);
			buttonAlarmHistory.setTextColor(enableColor);
			
			entranceMode  = true;
			mAdapter = new CredentialsListAdapter(self, entranceTraceList);
			traceListView.setAdapter(mAdapter);
			imageEntranceTrace.setVisibility(View.VISIBLE);
			imageRegTrace.setVisibility(View.INVISIBLE);
			
			
			for(TraceModel trace : entranceTraceList)
			{
				if(trace.eventType == Events._30_ALARM_REPORT)
				{
					AlarmEnums.getAlarmType(trace.twoByteData.hexVal);
				}
			}
		}
		break;
		// Registration history tab: the mirror of the alarm tab, showing registeredTraceList.
		case R.id.regHistory:
		case R.id.buttonRegHistory:
		{
			buttonRegHistory.setTextColor(enableColor);
			buttonAlarmHistory.setTextColor(disableColor);
			
			entranceMode  = false;
			mAdapter = new CredentialsListAdapter(self, registeredTraceList);
			traceListView.setAdapter(mAdapter);
			
			imageEntranceTrace.setVisibility(View.INVISIBLE);
			imageRegTrace.setVisibility(View.VISIBLE);
		}
		break;
		default:
		break;
		}
	}
	
	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");
			if(frameModel != null)
			{
				switch(frameModel.event)
				{
				case _B6_SUB_GET_TRACE_RECORDS:
				{
					// Empty payload: records were deleted
					if(frameModel.data.stringVal.length() == 0)
					{
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.trace_delete_completed);
						// The update button is enabled again and both lists cleared, then a fresh
						// adapter is built over the list of the current tab so it shows empty.
						traceUpdate.setEnabled(true);
						entranceTraceList.clear();
						registeredTraceList.clear();
						if(entranceMode)
						{
							mAdapter = new CredentialsListAdapter(self, entranceTraceList);
						}
						else
						{
							mAdapter = new CredentialsListAdapter(self, registeredTraceList);
						}
						traceListView.setAdapter(mAdapter);  
						return;
					}
					
					// Payload layout in hex characters: 0 to 3 give the total record count, 4 and
					// 5 the zero-based index of this record, and 6 onward the record itself. For
					// example "0005" then "03" then record data is the fourth of five records.
					String traceData = frameModel.data.stringVal.substring(6);
					TraceModel traceModel = TraceModel.initTraceModelWithData(traceData);
					
					String totalString = frameModel.data.stringVal.substring(0, 4);
					HexInt total = new HexInt(totalString);
					
					String currentString = frameModel.data.stringVal.substring(4, 6);
					HexInt current = new HexInt(currentString);
					
					// A total of zero means the lock has no records, so the spinner is cleared and
					// the update button enabled again. Nothing is added to either list.
					if(total.intVal == 0)
					{
						hideProgress(self);
						traceUpdate.setEnabled(true);
						return;
					}
					else
					{
						// The logged total is the last index, total minus one.
						ILog.e("Total : " + (total.intVal - 1) + ", current : " + current.intVal);
						// count grows with every frame that has a nonzero total, so a repeated
						// frame adds to it just as a new one does.
						count++;
					}
					
					// Last record received
					if(total.intVal - 1 == current.intVal)
					{	
						hideProgress(self);	
						traceUpdate.setEnabled(true);
						
						// With total 5, the frame of index 4 ends the fetch; if only 4 frames were
						// counted by then, the user is asked to refresh. The last record is still
						// sorted and added below.
						if(count < total.intVal)
						{
							DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.some_of_data_is_missing_try_to_refresh_again);
						}
					}
					
					// Records are sorted by event type; types outside these eight cases go into
					// neither list.
					switch(traceModel.eventType)
					{
					case _30_ALARM_REPORT:
					case _57_USER_CREDENTIAL_UNLOCK:
					case _74_IREVO_EVENT:
					{
						entranceTraceList.add(traceModel);
					}
					break;
					case _31_USER_ADDED:
					case _52_USER_CREDENTIAL_ADDED:
					case _53_USER_CREDENTIAL_DELETED:
					case _32_USER_DELETED:		
					case _33_CONFIGURATION_REPORT:
					{
						registeredTraceList.add(traceModel);
					}
					break;
					default:
					break;
					}
					
					// The adapter is rebuilt after every frame so rows appear as they arrive, over
					// whichever list the current tab shows.
					if(entranceMode)
					{
						mAdapter = new CredentialsListAdapter(self, entranceTraceList);
					}
					else
					{
						mAdapter = new CredentialsListAdapter(self, registeredTraceList);
					}
					
					traceListView.setAdapter(mAdapter);  
				}
				break;
				default:
				break;	
				}
			}
		}
	};
	
	protected int count;
	/**
	 * Background task that stores its first string argument through DatabaseHelper.addTrace off
	 * the main thread; further arguments are ignored and a call with none throws at params[0].
	 */
	private class InsertTrace extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected Void doInBackground(String... params) 
		{
			String data = params[0];
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			helper.addTrace(data);
			return null;
		}
	}
	
	public int minPwd;
	/**
	 * Builds one row per TraceModel from the list it is given and keeps that same ArrayList
	 * itself; resource 0 goes to the parent because getView inflates trace_item on its own.
	 */
	public class CredentialsListAdapter extends ArrayAdapter<TraceModel> 
	{  
		private LayoutInflater 		mInflater;  
		private ArrayList<TraceModel> 	list;
		   
		public CredentialsListAdapter(Context context, ArrayList<TraceModel> data) 
		{  
			super(context, 0, data);  
			this.list = data;
		}  

		@Override 
		public int getCount() 
		{  
		  return list.size();
		}
		
		@SuppressLint("ViewHolder")
		@Override  
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final TraceModel traceModel = list.get(position);
			View currentView = convertView; 
			final ViewHolder holder;
			// Rows are inflated once and their children cached in a ViewHolder set as the view's
			// tag; recycled rows read that tag back.
			if (convertView == null) 
			{
		 		final LayoutInflater inflater = getLayoutInflater();
		 		currentView = inflater.inflate(R.layout.trace_item, parent, false);  
		 		holder = new ViewHolder();
		 		holder.textMessage = (BLENTextView) currentView.findViewById(R.id.textMessage);
		 		holder.textKeyName = (BLENTextView) currentView.findViewById(R.id.textKeyName);
		 		holder.imgIcon = (ImageView) currentView.findViewById(R.id.imgIcon);
		 		holder.textDate = (BLENTextView) currentView.findViewById(R.id.textDate);
		 		currentView.setTag(holder);
			}
			else 
			{  
		  		holder = (ViewHolder) convertView.getTag();
		  	}  
			
			// Every row carries the lock's name from keyModel, not a value from the record.
			holder.textKeyName.setText(keyModel.lock_name);
			
			// traceModel.date is read as fixed-width digits: four for the year, two each for
			// month, day and hour, and the rest for minutes, shown as YYYY.MM.DD / hh:mm. A date
			// shorter than ten characters throws here.
			String year = traceModel.date.substring(0, 4);
			String month = traceModel.date.substring(4, 6);
			String day = traceModel.date.substring(6, 8);
			String hour = traceModel.date.substring(8, 10);
			String min = traceModel.date.substring(10);
			String dateStr = String.format("%s.%s.%s / %s:%s", year, month, day, hour, min); 
			holder.textDate.setText(dateStr);
			
			// The two data bytes are split: the first becomes operationMode and the second
			// credentialSlot, so hexVal "0203" gives operationMode 2 and credentialSlot 3. This
			// local operationMode is distinct from traceModel.operationMode, which several
			// branches test separately.
			HexInt operationMode = new HexInt(traceModel.twoByteData.hexVal.substring(0, 2));
			HexInt credentialSlot = new HexInt(traceModel.twoByteData.hexVal.substring(2));
			
			switch(traceModel.eventType)
			{
			case _30_ALARM_REPORT:
			{
				// The speaker icon is the default for every alarm; the RF cases below replace it.
				holder.imgIcon.setBackgroundResource(R.drawable._36_speaker_icon);
				
				// The alarm type is looked up from all four hex characters, not from the split
				// bytes.
				AlarmEnums alarmValue = AlarmEnums.getAlarmType(traceModel.twoByteData.hexVal);
				switch(alarmValue)
				{
				case _A701_ALARM_LOW_BATTERY:
				case _0901_ALARM_DEADBOLD_JAM_UNLOCKING:
				case _0900_ALARM_DEADBOLD_JAM_LOCKING:
				case _7000_MASTER_CODE_CHANGE:
				case _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT:
				case _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN:
				case _A103_TAMPER_ALARM_INTRUSION_ALARM:
				case _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM:
				case _70FB_MASTER_CODE_CHANGE_OVER_RF:
				case _3000_LOCK_RESET_TO_FACTORY_DEFAULT:
				{
					// String resource named after the alarm, falling back to the name itself
					String stringName = alarmValue.name();
					int resourceId = (getResources().getIdentifier(stringName, "string", getPackageName()));
					if(resourceId == 0)
					{
						holder.textMessage.setText(stringName);
					}
					else
						holder.textMessage.setText(resourceId);
				}
				break;
				case _13_KEYPAD_UNLOCK:
				{
					// Slots 251 and 240 are checked before the user case, so their icons and texts
					// apply whatever the record's operationMode is.
					if(credentialSlot.intVal == 251)
					{
						holder.imgIcon.setBackgroundResource(R.drawable._36_m_icon);
						holder.textMessage.setText(R.string._13_KEYPAD_UNLOCK_MASTER);
					}
					else if(credentialSlot.intVal == 240)
					{
						holder.imgIcon.setBackgroundResource(R.drawable._36_o_icon);
						holder.textMessage.setText(R.string.script_16_45);
					}
					
					else
					{
						holder.imgIcon.setBackgroundResource(R.drawable._36_u_icon);
						
						// For other slots the record's own operationMode picks the text: 170 fills
						// the _13_KEYPAD_UNLOCK format with the slot, and 187 with slot 1 or 2
						// picks fixed texts, slot 2 also taking the visitor icon.
						if(traceModel.operationMode.intVal == 170)
						{
							holder.textMessage.setText(String.format(getString(R.string._13_KEYPAD_UNLOCK), credentialSlot.intVal));
						}
						else if(traceModel.operationMode.intVal == 187)
						{
							if(credentialSlot.intVal == 1)
								holder.textMessage.setText(R.string.script_16_41);
							else if(credentialSlot.intVal == 2)
							{
								holder.imgIcon.setBackgroundResource(R.drawable._36_v_icon);
								holder.textMessage.setText(R.string.script_16_45_1);
							}
						}
					}
				}
				break;
				case _1901_RF_UNLOCK:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_rf_icon);
					// The slot number fills the Unlocked_by_x_Blutooth format.
					String msg = String.format(getString(R.string.Unlocked_by_x_Blutooth), credentialSlot.intVal);
					holder.textMessage.setText(msg);
				}
				break;
				case _3001_LOCK_RESET_OVER_RF:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_rf_icon);
					// As for the listed alarms above, the enum name selects a string resource or
					// is shown as is.
					String stringName = alarmValue.name();
					int resourceId = (getResources().getIdentifier(stringName, "string", getPackageName()));
					if(resourceId == 0)
					{
						holder.textMessage.setText(stringName);
					}
					else
						holder.textMessage.setText(resourceId);
				}
				break;
				default:
				break;
				}
			}
			break;
			// The closing check for a first byte of 240 runs after the branches above, so it
			// always ends with the one-time icon and text, even when the record's operationMode is
			// 187.
			case _31_USER_ADDED:
			{
				holder.imgIcon.setBackgroundResource(R.drawable._36_u_icon);	
				
				if(traceModel.operationMode.intVal == 187)
				{
					if(operationMode.intVal == 2)
					{
						holder.imgIcon.setBackgroundResource(R.drawable._36_v_icon);	
						holder.textMessage.setText(R.string.visitor_pincode_registration_done);
					}
					else
					{
						holder.textMessage.setText(R.string.pincode_added_done);
					}
				}
					
				
				else
				{
					// Otherwise the first byte, not the slot, is printed as the user number.
					String userLabel = getString(R.string.script_16_51);
					holder.textMessage.setText(String.format("%s %d", userLabel, operationMode.intVal));
				}

				if(operationMode.intVal == 240)
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_o_icon);
					holder.textMessage.setText(R.string.one_time_pincode_registration_done); 
				}
			}
			break;	
			case _32_USER_DELETED:
			{
				holder.imgIcon.setBackgroundResource(R.drawable._36_u_icon);	
				
				if(traceModel.operationMode.intVal == 187)
				{
					holder.textMessage.setText(R.string.pincode_deletion_done);
				}
				else
				{
					String userLabel = getString(R.string.script_16_51);
					String deletedLabel = getString(R.string.deleted);
					String str = String.format("%s %d %s", userLabel, operationMode.intVal, deletedLabel);
					holder.textMessage.setText(str);
				}

				// These overrides run after the base text: 255 keeps the user icon but shows the
				// all-users text, 240 switches to the one-time icon, and the visitor text needs
				// both operationMode 187 and a first byte of 2.
				if(operationMode.intVal == 255)
				{
					holder.textMessage.setText(R.string.deleted_all_user); 
				}					
				else if(operationMode.intVal == 240)
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_o_icon);
					holder.textMessage.setText(R.string.one_time_pincode_deletion_done); 
				}		
				else if(traceModel.operationMode.intVal == 187 && operationMode.intVal == 2)
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_v_icon);
					holder.textMessage.setText(R.string.visitor_pincode_deletion_done);
				}
			}
			break;
			case _52_USER_CREDENTIAL_ADDED:
			{
					
				// For added credentials the second byte is the user number; 255 shows the card
				// registration text instead.
				if(credentialSlot.intVal == 255)
				{
					holder.textMessage.setText(R.string.card_registration_done);
				}
				else
				{
					String userLabel = getString(R.string.script_16_51);
					holder.textMessage.setText(String.format("%s %d", userLabel, credentialSlot.intVal));
				}
				
				// The credential type is read from the first byte and only chooses the icon,
				// except for RF/BLE, which also rewrites the text. As in the deleted case, an
				// unknown type returns early with the card icon.
				NProtocolEnums.CredentialsType credentialType = NProtocolEnums.CredentialsType.getCredentialsType(operationMode.hexVal);
				if(credentialType == null)
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
					return currentView;
				}
				switch(credentialType)
				{
				case _01_CREDENTIAL_CARD:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
				}
				break;
				case _04_CREDENTIAL_IBUTTON:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_ibutton_key_icon);
				}
				break;
				case _02_CREDENTIAL_FINGERPRINT:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._37_hand_icon);
				}
				break;
				case _10_CREDENTIAL_RF_BLE:
					holder.imgIcon.setBackgroundResource(R.drawable._36_rf_icon);
					holder.textMessage.setText(String.format("%s %d", getString(R.string.script_16_51), credentialSlot.intVal));
				break;
				default:
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
				break;
				}
			}
			break;
			case _53_USER_CREDENTIAL_DELETED:
			{
				// Slot 255 shows the all-users text, replaced by the all-credentials text when the
				// first byte is also 255.
				if(credentialSlot.intVal == 255)
				{
					holder.textMessage.setText(R.string.deleted_all_user); 
					if(operationMode.intVal == 255)
					{
						holder.textMessage.setText(R.string.all_credential_deleted);
					}
				}
				else
				{
					String userLabel = getString(R.string.script_16_51);
					String deletedLabel = getString(R.string.deleted);
					String str = String.format("%s %d %s", userLabel, credentialSlot.intVal, deletedLabel);
					holder.textMessage.setText(str);
				}					
				
				// As in the added case, the first byte gives the credential type and icon; an
				// unknown type gets the card icon and returns early.
				NProtocolEnums.CredentialsType credentialType = NProtocolEnums.CredentialsType.getCredentialsType(operationMode.hexVal);
				if(credentialType == null)
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
					return currentView;
				}
				
				switch(credentialType)
				{
				case _01_CREDENTIAL_CARD:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
				}
				break;
				case _04_CREDENTIAL_IBUTTON:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_ibutton_key_icon);
				}
				break;
				case _02_CREDENTIAL_FINGERPRINT:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._37_hand_icon);
				}
				break;
				case _10_CREDENTIAL_RF_BLE:
					holder.imgIcon.setBackgroundResource(R.drawable._36_rf_icon);
					if(credentialSlot.intVal != 255)
					{
						String userLabel = getString(R.string.script_16_51);
						String deletedLabel = getString(R.string.deleted);
						String str = String.format("%s %d %s", userLabel, credentialSlot.intVal, deletedLabel);
						holder.textMessage.setText(str);
					}

				break;
				default:
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
				break;
				}
			}
			break;
			case _57_USER_CREDENTIAL_UNLOCK:
			{
				NProtocolEnums.CredentialsType credentialType = NProtocolEnums.CredentialsType.getCredentialsType(operationMode.hexVal);
				
				// The Bluetooth message is the default: RF/BLE, unknown and unmatched types keep
				// it, while card, iButton and fingerprint swap in their own format, each filled
				// with the slot number.
				String msg = String.format(getString(R.string.Unlocked_by_x_Blutooth), credentialSlot.intVal);
				if(credentialType == null)
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
					holder.textMessage.setText(msg);
					return currentView;
				}
				switch(credentialType)
				{
				case _01_CREDENTIAL_CARD:
				{
					msg = String.format(getString(R.string.Unlocked_by_x_Card), credentialSlot.intVal);
					holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
				}
				break;
				case _04_CREDENTIAL_IBUTTON:
				{
					msg = String.format(getString(R.string.Unlocked_by_x_iButton), credentialSlot.intVal);
					holder.imgIcon.setBackgroundResource(R.drawable._36_ibutton_key_icon);
				}
				break;
				case _02_CREDENTIAL_FINGERPRINT:
				{
					msg = String.format(getString(R.string.Unlocked_by_x_Fingerprint), credentialSlot.intVal);
					holder.imgIcon.setBackgroundResource(R.drawable._37_hand_icon);
				}
				break;
				case _10_CREDENTIAL_RF_BLE:
				{
					holder.imgIcon.setBackgroundResource(R.drawable._36_rf_icon);
				}
				break;
				default:
				holder.imgIcon.setBackgroundResource(R.drawable._36_card_icon);
				break;
				}
				holder.textMessage.setText(msg);
			}
			break;
			case _74_IREVO_EVENT:
			{
				holder.imgIcon.setBackgroundResource(R.drawable._36_speaker_icon);
				// The slot's hex string is compared as text, ignoring case; any other value shows
				// the normal mode text.
				if(credentialSlot.hexVal.equalsIgnoreCase("AA"))
				{
					holder.textMessage.setText(R.string.mode_change_advance);
				}
				else
				{
					holder.textMessage.setText(R.string.mode_change_normal);
				}
			}
			break;
			// Types without a case here, such as _33_CONFIGURATION_REPORT which the receiver files
			// under registrations, get only the lock name and the date set.
			default:
			break;
			}
			  
			return currentView;
		}
		
		/**
		 * Cached child views of one trace_item row, stored as that row's tag.
		 */
		class ViewHolder
		{
			BLENTextView textMessage;
			BLENTextView textDate;
			BLENTextView textKeyName;
			ImageView imgIcon;
		}
	}
	
}
