/*
 * Robolectric tests run the key list and the action screen against a DoorLock built on the test's
 * Bluetooth adapter. The test registers the phone's id in the lock, makes it advertise so the app
 * connects, and reads back the frames the lock received and its lockState. setUp stores key K1
 * with the same index and counter keys it registers in the lock, so authentication succeeds unless
 * a test changes one side. Each test builds the list, taps the key and connects. It then checks
 * dialogs in the foreground or notifications in the background, answers them with dialogButton,
 * and makes the lock send events, alarms or plain frames. The key, text and address helpers here
 * are reused by KeyScreensTest.
 */
package com.pellalia.blen.activities.main;

import static com.pellalia.blen.TestSystem.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.TestSystem;
import com.pellalia.blen.activities.main.details.ActionActivity;
import com.pellalia.blen.activities.main.details.KeyDetailsActivity;
import com.pellalia.blen.database.Credential;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.le.BluetoothLeService;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.nprotocol.EncryptionUtil;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.NProtocolEnums;
import com.pellalia.nprotocol.Sources;
import com.pellalia.stubs.lock.DoorLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A registered key opens its lock: the key list, the action screen and what the lock starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenDoorTest {

	/**
	 * LOCK is the key's module_bdaddr and the lock's id; MAC is the lock's Bluetooth address.
	 */
	public static final String LOCK = "A1B2C3D4E5F6";
	public static final String MAC = "AA:BB:CC:DD:EE:01";
	/**
	 * The same counter keys go into each stored key and into the lock's registration in setUp.
	 */
	static final String COUNTER_KEYS = "0102030405AB";

	BluetoothAdapter adapter;
	DoorLock lock;
	String phoneId;
	ActivityController<MainKeyListActivity> listController;
	MainKeyListActivity list;

	@Before
	public void setUp() {
		// The adapter is kept so the lock can be built on it and the scanner checked later.
		adapter = TestSystem.bluetooth(true);
		TestSystem.bindable(BluetoothLeService.class);
		new DatabaseHelper(TestSystem.app()).addKey(key("K1", "Front door", LOCK, MAC, null));
		lock = new DoorLock(adapter, LOCK, MAC);
		// The phone id is taken from the same SMManager the app reads, and is registered at index
		// 1, matching key_index in key().
		phoneId = SMManager.getInstance().getBDAddress();
		lock.register(phoneId, 1, COUNTER_KEYS);
	}

	/**
	 * A null image leaves the key without a photo, and the list then shows the default profile
	 * drawable.
	 */
	public static KeyModel key(String id, String name, String lockAddress, String mac, byte[] image) {
		KeyModel key = new KeyModel();
		key.key_id = id;
		key.key_index = 1;
		key.counter_keys = COUNTER_KEYS;
		key.module_bdaddr = lockAddress;
		key.moduleAddress = mac;
		key.lock_name = name;
		key.key_img = image;
		return key;
	}

	void showList() {
		listController = Robolectric.buildActivity(MainKeyListActivity.class).setup();
		list = listController.get();
		TestSystem.idle(500);
	}

	/** Taps the key; the list stays in front, as it is until the next screen comes up. */
	void tapKey() {
		// Only the started intent is checked: ActionActivity is never built, so the list stays
		// resumed.
		shadowOf((ListView) list.findViewById(R.id.key_list)).performItemClick(0);
		assertEquals(ActionActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the key and brings up the action screen it opens, the list going behind it. */
	ActionActivity openActionScreen() {
		shadowOf((ListView) list.findViewById(R.id.key_list)).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActionActivity action = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
		// Pausing and stopping the list puts it behind the action screen, as a real launch would.
		listController.pause().stop();
		TestSystem.idle(500);
		return action;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A second of looper time after the click lets whatever the button started reach the lock or
	 * the screen.
	 */
	static void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		TestSystem.idle(1000);
	}

	/**
	 * Scans every frame the lock received and keeps the last one with the given event. null means
	 * no such frame went out, which several tests assert.
	 */
	FrameModel lastReceived(Events event) {
		FrameModel last = null;
		for (FrameModel frame : lock.received) {
			if (frame.event == event) {
				last = frame;
			}
		}
		return last;
	}

	/** The time the app told the lock: yyMMddHHmm, then the day of that week, Sunday being 1. */
	public static void assertTimeSent(String data) throws Exception {
		Calendar sent = Calendar.getInstance();
		sent.setTime(new SimpleDateFormat("yyMMddHHmm").parse(data.substring(0, 10)));
		// Day of week is formatted as two uppercase hex digits; Saturday, 7, must appear as "07".
		// A date that fails to parse throws, failing the test.
		assertEquals(String.format("%02X", sent.get(Calendar.DAY_OF_WEEK)), data.substring(10));
	}

	void connectOnList() {
		// Three seconds of looper time let the app scan, connect and authenticate before the link
		// is checked.
		lock.advertise();
		TestSystem.idle(3000);
		assertTrue(lock.isConnected());
	}

	@Test
	public void keyListShowsEachKeyAndOpensItsDetails() {
		// A second key with its own address and a 16-pixel PNG image makes two rows.
		new DatabaseHelper(TestSystem.app()).addKey(key("K2", "Garage", "0000000000B2", "AA:BB:CC:DD:EE:02", TestSystem.png(16)));
		showList();

		ListView keys = (ListView) list.findViewById(R.id.key_list);
		assertEquals(2, keys.getAdapter().getCount());
		// Row order is not assumed; each row is checked by its name.
		for (int i = 0; i < 2; i++) {
			View item = keys.getAdapter().getView(i, null, keys);
			String name = ((TextView) item.findViewById(R.id.list_item_name)).getText().toString();
			ImageView image = (ImageView) item.findViewById(R.id.list_item_profile);
			if (name.equals("Garage")) {
				assertTrue(image.getDrawable() instanceof BitmapDrawable);
				assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
				item.findViewById(R.id.list_item_details).performClick();
				Intent details = shadowOf(list).getNextStartedActivity();
				assertEquals(KeyDetailsActivity.class.getName(), details.getComponent().getClassName());
				assertEquals("K2", ((KeyModel) details.getParcelableExtra("EXTRA_KEYMODEL")).key_id);
			} else {
				assertEquals("Front door", name);
				assertEquals(R.drawable._07_profile_default, shadowOf(image.getDrawable()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void actionScreenConnectsThenLocksAndUnlocksTheDoor() throws Exception {
		showList();
		ActionActivity action = openActionScreen();
		TestSystem.assertReceiversNotExported();
		// Before the lock advertises, the screen shows script_13_34 and hides actionSetting.
		assertEquals(action.getString(R.string.script_13_34), text(action, R.id.textViewDesc));
		assertEquals(View.GONE, action.findViewById(R.id.actionSetting).getVisibility());
		TestSystem.idle(4000);
		TestSystem.screenshot(action, "target/action-offline.png");

		lock.advertise();
		TestSystem.idle(5000);
		assertTrue(lock.isConnected());
		assertEquals(action.getString(R.string.script_13_32), text(action, R.id.textViewDesc));
		// After connecting, the description switches to script_13_32 and the registration count
		// shows "1".
		assertEquals("1", text(action, R.id.textRegCount));
		TestSystem.screenshot(action, "target/action-connected.png");

		// Each tap on layout_action is expected to flip lockState, first to "00" and then back to
		// "FF", with the description swapping between script_13_33 and script_13_32.
		action.findViewById(R.id.layout_action).performClick();
		TestSystem.idle(3000);
		assertEquals("00", lock.lockState);
		assertEquals(action.getString(R.string.script_13_33), text(action, R.id.textViewDesc));

		action.findViewById(R.id.layout_action).performClick();
		TestSystem.idle(3000);
		assertEquals("FF", lock.lockState);
		assertEquals(action.getString(R.string.script_13_32), text(action, R.id.textViewDesc));

		// What the lock reports by itself changes the shown state.
		lock.alarm("1901");
		TestSystem.idle(2000);
		assertEquals(action.getString(R.string.script_13_33), text(action, R.id.textViewDesc));
		lock.alarm("1B01");
		TestSystem.idle(2000);
		assertEquals(action.getString(R.string.script_13_32), text(action, R.id.textViewDesc));

		// Dropping the link returns the screen to script_13_34.
		lock.disconnect();
		TestSystem.idle(1000);
		assertEquals(action.getString(R.string.script_13_34), text(action, R.id.textViewDesc));
	}

	@Test
	public void wrongCounterKeysFailAuthentication() {
		// Re-registering with other counter keys leaves the lock and the stored key holding
		// different values.
		lock.register(phoneId, 1, "FFEEDDCCBBAA");
		showList();
		tapKey();
		connectOnList();
		assertEquals(list.getString(R.string.Authentication_fail), dialogText());
		// After the failure, no lock-operation frame may reach the lock.
		assertNull(lastReceived(Events._10_LOCK_OPERATION));

		// In the background the failure is a notification.
		dialogButton(R.id.alert_ok);
		// With the list stopped, a reconnect must post notification 11 carrying the same failure
		// text.
		listController.pause().stop();
		lock.disconnect();
		TestSystem.idle(1000);
		lock.advertise();
		TestSystem.idle(3000);
		Notification failed = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
		assertEquals(list.getString(R.string.Authentication_fail), shadowOf(failed).getContentText());
	}

	@Test
	public void aLockThatNoLongerKnowsThePhoneIsRefusedAndDropsTheLink() {
		// Emptying the lock's phone list removes the phone's registration.
		lock.phones.clear();
		showList();
		ActionActivity action = openActionScreen();
		lock.advertise();
		TestSystem.idle(5000);
		// The lock must receive an authentication sub-event with a NACK source, then drop the
		// link, and the action screen must fall back to script_13_34.
		assertEquals(Sources._A2_SOURCE_SMARTPHONE_NACK, lastReceived(Events._72_SUB_AUTHENTICATION_EVENT).source);
		assertFalse(lock.isConnected());
		assertEquals(action.getString(R.string.script_13_34), text(action, R.id.textViewDesc));
	}

	@Test
	public void whatTheLinkCanNotCarryYetIsDropped() {
		showList();
		// A frame that needs the counter data before any came is not read.
		String[] verified = { "00", "01" };
		// Two encrypted verify-master-pincode acks, with data "00" and then "01", reach the list
		// as data broadcasts for MAC. After them, masterVarified must be set.
		for (int i = 0; i < verified.length; i++) {
			FrameModel frame = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._B3_SUB_VERIFY_MASTER_PINCODE, Sources._B1_SOURCE_MODULE_ACK, i, verified[i]);
			list.sendBroadcast(new Intent("com.pellalia.bluetoothkey.ACTION_DATA_AVAILABLE").putExtra("addr", MAC)
					.putExtra("com.pellalia.bluetoothkey.EXTRA_DATA", EncryptionUtil.encryptNotificationString(frame.toString(), null)));
			TestSystem.idle(500);
		}
		assertTrue(BLENActivity.masterVarified);

		// A new key list asked for a command before it has found the lock's characteristic.
		tapKey();
		connectOnList();
		dialogButton(R.id.alert_cancel);
		// The old list is destroyed and a new one shown, and that new list is asked to send
		// GET_LOCK_STATUS; the lock must receive no such frame.
		listController.pause().stop().destroy();
		showList();
		list.notifyEvent(list, Events._11_GET_LOCK_STATUS, null, 1, "", MAC);
		TestSystem.idle(1000);
		assertNull(lastReceived(Events._11_GET_LOCK_STATUS));
	}

	@Test
	public void keyListAsksWhetherToOpenWhenTheLockConnects() {
		showList();
		tapKey();
		connectOnList();
		// The open prompt is prefixed by the key's name in brackets.
		assertEquals("[Front door] " + list.getString(R.string.will_you_like_to_open), dialogText());
		dialogButton(R.id.alert_cancel);
		// Cancelling sends no lock operation, so lockState stays "FF".
		assertNull(lastReceived(Events._10_LOCK_OPERATION));
		assertEquals("FF", lock.lockState);

		lock.disconnect();
		TestSystem.idle(1000);
		lock.advertise();
		TestSystem.idle(3000);
		// After a reconnect the prompt comes back, and answering yes opens the lock to "00".
		dialogButton(R.id.alert_yes);
		assertEquals("00", lock.lockState);
	}

	@Test
	public void inTheBackgroundTheOpenPromptAndANotificationAsk() {
		showList();
		tapKey();
		// The list is put in the background before the lock connects.
		listController.pause().stop();
		connectOnList();

		// A background connect starts OpenActivity and posts notification 10 with the same
		// question.
		Intent prompt = shadowOf(list).getNextStartedActivity();
		assertEquals(OpenActivity.class.getName(), prompt.getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification open = shadowOf(notifications).getNotification(10);
		assertEquals(list.getString(R.string.will_you_like_to_open), shadowOf(open).getContentText());

		ActivityController<OpenActivity> openController = Robolectric.buildActivity(OpenActivity.class, prompt).setup();
		// OpenActivity's receivers are checked here; the open button must open the lock and finish
		// the screen.
		TestSystem.assertReceiversNotExported();
		openController.get().findViewById(R.id.openButton).performClick();
		TestSystem.idle(1000);
		assertEquals("00", lock.lockState);
		assertTrue(openController.get().isFinishing());
		openController.pause().stop().destroy();
		// Once OpenActivity is destroyed, no receiver for FINISHED_OPERATION may stay registered.
		for (ShadowApplication.Wrapper receiver : shadowOf(TestSystem.app()).getRegisteredReceivers()) {
			assertFalse(receiver.intentFilter.hasAction("FINISHED_OPERATION"));
		}

		// The notification opens the door too.
		lock.lockState = "FF";
		// lockState was reset to "FF" just before, so "00" afterwards proves the notification's
		// target, OpenNoti, opened the lock again.
		Intent fromNotification = shadowOf(open.contentIntent).getSavedIntent();
		assertEquals(OpenNoti.class.getName(), fromNotification.getComponent().getClassName());
		Robolectric.buildActivity(OpenNoti.class, fromNotification).setup().pause().stop().destroy();
		TestSystem.idle(1000);
		assertEquals("00", lock.lockState);

		// An alarm in the background is a notification with sound and vibration.
		lock.alarm("A701");
		TestSystem.idle(2000);
		// In the background, an alarm posts notification 12 and vibrates for 500 ms.
		assertEquals(list.getString(R.string._A701_ALARM_LOW_BATTERY), shadowOf(shadowOf(notifications).getNotification(12)).getContentText());
		assertEquals(500, shadowOf((Vibrator) list.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void eventsTheLockStartsAreShownAndAnswered() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(TestSystem.app());
		// K1 gets two credentials in slot 1, one PIN and one BLE, for the credential-deleted event
		// below.
		for (int type : new int[] { NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE.value.intVal, NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.intVal }) {
			Credential credential = new Credential();
			credential.key_id = "K1";
			credential.credential_type = type;
			credential.slot_number = 1;
			helper.addCredential(credential);
		}
		showList();
		tapKey();
		connectOnList();
		// Cancelling the open prompt leaves only event dialogs for the checks that follow.
		dialogButton(R.id.alert_cancel);

		lock.send(Events._C1_HOLD_UI_SUB_EVENT, Sources._B0_SOURCE_MODULE_EVENT, "");
		TestSystem.idle(1000);
		assertEquals(list.getString(R.string.disconnect_alert), dialogText());
		dialogButton(R.id.alert_yes);
		// The hold-UI event asks whether to disconnect; yes is expected to send the lock a reply
		// with data "00".
		assertEquals("00", lastReceived(Events._C1_HOLD_UI_SUB_EVENT).data.stringVal);

		lock.send(Events._34_GET_TIME, Sources._B0_SOURCE_MODULE_EVENT, "");
		TestSystem.idle(1000);
		// The time reply is 12 characters: ten of date and time, then two of weekday.
		assertEquals(12, lastReceived(Events._34_GET_TIME).data.stringVal.length());
		assertTimeSent(lastReceived(Events._34_GET_TIME).data.stringVal);

		lock.send(Events._C2_ENTERING_REG_MODE_SUB_EVENT, Sources._B0_SOURCE_MODULE_EVENT, "");
		TestSystem.idle(3000);
		assertEquals(list.getString(R.string.enter_registration), dialogText());
		dialogButton(R.id.alert_ok);

		// Event data "FFFF" shows all_credential_deleted and removes every non-BLE credential,
		// keeping the BLE one.
		lock.send(Events._53_USER_CREDENTIAL_DELETED, Sources._B0_SOURCE_MODULE_EVENT, "FFFF");
		TestSystem.idle(1000);
		assertEquals(list.getString(R.string.all_credential_deleted), dialogText());
		assertEquals(1, helper.getAllCredentialsWithCredentialType("K1", NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.intVal).size());
		assertEquals(0, helper.getAllCredentialsExceptBLE("K1").size());
		dialogButton(R.id.alert_ok);

		lock.alarm("A701");
		TestSystem.idle(2000);
		// In the foreground, the same alarm shows as a dialog rather than a notification.
		assertEquals(list.getString(R.string._A701_ALARM_LOW_BATTERY), dialogText());
		dialogButton(R.id.alert_ok);

		// The plain frame "05" with LOCK shows master_on_configuration under the key's name and
		// drops the link.
		lock.sendPlain("05", LOCK);
		TestSystem.idle(1000);
		assertEquals("[Front door] " + list.getString(R.string.master_on_configuration), dialogText());
		assertFalse(lock.isConnected());
	}

	@Test
	public void otherPhonesRegisteringAndLongConnectionsDropTheLinkThenReconnect() {
		showList();
		tapKey();
		connectOnList();
		dialogButton(R.id.alert_cancel);

		// The plain frame "02" drops the link and shows other_on_registration_alert. After six
		// more seconds the app is expected to connect again.
		lock.sendPlain("02", LOCK);
		TestSystem.idle(2000);
		assertFalse(lock.isConnected());
		assertEquals(list.getString(R.string.other_on_registration_alert), dialogText());
		dialogButton(R.id.alert_ok);
		TestSystem.idle(6000);
		connectOnList();
		dialogButton(R.id.alert_cancel);

		// A long-connection event also drops the link, and reconnecting brings back the open
		// prompt.
		lock.send(Events._C3_LONG_CONNECTION_SUB_EVENT, Sources._B0_SOURCE_MODULE_EVENT, "");
		TestSystem.idle(2000);
		assertFalse(lock.isConnected());
		assertEquals(list.getString(R.string.long_connection_alert), dialogText());
		dialogButton(R.id.alert_ok);
		connectOnList();
		assertEquals("[Front door] " + list.getString(R.string.will_you_like_to_open), dialogText());
	}

	@Test
	public void keyDeletedByTheMasterIsRemovedOnlyWhenConfirmed() {
		showList();
		tapKey();
		connectOnList();
		dialogButton(R.id.alert_cancel);
		// The plain frame "04" carries LOCK followed by the phone id and shows key_deleted_alert.
		lock.sendPlain("04", LOCK + phoneId);
		TestSystem.idle(1000);
		assertEquals("[Front door] " + list.getString(R.string.key_deleted_alert), dialogText());
		dialogButton(R.id.alert_cancel);
		// Cancelling keeps the key; only alert_yes below deletes it from the database and from the
		// list.
		assertEquals(1, new DatabaseHelper(TestSystem.app()).getKeysCount());

		tapKey();
		connectOnList();
		dialogButton(R.id.alert_cancel);
		lock.sendPlain("04", LOCK + phoneId);
		TestSystem.idle(1000);
		dialogButton(R.id.alert_yes);
		assertEquals(0, new DatabaseHelper(TestSystem.app()).getKeysCount());
		assertEquals(0, ((ListView) list.findViewById(R.id.key_list)).getAdapter().getCount());
	}

	@Test
	public void bluetoothOffClosesTheScreensAndOnScansAgain() {
		showList();
		ActionActivity action = openActionScreen();
		lock.advertise();
		TestSystem.idle(3000);

		// Stopping the scan empties the scanner's callbacks; a STATE_ON broadcast must start
		// scanning again.
		list.scanLeDevice(false);
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		TestSystem.idle(500);
		assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

		// A STATE_OFF broadcast must finish both the action screen and the list.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		TestSystem.idle(500);
		assertTrue(action.isFinishing());
		assertTrue(list.isFinishing());
	}
}
