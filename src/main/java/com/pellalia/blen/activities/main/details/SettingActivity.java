/*
 * Shows and edits the settings of one lock module, exchanging frames with it through notifyEvent.
 * The settings frame handed over by the launching screen is parsed into settingsModel.
 * initSettingUI then builds the normal or advanced layout, the auto-lock, volume and language
 * controls, and the credential counts. Every reply frame arrives as a local
 * "onCharacteristicWriteRequest" broadcast handled by mWriteRequestReceiver, which refreshes
 * fields, shows result dialogs and asks for fresh settings. The fields requetSlot, credentialType
 * and cardRegClicked carry state from a user action to the reply that follows it, so a reply is
 * only read correctly if the matching action set them first.
 */
package com.pellalia.blen.activities.main.details;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.blen.utils.server.ServerCallback;
import com.pellalia.blen.utils.server.ServerUtils;
import com.pellalia.blen.views.BLENTextView;
import com.pellalia.blen.views.CButton;
import com.pellalia.nprotocol.AlarmEnums;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.HexInt;
import com.pellalia.nprotocol.NProtocolEnums;
import com.pellalia.nprotocol.NProtocolEnums.CredentialsType;
import com.pellalia.nprotocol.SettingsModel;
import com.pellalia.nprotocol.SettingsModel.LANGUAGES;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as the click listener for the fixed buttons and rows, so all of them go through the
 * single switch in onClick. The PIN fields, language buttons and volume bar use separate listener
 * objects.
 */
public class SettingActivity extends BLENActivity implements View.OnClickListener {
	/**
	 * Points to the activity so that anonymous listeners and callbacks can pass it where their own
	 * `this` would be the inner object.
	 */
	private SettingActivity self;
	private KeyModel keyModel;
	
	private FrameModel frameModel;
	/**
	 * Replaced as a whole on every settings reply. Between replies, autoCloseMode, currentLanguage
	 * and minPincodeCount are also changed in place after clicks and configuration reports.
	 */
	protected SettingsModel settingsModel;
	private BLENTextView keySettingTitle;
	private Button buttonLeft, buttonRight, autoLocking;
	
	private LinearLayout layoutNormal;
	private EditText textUserPincodeNormal, textVisitorPincodeNormal, textOneTimePincodeNormal;
	private RelativeLayout cardKeyNormal, fingerprintNormal, bluetoothKeyNormal;
	private BLENTextView textBluetoothCountNormal, fingerprintCountNormal, cardKeyCountNormal, cardKeyLabel;
	private CButton cardKeyRegDel;
	
	private LinearLayout layoutAdvance;
	private RelativeLayout userPincodeAdvance, cardKeyAdvance, fingerprintAdvance, bluetoothKeyAdvance;
	private BLENTextView usercodeCountAdv, cardKeyLabelAdvance, textBluetoothCountAdvance, fingerprintCountAdvance, cardKeyCountAdvance;
	private EditText textOneTimePincodeAdvance;
	
	private LinearLayout layoutExtra;
	private BLENTextView textLangSelec;
	private CButton buttonKorean, buttonChinese, buttonEnglish, buttonSpanish, buttonPortuguese, buttonTaiwanese;
	private SeekBar seekBarVolume;
	private RelativeLayout autoLockingLayout;
	
	/**
	 * True from onResume until onStop; credential added and deleted reports show a dialog only
	 * while it is true.
	 */
	private boolean selfShowing;
	
	/**
	 * Holds the last code read from slot 01. It is put back into the user field when a new entry
	 * is rejected as too short.
	 */
	protected String userCode;
	/**
	 * Slot of the PIN field that last gained focus or pressed Done: 1, 2 or 240 (F0). The receiver
	 * matches code replies and advanced-mode alarms against it. It is set to null before opening
	 * CredentialsActivity.
	 */
	private HexInt requetSlot;
	private NProtocolEnums.CredentialsType credentialType;
	private LinearLayout langLayout;
	/**
	 * Set when a registration-mode request is sent and cleared by a credential-added report or by
	 * the 20-second timeout. Until then further presses of the card button send no new request.
	 */
	private boolean cardRegClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_settings);
		
		self = this;
		// Every frame sent from this screen is addressed to this key model's moduleAddress.
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

		doneFirst = false;
		
		keySettingTitle = (BLENTextView) findViewById(R.id.keySettingTitle);
		
		buttonLeft = (Button) findViewById(R.id.settingsButtonLeft);
		buttonLeft.setOnClickListener(this);
		buttonRight = (Button) findViewById(R.id.settingsButtonRight);
		buttonRight.setOnClickListener(this);
		
		layoutNormal = (LinearLayout) findViewById(R.id.layoutNormal);
			textUserPincodeNormal = (EditText) findViewById(R.id.textUserPincode);
			textUserPincodeNormal.setOnFocusChangeListener(focusChangedListener);
			textUserPincodeNormal.setOnEditorActionListener(editorActionListener);
			// A PIN field sends a read request to the lock when it gains focus, so each field
			// starts without focus and only a user tap triggers that request.
			textUserPincodeNormal.clearFocus();
			textVisitorPincodeNormal = (EditText) findViewById(R.id.textVisitorPincode);
			textVisitorPincodeNormal.setOnFocusChangeListener(focusChangedListener);
			textVisitorPincodeNormal.setOnEditorActionListener(editorActionListener);
			textVisitorPincodeNormal.clearFocus();
			textOneTimePincodeNormal = (EditText) findViewById(R.id.textOneTimePincode);
			textOneTimePincodeNormal.setOnFocusChangeListener(focusChangedListener);
			textOneTimePincodeNormal.setOnEditorActionListener(editorActionListener);
			textOneTimePincodeNormal.clearFocus();
			bluetoothKeyNormal = (RelativeLayout) findViewById(R.id.bluetoothKey);
			bluetoothKeyNormal.setOnClickListener(this);
			textBluetoothCountNormal = (BLENTextView) findViewById(R.id.textBluetoothCount);
			fingerprintNormal = (RelativeLayout) findViewById(R.id.fingerprint);
			fingerprintNormal.setOnClickListener(this);
			fingerprintCountNormal = (BLENTextView) findViewById(R.id.fingerprintCount);
			cardKeyNormal = (RelativeLayout) findViewById(R.id.cardKey);
			cardKeyLabel = (BLENTextView) findViewById(R.id.cardKeyLabel);
			cardKeyCountNormal = (BLENTextView) findViewById(R.id.cardKeyCount);
			// One button handles both registering and deleting cards; initSettingUI sets its image
			// and tag from the current count.
			cardKeyRegDel = (CButton) findViewById(R.id.cardKeyRegDel);
			cardKeyRegDel.setOnClickListener(this);
			
		layoutAdvance = (LinearLayout) findViewById(R.id.layoutAdvance);
			userPincodeAdvance = (RelativeLayout) findViewById(R.id.userPincodeAdv);
			userPincodeAdvance.setOnClickListener(this);
			usercodeCountAdv = (BLENTextView) findViewById(R.id.usercodeCountAdv);
			textOneTimePincodeAdvance = (EditText) findViewById(R.id.textOneTimePincodeAdv);
			textOneTimePincodeAdvance.setOnFocusChangeListener(focusChangedListener);
			textOneTimePincodeAdvance.setOnEditorActionListener(editorActionListener);
			textOneTimePincodeAdvance.clearFocus();
			bluetoothKeyAdvance = (RelativeLayout) findViewById(R.id.bluetoothKeyAdv);
			bluetoothKeyAdvance.setOnClickListener(this);
			textBluetoothCountAdvance = (BLENTextView) findViewById(R.id.textBluetoothCountAdv);
			
			fingerprintAdvance = (RelativeLayout) findViewById(R.id.fingerprintAdv);
			fingerprintAdvance.setOnClickListener(this);
			fingerprintCountAdvance = (BLENTextView) findViewById(R.id.fingerprintCountAdv);
			cardKeyAdvance = (RelativeLayout) findViewById(R.id.cardKeyAdv);
			cardKeyAdvance.setOnClickListener(this);
			cardKeyLabelAdvance = (BLENTextView) findViewById(R.id.cardKeyLabelAdv);
			cardKeyCountAdvance = (BLENTextView) findViewById(R.id.cardKeyCountAdv);
			
		layoutExtra = (LinearLayout) findViewById(R.id.layoutExtra);
			textLangSelec = (BLENTextView) findViewById(R.id.langSelect);
			langLayout = (LinearLayout) findViewById(R.id.langLayout);
			buttonKorean = (CButton) findViewById(R.id.langKorean);
			buttonChinese = (CButton) findViewById(R.id.langChinese);
			buttonEnglish = (CButton) findViewById(R.id.langEnglish);
			buttonSpanish = (CButton) findViewById(R.id.langSpanish);
			buttonPortuguese = (CButton) findViewById(R.id.langPortuguese);
			buttonTaiwanese = (CButton) findViewById(R.id.langTaiwanese);
			
			// All six language buttons share langClick, which tells them apart by view id.
			buttonKorean.setOnClickListener(langClick);
			buttonChinese.setOnClickListener(langClick);
			buttonEnglish.setOnClickListener(langClick);
			buttonSpanish.setOnClickListener(langClick);
			buttonPortuguese.setOnClickListener(langClick);
			buttonTaiwanese.setOnClickListener(langClick);
			
			seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
			seekBarVolume.setOnSeekBarChangeListener(seekProgressed);
			
			autoLocking = (Button) findViewById(R.id.autoLockingButton);
			autoLocking.setOnClickListener(this);
			autoLockingLayout = (RelativeLayout) findViewById(R.id.autoLockingLayout);
		
		// Every reply to a frame sent from here comes back through this broadcast action with a
		// FrameModel extra.
		IntentFilter filter = new IntentFilter();
        filter.addAction("onCharacteristicWriteRequest");
        registerLocalReceiver(mWriteRequestReceiver, filter);
        
        // Keeps the keyboard hidden when the screen opens, even though it contains editable PIN
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The launching screen passes a settings frame it has already received, so the views are
        // filled at once, before onResume asks the lock for a fresh copy.
        frameModel = getIntent().getParcelableExtra("EXTRA_FRAMEMODEL");
		
		// Lets the volume bar listener send changes from now on.
		gotB2 = true;
		hideProgress(self);
		
		settingsModel = SettingsModel.initSettingsFromStringData(frameModel.data.stringVal);
		ILog.d(settingsModel.toString());
		initSettingUI();
	}
	
	/**
	 * Writes every settings-driven view from settingsModel and reads nothing back. It runs from
	 * onCreate and again for each settings reply.
	 */
	private void initSettingUI() {
		// Normal mode edits slots 01, 02 and F0 inline. Advanced mode shows a count row for user
		// codes and only the one-time code field.
		if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
			layoutAdvance.setVisibility(View.GONE);
			layoutNormal.setVisibility(View.VISIBLE);
		} else {
			layoutAdvance.setVisibility(View.VISIBLE);
			layoutNormal.setVisibility(View.GONE);
		}
		
		// The auto-lock row is shown only when the lock supports auto close. The button is enabled
		// only in soft mode, and its image shows whether auto close is on or off.
		if (settingsModel.autoCloseSupport == SettingsModel.AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_NO) {
			autoLockingLayout.setVisibility(View.GONE);
		} else {
			autoLockingLayout.setVisibility(View.VISIBLE);
			
			if(settingsModel.autoCloseSoftMode== SettingsModel.AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_YES){
				autoLocking.setEnabled(true);
			}else{
				autoLocking.setEnabled(false);
			}
			
			if (settingsModel.autoCloseMode == SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_ON) {
				autoLocking.setBackgroundResource(R.drawable._26_automatic_lock);
			} else {
				autoLocking.setBackgroundResource(R.drawable._27_automatic_lock_gray);
			}
		}
		
		// A single length filter caps all four PIN fields at maxPincodeCount characters; with a
		// maximum of 8, typing stops at the eighth character.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(settingsModel.maxPincodeCount.intVal);
		textUserPincodeNormal.setFilters(filterArray);
		textVisitorPincodeNormal.setFilters(filterArray);
		textOneTimePincodeAdvance.setFilters(filterArray);
		textOneTimePincodeNormal.setFilters(filterArray);
		
		// Each volume level maps to slider position 0, 1 or 2. The _SOFT variants leave the slider
		// enabled and the plain ones disable it; for example, VOLUME_LEVEL_LOW_SOFT gives position
		// 1, enabled.
		switch (settingsModel.volumeLevel) {
		case VOLUME_LEVEL_SILENT:
			seekBarVolume.setProgress(0);
			seekBarVolume.setEnabled(false);
			break;
		case VOLUME_LEVEL_LOW:
			seekBarVolume.setProgress(1);
			seekBarVolume.setEnabled(false);
			break;
		case VOLUME_LEVEL_HIGH:
			seekBarVolume.setProgress(2);
			seekBarVolume.setEnabled(false);
			break;
		case VOLUME_LEVEL_SILENT_SOFT:
			seekBarVolume.setProgress(0);
			seekBarVolume.setEnabled(true);
			break;
		case VOLUME_LEVEL_LOW_SOFT:
			seekBarVolume.setProgress(1);
			seekBarVolume.setEnabled(true);
			break;
		case VOLUME_LEVEL_HIGH_SOFT:
			seekBarVolume.setProgress(2);
			seekBarVolume.setEnabled(true);
			break;
		default:
			break;
		}
		
		// With no voice, the label text is changed and no language button is marked.
		if (settingsModel.currentLanguage == LANGUAGES.NO_VOICE) {
			textLangSelec.setText(R.string.no_voice);
		} else {
			selectLanguageToValue();
		}
		
		// counts is indexed by the credential type's int value. The Bluetooth labels show regCount
		// instead of an entry from counts.
		int userCodeCount = settingsModel.counts.get(CredentialsType._00_CREDENTIAL_TYPE_PINCODE.value.intVal);
		usercodeCountAdv.setText("" + userCodeCount);
		textBluetoothCountNormal.setText("" + regCount);
		textBluetoothCountAdvance.setText("" + regCount);
		
		// Fingerprint rows are hidden in both layouts when the lock has no fingerprint support;
		// otherwise both show the same count.
		if (!settingsModel.credentialSupportType.finger) {
			fingerprintNormal.setVisibility(View.GONE);
			fingerprintAdvance.setVisibility(View.GONE);
		} else {
			int finCount = settingsModel.counts.get(CredentialsType._02_CREDENTIAL_FINGERPRINT.value.intVal);
			fingerprintCountNormal.setText("" + finCount);
			fingerprintCountAdvance.setText("" + finCount);
		}
		
		// iButton takes precedence over card when both are supported, and then the label switches
		// to the iButton text. When neither is supported, both rows are hidden and the count stays
		// 0.
		int count = 0;
		if (settingsModel.credentialSupportType.iButton) {
			cardKeyLabel.setText(R.string.script_16_43);
			cardKeyLabelAdvance.setText(R.string.script_16_43);
			count = settingsModel.counts.get(CredentialsType._04_CREDENTIAL_IBUTTON.value.intVal);
		} else if (settingsModel.credentialSupportType.card) {
			count = settingsModel.counts.get(CredentialsType._01_CREDENTIAL_CARD.value.intVal);
		} else {
			cardKeyNormal.setVisibility(View.GONE);
			cardKeyAdvance.setVisibility(View.GONE);
		}
		
		cardKeyCountNormal.setText("" + count);
		cardKeyCountAdvance.setText("" + count);
		
		// With registered cards, the button shows the delete image and tag 1; otherwise it shows
		// the register image and tag 2. clickedCard2RegDel decides again from counts rather than
		// from the tag.
		if (count > 0) {
			cardKeyRegDel.setNormalImg(R.drawable._30_bin_btn);
			cardKeyRegDel.setPressedImg(R.drawable._30_bin_btn_down);
			cardKeyRegDel.resetImage();
			cardKeyRegDel.setTag(1);
		} else {
			cardKeyRegDel.setNormalImg(R.drawable._30_r_btn);
			cardKeyRegDel.setPressedImg(R.drawable._30_r_btn_down);
			cardKeyRegDel.resetImage();
			cardKeyRegDel.setTag(2);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sm.setSettingMode(true);
		// Enables the result dialogs for credential reports, including after returning from
		// CredentialsActivity.
		selfShowing = true;
		
		showProgress(this);
		// After 300 ms the progress indicator is hidden and fresh settings are requested, so
		// counts changed on another screen are shown again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgress(SettingActivity.this);
				notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, 1, "", keyModel.moduleAddress);
			}
		}, 300);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Reports that arrive while the screen is stopped still update the state, but they no
		// longer open dialogs.
		selfShowing = false;
		notifyStop(self);
	}
	
	@Override
	protected void onDestroy() {
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		super.onDestroy();
	}
	
	/**
	 * Dispatches each reply frame by its event. A broadcast without a frame closes the screen.
	 */
	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");
        	
        	if (frameModel == null) {
        		finish();
        	} else {
		        switch (frameModel.event) {
				// Follows the same steps as onCreate: parse the frame data and rebuild the views.
				case _B2_SUB_GET_SETTINGS:
					gotB2 = true;
					hideProgress(self);
					settingsModel = SettingsModel.initSettingsFromStringData(frameModel.data.stringVal);
					ILog.d(settingsModel.toString());
					initSettingUI();
					break;
					
				// The first two hex characters of the data are skipped and the rest is converted
				// by CommonUtils.hexStrToString. requetSlot picks the target field: 1 is user, 2
				// is visitor and 240 is one-time. A reply with no matching slot is dropped.
				case _15_GET_1_USER_CODE:
					if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						
						if (requetSlot != null && requetSlot.intVal == 1) {
							// Kept in userCode so that a rejected edit can restore it.
							userCode = frameModel.data.stringVal.substring(2); //GET Slot#01
							userCode = CommonUtils.hexStrToString(userCode);
							textUserPincodeNormal.setText(userCode);
						} else if (requetSlot != null && requetSlot.intVal == 2) {
							String visitorCode = frameModel.data.stringVal.substring(2); //GET Slot#02
							visitorCode = CommonUtils.hexStrToString(visitorCode);
							textVisitorPincodeNormal.setText(visitorCode);
						} else if (requetSlot != null && requetSlot.intVal == 240) {
							String oneTimeCode = frameModel.data.stringVal.substring(2); //GET Slot#F0
							oneTimeCode = CommonUtils.hexStrToString(oneTimeCode);
							textOneTimePincodeNormal.setText(oneTimeCode);
						}
						
					} else {
						// Advanced mode has only the one-time field, so only slot 240 is handled.
						if (requetSlot != null && requetSlot.intVal == 240) {
							String oneTimeCode = frameModel.data.stringVal.substring(2); //GET Slot#F0
							oneTimeCode = CommonUtils.hexStrToString(oneTimeCode);
							textOneTimePincodeAdvance.setText(oneTimeCode);
						}
					}
					break;
					
				// A duplicate-data alarm always produces a dialog in normal mode. In advanced mode
				// it does so only while the one-time slot is the active request, and other alarm
				// types are ignored.
				case _30_ALARM_REPORT:
					AlarmEnums alarmType = AlarmEnums.getAlarmType(frameModel.data);
					if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						switch (alarmType) {
						case _71_DUPLICATE_DATA_ERROR:
							DialogManager.showOKDialog(self, R.string.script_alert_72, R.string._71_DUPLICATE_DATA_ERROR);
							break;
						default:
							break;
						}
						
					} else {
						if (requetSlot != null && requetSlot.intVal == 240) {
							switch (alarmType) {
							case _71_DUPLICATE_DATA_ERROR:
								DialogManager.showOKDialog(self, R.string.script_alert_72, R.string._71_DUPLICATE_DATA_ERROR);
								break;
							default:
								break;
							}
						}
					}
					
					break;
					
				// Closes any earlier popup so that only the newest result is visible.
				case _31_USER_ADDED:
					if (alarmPopup != null && alarmPopup.isShowing()) {
						alarmPopup.dismiss();
					}
					
					// The slot is the first two hex characters of the data. Slots 1 and 2 confirm
					// only in normal mode, while slot 240 confirms in both modes.
					HexInt slotNumber = new HexInt(frameModel.data.toString().substring(0, 2));
					if (slotNumber.intVal == 1) {
						if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.pincode_added_done);
						}
					} else if (slotNumber.intVal == 2) {
						if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
							// This dialog is hosted by the application's current activity, which
							// may be a different screen from this one.
							alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.visitor_pincode_registration_done);
						}
					} else if (slotNumber.intVal == 240) {
						if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						}
						
						alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.one_time_pincode_registration_done);
					}
					// Like the deletion and configuration cases, passes the report event back to
					// notifyEvent with the value 2 after it has been handled.
					notifyEvent(self, Events._31_USER_ADDED, null, 2, "", keyModel.moduleAddress);
					break;
					
				// The data is compared case-insensitively with the slot texts "f0", "02" and "ff".
				// Advanced mode gives no message for "ff" and a generic message for everything
				// except "f0". Normal mode has a separate message for each.
				case _32_USER_DELETED:
					if (alarmPopup != null && alarmPopup.isShowing()) {
						alarmPopup.dismiss();
					}
					notifyEvent(self, Events._32_USER_DELETED, null, 2, "", keyModel.moduleAddress);
					
					if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE) {
						if (frameModel.data.stringVal.equalsIgnoreCase("f0")) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.one_time_pincode_deletion_done);
						} else if (frameModel.data.stringVal.equalsIgnoreCase("ff")) {
							// no message when all users are deleted in advance mode
						} else {
							alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.pincode_deletion_done);
						}
					} else {
						if (frameModel.data.stringVal.equalsIgnoreCase("f0")) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.one_time_pincode_deletion_done);
						} else if (frameModel.data.stringVal.equalsIgnoreCase("02")) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.visitor_pincode_deletion_done);
						} else if (frameModel.data.stringVal.equalsIgnoreCase("ff")) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.deleted_all_user);
						} else {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.pincode_deletion_done);
						}
					}
					break;
					
				// The first byte "05" marks the language parameter, the same prefix langClick
				// sends. The rest is read as a hex index for LANGUAGES.getEnum. For data "0503",
				// the string the Chinese button sends, index 3 is looked up.
				case _33_CONFIGURATION_REPORT:
					if (alarmPopup != null && alarmPopup.isShowing()) {
						alarmPopup.dismiss();
					}
					notifyEvent(self, Events._33_CONFIGURATION_REPORT, null, 2, "", keyModel.moduleAddress);
					
					int voiceGuideSetIndex = 0;
					if (frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("05")) {
						voiceGuideSetIndex = new HexInt(frameModel.data.stringVal.substring(2)).intVal;
						LANGUAGES lang = LANGUAGES.getEnum(voiceGuideSetIndex);
						// The new minimum is used by the user-code check in editorActionListener:
						// 6 for Chinese, 4 for any other language.
						if (lang.intVal == LANGUAGES.CHINESE.intVal) {
							settingsModel.minPincodeCount = new HexInt(6);
						} else {
							settingsModel.minPincodeCount = new HexInt(4);
						}
						alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.language_set_done);
						hideProgress(self);
						
						// "en" is also the value sent for a language that none of the cases match.
						// resetLanguage clears every button first, so only the reported language
						// ends up selected.
						String language = "en";
						resetLanguage();
						settingsModel.currentLanguage = lang;
						switch (lang) {
						case CHINESE:
							language = "zh";
							buttonChinese.setSelected(true);
							break;
							
						case ENGLISH:
							language = "en";
							buttonEnglish.setSelected(true);
							break;
							
						case PORTUGUESE:
							language = "pt";
							buttonPortuguese.setSelected(true);
							break;
							
						case SPANISH:
							language = "es";
							buttonSpanish.setSelected(true);
							break;
							
						case KOREAN:
							language = "ko";
							buttonKorean.setSelected(true);
							break;
							
						case TAIWANESE:
							language = "tw";
							buttonTaiwanese.setSelected(true);
							break;
							
						default:
							break;
						}
						
						// Reports the new language to the server together with the module address
						// and the phone's Bluetooth address. A failure shows a timeout dialog;
						// success is only logged.
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						NameValuePair mode = new BasicNameValuePair("mode", ServerUtils.BLEN_UPDATE_LANG + "");
						NameValuePair moduleAddr = new BasicNameValuePair("blenModuleAddr", "" + keyModel.module_bdaddr);
						NameValuePair phoneAddr = new BasicNameValuePair("blenPhoneAddr", "" + SMManager.getInstance().getBDAddress());
						NameValuePair blenLang = new BasicNameValuePair("blenLang", "" + language);
						params.add(mode);
						params.add(phoneAddr);
						params.add(moduleAddr);
						params.add(blenLang);
						
						ServerUtils.requestServer(params, new ServerCallback() {
							@Override
							public void handleServerRequestFail(int failCode) {
								DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.server_time_out);
							}
							
							@Override
							public void handleServerRequestCompleted(JsonObject jsonObj) {
								ILog.d("Send BLEN_ADD_USER successfully");
							}
						});
					} else if (frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("02")) {
						
					}
					break;
					
				case _52_USER_CREDENTIAL_ADDED:
					if (alarmPopup != null && alarmPopup.isShowing()) {
						alarmPopup.dismiss();
					}
					
					// Any credential-added report clears the pending registration state for the
					// card button and its timeout. For card or iButton in normal mode the settings
					// are requested again so the count and the button image are updated.
					cardRegClicked = false;
					cardRegDelhandler.removeCallbacks(cardRegDelRunnable);
					// The credential type is read from the first two hex characters of the data.
					credentialType = CredentialsType.getCredentialsType(frameModel.data.toString().substring(0, 2));
					
					if ((credentialType == CredentialsType._01_CREDENTIAL_CARD || credentialType == CredentialsType._04_CREDENTIAL_IBUTTON) && settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, 1, "", keyModel.moduleAddress);
					}
					
					// The card message is the default and is replaced for fingerprint, iButton and
					// Bluetooth credentials.
					if (selfShowing) {
						int msgID = R.string.card_registration_done;
						
						if (self.credentialType == CredentialsType._02_CREDENTIAL_FINGERPRINT) {
							msgID = R.string.finger_registration_done;
						} else if (self.credentialType == CredentialsType._04_CREDENTIAL_IBUTTON) {
							msgID = R.string.ibutton_registration_done;
						} else if (self.credentialType == CredentialsType._10_CREDENTIAL_RF_BLE) {
							msgID = R.string.script_9_14;
						}
						
						alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, msgID);
					}
					break;
					
				case _53_USER_CREDENTIAL_DELETED:
					if (alarmPopup != null && alarmPopup.isShowing()) {
						alarmPopup.dismiss();
					}
					
					// Deleting a card or iButton in normal mode asks for fresh settings, so the
					// count and the register/delete image are updated.
					credentialType = CredentialsType.getCredentialsType(frameModel.data.toString().substring(0, 2));
					if ((credentialType == CredentialsType._01_CREDENTIAL_CARD || credentialType == CredentialsType._04_CREDENTIAL_IBUTTON) && settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, 1, "", keyModel.moduleAddress);
					}
					
					// No message when the data is "ffff". A second byte of "ff" means all were
					// deleted: "01ff" shows deleted_all_user, and "0201" shows the fingerprint
					// message.
					if (selfShowing && !frameModel.data.toString().equalsIgnoreCase("ffff")) {
						int msgResID = R.string.card_deletion_done;
						if (frameModel.data.toString().substring(2).equalsIgnoreCase("ff")) {
							msgResID = R.string.deleted_all_user;
						} else if (self.credentialType == CredentialsType._02_CREDENTIAL_FINGERPRINT) {
							msgResID = R.string.finger_deletion_done;
						} else if (self.credentialType == CredentialsType._04_CREDENTIAL_IBUTTON) {
							msgResID = R.string.ibutton_deletion_done;
						} else if (self.credentialType == CredentialsType._10_CREDENTIAL_RF_BLE) {
							msgResID = R.string.script_11_22;
						}
						alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, msgResID);
					}
					break;
					
				default:
					break;
				}
        	}
        }
    };
    
    /**
     * Posted with a 20-second delay when registration mode is requested and removed by a
     * credential-added report. If it runs, it hides the progress indicator and allows a new
     * request.
     */
    private Handler cardRegDelhandler = new Handler();
    private Runnable cardRegDelRunnable = new Runnable() {
		@Override
		public void run() {
			hideProgress(self);
			self.cardRegClicked = false;
			ILog.d("Card registration fail");
		}
	};
    
    /**
     * On gaining focus, a field records its slot, and it asks the lock for the stored code only
     * while the field still shows the mask "* * * * * *". The reply is handled in the receiver's
     * _15 case.
     */
    View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.textUserPincode:
					
					//For Normal Mode
					requetSlot = new HexInt(1);
					
					if (textUserPincodeNormal.getText().toString().equalsIgnoreCase("* * * * * *")) {
						notifyEvent(self, Events._15_GET_1_USER_CODE, null, 1, requetSlot.hexVal, keyModel.moduleAddress);
					}
					break;
					
				case R.id.textVisitorPincode:
					//For Normal Mode
					requetSlot = new HexInt(2);
					
					if (textVisitorPincodeNormal.getText().toString().equalsIgnoreCase("* * * * * *")) {
						notifyEvent(self, Events._15_GET_1_USER_CODE, null, 1, requetSlot.hexVal, keyModel.moduleAddress);
					}
					break;
					
				case R.id.textOneTimePincode:
					//For Normal Mode
					requetSlot = new HexInt("F0");
					
					if (textOneTimePincodeNormal.getText().toString().equalsIgnoreCase("* * * * * *")) {
						notifyEvent(self, Events._15_GET_1_USER_CODE, null, 1, requetSlot.hexVal, keyModel.moduleAddress);
					}
					break;
					
				case R.id.textOneTimePincodeAdv:
					//For Advanced Mode
					requetSlot = new HexInt("F0");
					
					if (textOneTimePincodeAdvance.getText().toString().equalsIgnoreCase("* * * * * *")) {
						notifyEvent(self, Events._15_GET_1_USER_CODE, null, 1, requetSlot.hexVal, keyModel.moduleAddress);
					}
					break;
					
				default:
					break;
				}
			}
		}
	};
	
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Validates and sends the code when the keyboard Done action is used. Returning false
			// lets the framework carry out its default action for Done as well.
			if (actionId == EditorInfo.IME_ACTION_DONE) { // done
				switch (v.getId()) {
				case R.id.textUserPincode:
					requetSlot = new HexInt("01");
					// The user slot is checked against settingsModel.minPincodeCount, which
					// configuration reports update. The other slots use the language-based minimum
					// in handleDoneClicked.
					if (textUserPincodeNormal.getText().toString().trim().length() < settingsModel.minPincodeCount.intVal) {
						String msg = String.format(getString(R.string.script_12_31_1), settingsModel.minPincodeCount.intVal);
						DialogManager.showOKDialog(self, R.string.script_alert_71, msg);
						textUserPincodeNormal.setText(userCode);
					} else {
						String data = CommonUtils.hexStringFromNormalString(textUserPincodeNormal.getText().toString().trim().trim());
						// The frame is the slot "01", then "01", then the code as hex, so every
						// user-code frame starts with "0101".
						data = String.format("%s01%s", "01", data); //Slot# 01 + 01 + hexVal of code
						notifyEvent(self, Events._12_ADD_1_USER_CODE, null, 0, data, keyModel.moduleAddress);
					}
					break;
					
				case R.id.textVisitorPincode: {
					requetSlot = new HexInt("02");
					handleDoneClicked(textVisitorPincodeNormal.getText().toString().trim(), "02");
				}
				break;
				
				case R.id.textOneTimePincode:
					requetSlot = new HexInt("F0");
					handleDoneClicked(textOneTimePincodeNormal.getText().toString().trim(), "F0");
					break;
				case R.id.textOneTimePincodeAdv:
					requetSlot = new HexInt("F0");
					handleDoneClicked(textOneTimePincodeAdvance.getText().toString().trim(), "F0");
					break;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Clears the pressed state of all six buttons, presses the tapped one and sends "05" followed
	 * by that language's index. The selected state is set only when the configuration report
	 * confirms the change, and that report also hides the progress indicator.
	 */
	View.OnClickListener langClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			buttonKorean.setPressed(false);
			buttonChinese.setPressed(false);
			buttonEnglish.setPressed(false);
			buttonSpanish.setPressed(false);
			buttonPortuguese.setPressed(false);
			buttonTaiwanese.setPressed(false);
			
			showProgress(self);
			switch (v.getId()) {
			case R.id.langKorean:
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 1, "0501", keyModel.moduleAddress);
				buttonKorean.setPressed(true);
				break;
			case R.id.langChinese:
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 1, "0503", keyModel.moduleAddress);
				buttonChinese.setPressed(true);
				break;
			case R.id.langEnglish:
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 1, "0502", keyModel.moduleAddress);
				buttonEnglish.setPressed(true);
				break;
			case R.id.langSpanish:
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 1, "0505", keyModel.moduleAddress);
				buttonSpanish.setPressed(true);
				break;
			case R.id.langPortuguese:
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 1, "0504", keyModel.moduleAddress);
				buttonPortuguese.setPressed(true);
				break;
			case R.id.langTaiwanese:
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 1, "0506", keyModel.moduleAddress);
				buttonTaiwanese.setPressed(true);
				break;
			default:
				break;
			}
		}
	};
	
	SeekBar.OnSeekBarChangeListener seekProgressed = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Positions 0 to 2 are sent as levels 1 to 3. For position 2 the data is "01" followed
			// by HexInt(3).hexVal.
			if (gotB2) {
				HexInt volume = new HexInt(progress + 1);
				String data = String.format("01%s", volume.hexVal);
				notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 0, data, keyModel.moduleAddress);
			}
		}
	};
	
	/**
	 * Clears the selected state of all six buttons, so one can be marked afterwards.
	 */
	private void resetLanguage() {
		buttonChinese.setSelected(false);
		buttonEnglish.setSelected(false);
		buttonKorean.setSelected(false);
		buttonSpanish.setSelected(false);
		buttonPortuguese.setSelected(false);
		buttonTaiwanese.setSelected(false);
	}
	
	/**
	 * Makes visible each language button the lock supports and selects the current language.
	 * Unsupported buttons keep the visibility set in the layout.
	 */
	private void selectLanguageToValue() {
		if (settingsModel.languagesSupported.korean) {
			buttonKorean.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == LANGUAGES.KOREAN) {
				buttonKorean.setSelected(true);
			}
		}
		
		if (settingsModel.languagesSupported.chinese) {
			buttonChinese.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == LANGUAGES.CHINESE) {
				buttonChinese.setSelected(true);
			}
		}
		
		if (settingsModel.languagesSupported.english) {
			buttonEnglish.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == LANGUAGES.ENGLISH) {
				buttonEnglish.setSelected(true);
			}
		}
		
		if (settingsModel.languagesSupported.spanish) {
			buttonSpanish.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == LANGUAGES.SPANISH) {
				buttonSpanish.setSelected(true);
			}
		}
		
		if (settingsModel.languagesSupported.portuguese) {
			buttonPortuguese.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == LANGUAGES.PORTUGUESE) {
				buttonPortuguese.setSelected(true);
			}
		}
		
		if (settingsModel.languagesSupported.taiwanese) {
			buttonTaiwanese.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == LANGUAGES.TAIWANESE) {
				buttonTaiwanese.setSelected(true);
			}
		}
	}
	
	/**
	 * The Bluetooth and fingerprint rows of both layouts share their handlers. The card button
	 * exists only in normal mode; the user-code and card rows of advanced mode open
	 * CredentialsActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settingsButtonLeft:
			finish();
			break;
			
		case R.id.bluetoothKey:
		case R.id.bluetoothKeyAdv:
			clickedBluetoothRegister();
			break;
			
		case R.id.fingerprint:
		case R.id.fingerprintAdv:
			clickedFinger2Register();
			break;
			
		case R.id.cardKeyRegDel:
			clickedCard2RegDel();
			break;
			
		case R.id.userPincodeAdv:
			clickedUserPinRegister();
			break;
			
		case R.id.cardKeyAdv:
			clickedCardRegister2Adv();
			break;
			
		// The local model and the image are switched before the frame is sent: "02FF" turns auto
		// close on and "0200" turns it off.
		case R.id.autoLockingButton:
			String data = "0200";
			if (settingsModel.autoCloseMode == SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_OFF) {
				data = "02FF";
				autoLocking.setBackgroundResource(R.drawable._26_automatic_lock);
				settingsModel.autoCloseMode = SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_ON;
			} else {
				autoLocking.setBackgroundResource(R.drawable._27_automatic_lock_gray);
				settingsModel.autoCloseMode = SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_OFF;
			}
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, 0, data, keyModel.moduleAddress);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Bluetooth keys are always managed on the separate credentials screen.
	 */
	private void clickedBluetoothRegister() {
		credentialType = CredentialsType._10_CREDENTIAL_RF_BLE;
		startCredentialAct();
	}
	
	/**
	 * deleteDialog is the delete confirmation. alarmPopup holds the latest result popup, so the
	 * next report can dismiss it.
	 */
	Dialog deleteDialog, alarmPopup;
	
	/**
	 * Shows the progress indicator and uses the card type, or iButton when the lock supports it.
	 * With registered credentials of that type it asks to delete all of them. Otherwise it puts
	 * the lock into registration mode once and starts the 20-second timeout.
	 */
	@SuppressWarnings("deprecation")
	private void clickedCard2RegDel() {
		showProgress(self);
		credentialType = CredentialsType._01_CREDENTIAL_CARD;
		
		int msgID = R.string.delete_all_cards;
		if (settingsModel.credentialSupportType.iButton) {
			msgID = R.string.delete_all_ibutton;
			credentialType = CredentialsType._04_CREDENTIAL_IBUTTON;
		}
		
		// card or button
		if (settingsModel.counts.get(credentialType.value.intVal) > 0) {
			View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
					// The delete frame is "01FF" for cards and "03FF" for iButtons.
					String data = "01FF"; //Card Reg / Delete Value: 01
					if (credentialType == CredentialsType._04_CREDENTIAL_IBUTTON) {
						data = "03FF"; //Card Reg / Delete Value: 03
					}
					notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 1, data, keyModel.moduleAddress);
				}
			};
			
			View.OnClickListener cancelList = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
					// Cancelling closes the dialog and hides the progress indicator shown at the
					// start of the click.
					hideProgress(self);
				}
			};
			
			deleteDialog = DialogManager.getOKCancelDialog(self, R.string.script_alert_71, msgID, R.string.script_12_30, okListener, R.string.script_12_31, cancelList);
			deleteDialog.show();
		} else {
			if (!cardRegClicked) {
				cardRegClicked = true;
				// Registration mode uses "01FF00" for cards and "03FF00" for iButtons, and the
				// flag blocks repeats until a report or the timeout arrives.
				String data = "01FF00"; //Card Reg / Delete Value: 01
				
				if (credentialType == CredentialsType._04_CREDENTIAL_IBUTTON) {
					data = "03FF00"; //Card Reg / Delete Value: 03
				}
				notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 1, data, keyModel.moduleAddress);
				
				// 1000 * 20 ms is 20 seconds.
				cardRegDelhandler.postDelayed(cardRegDelRunnable, 1000 * 20);
			}
		}
	}
	
	private void clickedUserPinRegister() {
		credentialType = CredentialsType._00_CREDENTIAL_TYPE_PINCODE;
		startCredentialAct(); // USERCODE
	}
	
	/**
	 * Chooses iButton over card when the lock supports it, the same order initSettingUI uses for
	 * the label.
	 */
	private void clickedCardRegister2Adv() {
		if (settingsModel.credentialSupportType.iButton) {
			credentialType = CredentialsType._04_CREDENTIAL_IBUTTON;
		} else {
			credentialType = CredentialsType._01_CREDENTIAL_CARD;
		}
		startCredentialAct();
	}
	
	private void clickedFinger2Register() {
		credentialType = CredentialsType._02_CREDENTIAL_FINGERPRINT;
		startCredentialAct();
	}
	
	/**
	 * Clears requetSlot so that code replies and alarms received while away are not matched to a
	 * field. Passes the key model, the settings and the credential type's string value.
	 */
	private void startCredentialAct() {
		requetSlot = null;
		Intent intentB1 = new Intent(self, CredentialsActivity.class);
		intentB1.putExtra("EXTRA_KEYMODEL", keyModel);
		intentB1.putExtra("EXTRA_SETTINGMODEL", settingsModel);
		intentB1.putExtra("EXTRA_CREDENTIALTYPE", credentialType.value.stringVal);
		startActivity(intentB1);
	}
	
	/**
	 * False until settings have been applied; the volume listener sends only when it is true.
	 */
	boolean gotB2 = false;
	private boolean doneFirst;
	
	/**
	 * @param pwdText - input string
	 * @param slot - hexVal:01 for User Pin-Code, 02 for Visitor Pin Code, F0 Type for 1-Day Pin Code 
	 */
	protected void handleDoneClicked(String pwdText, String slot) {
		int min = 4;
		if (settingsModel.currentLanguage == LANGUAGES.CHINESE) {
			min = 6;
		}
		
		if (pwdText.length() >= min) { // min
			String data = CommonUtils.hexStringFromNormalString(pwdText.trim());
			data = String.format("%s01%s", slot, data); //Slot# + 01 + Data Value
			notifyEvent(self, Events._12_ADD_1_USER_CODE, null, 0, data, keyModel.moduleAddress);
		} else if (pwdText.length() > 0) {
			String msg = String.format(getString(R.string.script_12_31_11), min);
			if (slot.equalsIgnoreCase("F0")) {
				msg = String.format(getString(R.string.script_12_31_12), min);
			}
			DialogManager.showOKDialog(self, R.string.script_alert_71, msg);
		} else {
			notifyEvent(self, Events._13_DELETE_USER_CODE, null, 0, slot, keyModel.moduleAddress);
		}
	}
}
