/*
 * Shows one key's credential slots of a single type (PIN, card, fingerprint, iButton or Bluetooth
 * key) as an editable list, and sends add, registration and delete requests for them. onCreate
 * reads the type, settings and key from the intent, asks the module for the occupied-slot list and
 * loads stored slot names from the local database. Replies arrive as frames through a broadcast
 * receiver, which builds or refreshes the adapter, prunes or reloads database rows, shows result
 * dialogs and, after most changes, asks for the slot list again through sendB1. The adapter and
 * the receiver share credentialsList, occupiedSlots, selectedSlot and currentEditText; slots are
 * 1-based in requests and 0-based as list positions.
 */
package com.pellalia.blen.activities.main.details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.database.Credential;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.server.ServerCallback;
import com.pellalia.blen.utils.server.ServerUtils;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.nprotocol.AlarmEnums;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.HexInt;
import com.pellalia.nprotocol.NProtocolEnums;
import com.pellalia.nprotocol.OccupiedSlots;
import com.pellalia.nprotocol.SettingsModel;
import com.pellalia.nprotocol.Sources;

import java.util.ArrayList;
import java.util.Set;

public class CredentialsActivity extends BLENActivity implements View.OnClickListener {

	private ListView cendentialListView;
	private Button buttonLeft;
	private ImageButton buttonRight;
	private BLENTextView textTitl;
	/**
	 * Set from the intent extra; its value gives the hex prefix used in requests and the numeric
	 * type used in database queries.
	 */
	private NProtocolEnums.CredentialsType credentialType;
	private KeyModel keyModel;
	private SettingsModel settingsModel;
	private CredentialsActivity self;
	private SettingsModel.LOCK_OPERATION_MODE lockOperationMode;
	
	/**
	 * Database rows for this key and type, holding a name per slot; reloaded after deletes and
	 * searched by slot through getCredentialForSlot.
	 */
	private ArrayList<Credential> credentialsList;
	
	/**
	 * Parsed from the latest _B1 reply; slots holds one string per slot, "1" meaning occupied, and
	 * its size is the adapter's row count.
	 */
	private OccupiedSlots occupiedSlots;
	private FrameModel frameModel;
	/**
	 * True between onResume and onStop; most result dialogs are shown only while it is set.
	 */
	protected boolean selfShowing;
	/**
	 * The list text field touched last, set by the focus and editor listeners; the PIN focus
	 * listener clears it when its field loses focus.
	 */
	protected EditText currentEditText;
	protected CredentialsListAdapter mAdapter;
	
	private Dialog deleteAllDialog;
	Dialog alarmDialog;
	/**
	 * regHandler runs regRunnable 20 seconds after the module confirms registration mode, unless
	 * an _52 reply cancels it first.
	 */
	private Handler regHandler = new Handler();
	// hides the progress if registration does not complete in time
	private Runnable regRunnable = new Runnable() {
		
		@Override
		public void run() {
			hideProgress(self);
		}
	};
	private Dialog bleRegDialog;

	/**
	 * Copied from settings in onCreate; handleDoneClicked rejects non-blank PIN text shorter than
	 * this.
	 */
	public int minPwd;
	protected String userCode;
	protected String phoneBDAddr;	
	/**
	 * 1-based slot picked from a row's button; once set, leaving the screen sends _B4 for it with
	 * an FF suffix.
	 */
	private HexInt selectedSlot;
	
	private String currentETText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credentials);
		cendentialListView = (ListView) findViewById(R.id.cendentialListView);
		buttonRight = (ImageButton) findViewById(R.id.credentialButtonRight);
		buttonLeft = (Button) findViewById(R.id.credentialButtonLeft);
		textTitl = (BLENTextView) findViewById(R.id.credentialTitle);
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
		self = this;
		
		// Frames broadcast with this action reach mWriteRequestReceiver, so it is registered
		// before the first request below is sent.
		IntentFilter filter = new IntentFilter();
		filter.addAction("onCharacteristicWriteRequest");
		registerLocalReceiver(mWriteRequestReceiver, filter);
		Set<String> extras = getIntent().getExtras().keySet();
		for (String string : extras) {
			ILog.d("Key " + string);
		}
		String type = getIntent().getStringExtra("EXTRA_CREDENTIALTYPE");
		// The same type string is used below as the data of the first _B1 request.
		credentialType = NProtocolEnums.CredentialsType.getCredentialsType(type);
		settingsModel = getIntent().getParcelableExtra("EXTRA_SETTINGMODEL");
		lockOperationMode = settingsModel.lockOperationMode;
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		minPwd = settingsModel.minPincodeCount.intVal;
		// The title depends on the type; Bluetooth keys also hide the delete-all button, and
		// unlisted types keep the layout's title.
		switch (self.credentialType) {
		case _00_CREDENTIAL_TYPE_PINCODE:
			self.textTitl.setText(R.string.script_16_41);
			break;
		case _01_CREDENTIAL_CARD:
			self.textTitl.setText(R.string.script_16_42);
			break;
		case _02_CREDENTIAL_FINGERPRINT:
			self.textTitl.setText(R.string.script_16_44);
			break;
		case _04_CREDENTIAL_IBUTTON:
			self.textTitl.setText(R.string.script_16_43);
			break;
		case _10_CREDENTIAL_RF_BLE:
			self.textTitl.setText(R.string.bluetooth_key);
			self.buttonRight.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		// Progress stays visible until the _B1 reply reaches the receiver, which hides it and
		// builds the adapter.
		showProgress(self);
		notifyEvent(self, Events._B1_SUB_CREDENTIAL_LIST, null, 0, type, keyModel.moduleAddress);
		// Loads the stored names for this key and type; getView reads them through
		// getCredentialForSlot.
		DatabaseHelper helper = new DatabaseHelper(self);
		credentialsList = helper.getAllCredentialsWithCredentialType(self.keyModel.key_id, self.credentialType.value.intVal);
		helper.close();
	}
	
	@Override
	protected void onDestroy() {
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		// Cancels a pending registration timeout so it does not run after the screen is gone.
		if (regHandler != null) {
			regHandler.removeCallbacks(regRunnable);
		}
		// With a slot picked, sends _B4 with data type, slot and "FF"; if the type text is 01 and
		// the slot text is 03, the data is 0103FF. onBackPressed sends the same request.
		if (selectedSlot != null) {
			String data = String.format("%s%sFF", credentialType.value.stringVal, selectedSlot.hexVal);
			notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, data, keyModel.moduleAddress);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		selfShowing = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		selfShowing = false;
		notifyStop(self);
	}

	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every reply overwrites frameModel; a broadcast without a frame closes the screen.
			frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");
			if (frameModel == null) {
				finish();
			} else {
				switch (frameModel.event) {
				case _B4_SUB_CHANGE_TO_REG_MODE :
					// The module confirmed registration mode; the timer hides the progress after
					// 20 * 1000 ms if no _52 arrives.
					regHandler.postDelayed(regRunnable, 20 * 1000);
					break;
				// Registration finished: the timeout is cancelled, an _52 event is sent back and a
				// fresh slot list is requested before any dialog.
				case _52_USER_CREDENTIAL_ADDED:
					hideProgress(self);
					regHandler.removeCallbacks(regRunnable);
					notifyEvent(self, Events._52_USER_CREDENTIAL_ADDED, null, 2, "", keyModel.moduleAddress);
					sendB1();
					if (selfShowing) {
						// The card message is the default, so card and any unlisted type use it;
						// msgResID is a field because the UI-thread runnable reads it later.
						msgResID = R.string.card_registration_done;
						if (self.credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT) {
							msgResID = R.string.finger_registration_done;
						} else if (self.credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON) {
							msgResID = R.string.ibutton_registration_done;
						} else if (self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
							msgResID = R.string.script_9_14;
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (alarmDialog != null) {
									alarmDialog.dismiss();
								}
								alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, msgResID, okEvent);
							}
						});
					}
					break;
				case _51_DELETE_1_USER_CREDENTIAL:
					// Only a NACK from the module is handled here; other sources of this event are
					// ignored.
					if (frameModel.source == Sources._B2_SOURCE_MODULE_NACK) {
						hideProgress(self);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (alarmDialog != null) {
									alarmDialog.dismiss();
								}
								alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.Yourself_deletion_not_supported, okEvent);
							}
						});
					}
					break;
				// The data is hex text, two characters then the slot; a leading "ff" closes the
				// screen, for example "ff05".
				case _53_USER_CREDENTIAL_DELETED:
					hideProgress(self);
					notifyEvent(self, Events._53_USER_CREDENTIAL_DELETED, null, 2, "", keyModel.moduleAddress);
					if (frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("ff")) {
						finish();
					} else {
						if (selfShowing) {
							if (!frameModel.data.toString().equalsIgnoreCase("ffff")) {
								msgResID = R.string.card_deletion_done;
								// A slot part of "ff" means all slots were cleared, and that
								// message wins over the type-specific ones.
								if (frameModel.data.toString().substring(2).equalsIgnoreCase("ff")) {
									msgResID = R.string.deleted_all_user;
								} else if (self.credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT) {
									msgResID = R.string.finger_deletion_done;
								} else if (self.credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON) {
									msgResID = R.string.ibutton_deletion_done;
								} else if (self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
									msgResID = R.string.script_11_22;
								}
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (alarmDialog != null) {
											alarmDialog.dismiss();
										}
										alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, msgResID, okEvent);
									}
								});
							}
						}
						// Slot from the characters after the first two; for data "0105" the slot
						// text is "05", while "01ff" gives 0xFF and takes the all-slots branch.
						HexInt slotN = new HexInt(frameModel.data.stringVal.substring(2));
						// slot 0xFF stands for all slots
						if (slotN.intVal == 0xFF) {
							// Every stored row in the current list is removed before the reload,
							// so the reload holds only rows added meanwhile.
							DatabaseHelper helper = new DatabaseHelper(self);
							for (Credential c : credentialsList) {
								if (c != null) {
									helper.deleteCredential(c);
								}
							}
							sendB1();
							credentialsList = helper.getAllCredentialsWithCredentialType(self.keyModel.key_id, self.credentialType.value.intVal);
							helper.close();
						} else {
							DatabaseHelper helper = new DatabaseHelper(self);
							// Removes only the row for that slot; with no stored row nothing is
							// deleted locally, but the list is still refreshed and reloaded.
							Credential c = getCredentialForSlot(slotN.intVal);
							if (c != null) {
								helper.deleteCredential(c);
							}
							sendB1();
							credentialsList = helper.getAllCredentialsWithCredentialType(self.keyModel.key_id, self.credentialType.value.intVal);
							helper.close();
						}
						// For Bluetooth keys the server is also told, with this phone's address
						// and the connected module; the callback ignores both outcomes.
						if (self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
							ServerCallback callback = new ServerCallback() {
								
								@Override
								public void handleServerRequestFail(int failCode) {
								}
								
								@Override
								public void handleServerRequestCompleted(JsonObject jsonObj) {
								}
							};
							ServerUtils.updateUsePushFromMaster(callback, sm.getBDAddress(), connectedModuleAddr);
						}
					}
					break;
				// A PIN was stored; the field shows the masked placeholder, which
				// focusChangedListener later recognizes to fetch the code back.
				case _31_USER_ADDED:
					hideProgress(self);
					if (currentEditText != null) {
						currentEditText.setText("* * * * * *");
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (alarmDialog != null) {
								alarmDialog.dismiss();
							}
							alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.pincode_added_done, okEvent);
						}
					});
					sendB1();
					break;
				case _30_ALARM_REPORT:
					// Only a duplicate-data alarm on the PIN screen shows a dialog; every other
					// alarm is ignored here.
					if (credentialType == NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE) {
						AlarmEnums alarmType = AlarmEnums.getAlarmType(frameModel.data.stringVal);
						if (alarmType == AlarmEnums._71_DUPLICATE_DATA_ERROR) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (alarmDialog != null) {
										alarmDialog.dismiss();
									}
									alarmDialog = DialogManager.showOKDialog(self, R.string.script_alert_72, R.string._71_DUPLICATE_DATA_ERROR, okEvent);
								}
							});
						}
					}
					break;
				case _32_USER_DELETED:
					hideProgress(self);
					if (currentEditText != null) {
						currentEditText.setText("");
					}
					// Data "ff" means all PIN slots were deleted; any other data is the single
					// slot, as hex text.
					if (frameModel.data.stringVal.equalsIgnoreCase("ff")) {
						DatabaseHelper helper = new DatabaseHelper(self);
						for (Credential c : credentialsList) {
							if (c != null) {
								ILog.d("Deleting " + c.user_name);
								helper.deleteCredential(c);
							}
						}
						credentialsList = helper.getAllCredentialsWithCredentialType(self.keyModel.key_id, self.credentialType.value.intVal);
						ILog.d("Credentials count after delete " + credentialsList.size());
						helper.close();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (alarmDialog != null) {
									alarmDialog.dismiss();
								}
								alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.deleted_all_user, okEvent);
							}
						});
					} else {
						DatabaseHelper helper = new DatabaseHelper(self);
						HexInt slot = new HexInt(frameModel.data.stringVal);
						Credential c = getCredentialForSlot(slot.intVal);
						if (c != null) {
							helper.deleteCredential(c);
						}
						// The list is reloaded in both branches, and the shared sendB1 after it
						// refreshes the slot list.
						credentialsList = helper.getAllCredentialsWithCredentialType(self.keyModel.key_id, self.credentialType.value.intVal);
						helper.close();
					}
					sendB1();
					break;
				case _15_GET_1_USER_CODE:
					hideProgress(self);
					// The first two hex digits are the slot and the rest is the code as hex text.
					// The code goes into that slot's row, wherever the focus has moved since.
					userCode = frameModel.data.stringVal.substring(2);
					userCode = CommonUtils.hexStrToString(userCode);
					// getChildAt counts only rows on screen, so the index is slot - 1 - first
					// visible position; slot 7 with first visible 3 gives child 3. A row off
					// screen returns null and the code is dropped.
					View row = cendentialListView.getChildAt(new HexInt(frameModel.data.stringVal.substring(0, 2)).intVal - 1 - cendentialListView.getFirstVisiblePosition());
					if (row != null) {
						((EditText) row.findViewById(R.id.editTextPwd)).setText(userCode);
					}
					break;
				case _B1_SUB_CREDENTIAL_LIST:
					hideProgress(self);
					// getCount reads this field, so the new parse sets the row count even when the
					// existing adapter is only notified.
					occupiedSlots = OccupiedSlots.initWithData(frameModel.data.stringVal, settingsModel.lockOperationMode);
					if (mAdapter == null) {
						mAdapter = self.new CredentialsListAdapter(self, occupiedSlots.slots);
						cendentialListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					// For Bluetooth keys regCount becomes the number of "1" entries; slots
					// "1","0","1" give 2.
					if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
						int count = 0;
						for (int i = 0; i < self.occupiedSlots.slots.size(); i++) {
							String str = occupiedSlots.slots.get(i);
							if (str.equalsIgnoreCase("1")) {
								count++;
							}
						}
						regCount = count;
					}
					break;
				case _BC_SUB_MODULE_DELETE_PUSH:
					// The text from index 6 onward is kept as the phone address, then the delete
					// for the slot picked in getView is sent; selectedSlot must already be set.
					self.phoneBDAddr = frameModel.data.stringVal.substring(6);
					String data = String.format("%s%s", credentialType.value.stringVal, self.selectedSlot.hexVal);
					notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 0, data, keyModel.moduleAddress);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The parent handles the back press first; the _B4 request for a picked slot matches the
		// one in onDestroy.
		if (selectedSlot != null) {
			String data = String.format("%s%sFF", credentialType.value.stringVal, self.selectedSlot.hexVal);
			notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, data, keyModel.moduleAddress);
		}
	}
	
	/**
	 * Step one of a Bluetooth delete; the _BC reply then triggers the _51 request. Needs
	 * selectedSlot non-null.
	 */
	protected void sendBC() {
		notifyEvent(self, Events._BC_SUB_MODULE_DELETE_PUSH, null, 0, self.selectedSlot.hexVal, keyModel.moduleAddress);
	}
	
	/**
	 * Linear scan returning the first row whose 1-based slot matches, or null when none does.
	 */
	protected Credential getCredentialForSlot(int slot) {
		for (Credential credential : credentialsList) {
			if (credential.slot_number == slot) {
				return credential;
			}
		}
		return null;
	}
	
	/**
	 * Hops to the UI thread and creates the Handler there, so the delayed request also runs on it;
	 * it waits 200 ms, then shows progress and asks for the slot list.
	 */
	protected void sendB1() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						showProgress(self);
						notifyEvent(self, Events._B1_SUB_CREDENTIAL_LIST, null, 0, self.credentialType.value.stringVal, keyModel.moduleAddress);
					}
				}, 200);
			}
		});
	}
	
	int msgResID;

	/**
	 * Shared OK action of the result dialogs; it hides progress both on this screen and on the
	 * app's current activity.
	 */
	View.OnClickListener okEvent = new View.OnClickListener() {
		public void onClick(View v) {
			alarmDialog.dismiss();
			hideProgress(CredentialsActivity.this);
			hideProgress(app.getCurrentActivity());
		}
	};
	
	private boolean firstFalse;

	@Override
	public void onClick(View v) {
		// Left is back; right asks to delete every slot of this type, with a type-specific
		// message, while Bluetooth keys only get a guide dialog and return.
		switch (v.getId()) {
		case R.id.credentialButtonLeft:
			onBackPressed();
			break;
		case R.id.credentialButtonRight:
			int msg = R.string.delete_all_cards;
			switch (self.credentialType) {
			case _00_CREDENTIAL_TYPE_PINCODE:
				msg = R.string.delete_all_pin;
				break;
			case _02_CREDENTIAL_FINGERPRINT:
				msg = R.string.delete_all_fp;
				break;
			case _04_CREDENTIAL_IBUTTON:
				msg = R.string.delete_all_ibutton;
				break;
			case _10_CREDENTIAL_RF_BLE:
				DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bluetooth_delete_all_guide);
				return;
			default:
				break;
			}
			// On confirm, PIN screens send _13 with "FF"; other types send _51 with the type and
			// "FF", so type text 02 gives 02FF.
			View.OnClickListener okListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProgress(self);
					deleteAllDialog.dismiss();
					if (self.credentialType == NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE) {
						notifyEvent(self, Events._13_DELETE_USER_CODE, null, 0, "FF", keyModel.moduleAddress);
					} else {
						String data = String.format("%sFF", credentialType.value.stringVal);
						notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 0, data, keyModel.moduleAddress);
					}
				}
			};
			View.OnClickListener cancelList = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteAllDialog.dismiss();
				}
			};
			deleteAllDialog = DialogManager.getOKCancelDialog(self, R.string.script_alert_71, msg, R.string.script_12_30, okListener, R.string.script_12_31, cancelList);
			deleteAllDialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * One row per slot: list position p is slot p + 1, the label shows p + 1, and requests use
	 * HexInt(p + 1).
	 */
	public class CredentialsListAdapter extends ArrayAdapter<String> {
		
		private LayoutInflater mInflater;
		/**
		 * Position of the focused field, -1 when none.
		 */
		private int selectedPosition = -1;

		public CredentialsListAdapter(Context context, ArrayList<String> list) {
			super(context, 0, list);
		}
		
		class ViewHolder {
			BLENTextView userNumber;
			EditText userName;
			ImageView imgRegDel;
			EditText pwdEditText;
		}
		
		/**
		 * For PIN fields, currentEditText stays set only while focused; on focus, a masked field
		 * requests the stored code for slot position + 1, which the _15 case fills in.
		 */
		private View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int position = (int) v.getTag();
				currentEditText = (EditText) v;
				currentEditText.setTag(position);
				if (hasFocus) {
					selectedPosition = position;
				} else {
					selectedPosition = -1;
					currentEditText.requestLayout();
					currentEditText = null;
				}
				if (currentEditText != null) {
					String currTxt = currentEditText.getText().toString();
					if (currTxt.contains("* * * * *")) {
						showProgress(self);
						HexInt requetSlot = new HexInt(position + 1);
						notifyEvent(self, Events._15_GET_1_USER_CODE, null, 1, requetSlot.hexVal, keyModel.moduleAddress);
					}
				}
			}
		};
		
		/**
		 * Unlike the PIN listener, this one keeps currentEditText after the name field loses
		 * focus.
		 */
		private View.OnFocusChangeListener userNameFocusChangedListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int position = (int) v.getTag();
				currentEditText = (EditText) v;
				currentEditText.setTag(position);
				if (hasFocus) {
					selectedPosition = position;
				} else {
					selectedPosition = -1;
					currentEditText.requestLayout();
				}
			}
		};
		
		/**
		 * On the editor action a non-blank name adds a row for slot position + 1 or renames the
		 * stored one; blank input restores the stored name or clears the field. Returning false
		 * lets the default action run.
		 */
		private TextView.OnEditorActionListener userNameEditorActionListener = new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				int position = (int) v.getTag();
				// Copies the text into currentEditText, the field that last changed focus.
				currentEditText.setText(v.getText().toString());
				DatabaseHelper helper = new DatabaseHelper(CredentialsActivity.this);
				Credential c = getCredentialForSlot(position + 1);
				if (v.getText().toString().trim().length()>0) {
					if (c == null) {
						Credential regModel = new Credential();
						regModel.key_id = keyModel.key_id;
						regModel.credential_type = credentialType.value.intVal;
						regModel.extra_int1 = 0;
						regModel.extra_int2 = 0;
						regModel.extra_string1 = "";
						regModel.extra_string2 = "";
						regModel.slot_number = position + 1;
						regModel.user_name = v.getText().toString();
						helper.addCredential(regModel);
					} else {
						c.user_name = v.getText().toString();
						helper.updateCredential(c);
					}
				} else {
					if (c != null) {
						if (c.user_name.length()>0) {
							v.setText(c.user_name);
						} else {
							v.setText("");
						}
					} else {
						v.setText("");
					}
				}
				helper.close();
				return false;
			}
		};
		
		private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Row 0 becomes slot 1 as HexInt hex text before the PIN is checked and sent.
				int position = (int) v.getTag();
				currentEditText = (EditText) v;
				HexInt requetSlot = new HexInt(position + 1);
				handleDoneClicked(currentEditText.getText().toString(), requetSlot.hexVal);
				return false;
			}
		};

		/**
		 * With minPwd 4, "" deletes the slot with _13, "12" shows the minimum-length message, and
		 * "1234" is hex-encoded and sent as _12 with data slot + "01" + hex. If minPwd is 0, blank
		 * text skips the delete branch and is sent as an add.
		 */
		protected void handleDoneClicked(String pwdText, String slot) {
			if (pwdText.length()<minPwd) {
				if (pwdText.trim().length() == 0) {
					notifyEvent(self, Events._13_DELETE_USER_CODE, null, 0, slot, keyModel.moduleAddress);
				} else {
					String msg = String.format(getString(R.string.script_12_31_1), settingsModel.minPincodeCount.intVal);
					DialogManager.showOKDialog(self, R.string.script_alert_71, msg);
				}
			} else {
				String data = CommonUtils.hexStringFromNormalString(pwdText.trim());
				data = String.format("%s01%s", slot, data);
				notifyEvent(self, Events._12_ADD_1_USER_CODE, null, 0, data, keyModel.moduleAddress);
			}
			
		};

		@Override
		public int getCount() {
			return occupiedSlots.slots.size();
		}

		/**
		 * Views are recycled through ViewHolder, so tags, listeners, texts and enabled states are
		 * set again on every call for the new position.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ILog.e("Position " + position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = self.getLayoutInflater().inflate(R.layout.credentials_item, parent, false);
				holder.userNumber = (BLENTextView) convertView.findViewById(R.id.userNumber);
				holder.userName = (EditText) convertView.findViewById(R.id.userName);
				holder.imgRegDel = (ImageView) convertView.findViewById(R.id.imgRegDel);
				holder.pwdEditText = (EditText) convertView.findViewById(R.id.editTextPwd);
				convertView.setTag(holder);
			} else {
				ILog.e("convertView.getTag() : " + convertView.getTag());
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.userName.setTag(position);
			holder.userName.setOnFocusChangeListener(userNameFocusChangedListener);
			holder.userName.setOnEditorActionListener(userNameEditorActionListener);
				holder.userNumber.setText(self.getString(R.string.script_16_51) + " " + (position + 1));
				ILog.e("set name for " + position + " : " + self.getString(R.string.script_16_51) + " " + (position + 1));
			
			// Limits PIN entry to the settings' maximum length on each bind.
			final int maxLength = settingsModel.maxPincodeCount.intVal;
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(maxLength);
			holder.pwdEditText.setFilters(fArray);
			
			{
				// A stored name is shown only for an occupied slot; a stored row for an empty slot
				// is deleted from the database and from credentialsList while the row is drawn.
				Credential c = getCredentialForSlot(position + 1);
				if (c != null) {
					if (occupiedSlots.slots.get(position).contentEquals("1")) {
						holder.userName.setText(c.user_name);
						ILog.e("set name for " + position + " : " + c.user_name);
					} else {
						holder.userName.setText("");
						DatabaseHelper helper = new DatabaseHelper(CredentialsActivity.this);
						helper.deleteCredential(c);
						helper.close();
						credentialsList.remove(c);
					}
				} else {
					holder.userName.setText("");
				}
			}
			
			// PIN rows hide the icon; occupied slots show the mask and allow naming, empty ones
			// are cleared and cannot be named.
			if (self.credentialType == NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE) {
				holder.imgRegDel.setVisibility(View.GONE);
				holder.pwdEditText.setTag(position);
				holder.pwdEditText.setOnFocusChangeListener(focusChangedListener);
				holder.pwdEditText.setOnEditorActionListener(editorActionListener);
				if (occupiedSlots.slots.get(position).equalsIgnoreCase("1")) {
					holder.pwdEditText.setText("* * * * * *");
					holder.userName.setEnabled(true);
				} else {
					holder.userName.setText("");
					holder.pwdEditText.setText("");
					holder.userName.setEnabled(false);
				}
			} else {
				// Other types hide the PIN field and use the icon: bin for occupied slots,
				// register for empty ones.
				holder.pwdEditText.setVisibility(View.GONE);
				holder.imgRegDel.setTag(position);
				holder.userName.setEnabled(true);
				if (occupiedSlots.slots.get(position).equalsIgnoreCase("1")) {
					holder.imgRegDel.setBackgroundResource(R.drawable._30_bin_btn);
					holder.imgRegDel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgress(self);
							int position = (int) v.getTag();
							// In normal lock operation mode single deletes are refused with a
							// message; otherwise the slot is stored, and Bluetooth keys go through
							// _BC first while other types send _51 with type and slot.
							if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
								hideProgress(self);
								DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.individual_delete_not_supported);
							} else {
								selectedSlot = new HexInt(position + 1);
								if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
									sendBC();
								} else {
									String data = String.format("%s%s", credentialType.value.stringVal, self.selectedSlot.hexVal);
									notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 0, data, keyModel.moduleAddress);
								}
							}
						}
					});
				} else {
					holder.imgRegDel.setBackgroundResource(R.drawable._30_r_btn);
					holder.userName.setEnabled(false);
					holder.imgRegDel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// An empty slot asks the module for registration mode with data type,
							// slot and "00"; Bluetooth keys ask for confirmation first.
							int position = (int) v.getTag();
							selectedSlot = new HexInt(position + 1);
							if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
								View.OnClickListener okListener = new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										showProgress(self);
										bleRegDialog.dismiss();
										String data = String.format("%s%s00", credentialType.value.stringVal, self.selectedSlot.hexVal);
										notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, data, keyModel.moduleAddress);
									}
								};
								bleRegDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.confirm_enter_registration, R.string.script_12_30, okListener, R.string.script_12_31, null);
								bleRegDialog.show();
							} else {
								showProgress(self);
								String data = String.format("%s%s00", credentialType.value.stringVal, self.selectedSlot.hexVal);
								notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, data, keyModel.moduleAddress);
							}
						}
					});
				}
			}
			return convertView;
		}
	}
}
