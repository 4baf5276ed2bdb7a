/*
 * Exercises the lock management screens under Robolectric. Each test presets a DoorLock, stores
 * the key, connects through the key list and ActionActivity, and then checks both the screens and
 * the lock's own fields. setUp registers this phone on the lock as index 1 and starts a
 * PushServer, which tearDown stops. connect must run before any screen helper because it fills
 * action. The helpers share one pattern: a click or editor action, then TestSystem.idle for a set
 * number of milliseconds, then a read of the latest dialog or the lock. openCredentials keeps the
 * last credential screen in shown so it can close that screen before opening the next.
 */
package com.pellalia.blen.activities.main.details;

import static com.pellalia.blen.TestSystem.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.TestSystem;
import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.activities.main.OpenDoorTest;
import com.pellalia.blen.database.Credential;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.le.BluetoothLeService;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.stubs.lock.DoorLock;
import com.pellalia.stubs.push.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A connected, master-verified key manages its lock: master code, settings, credentials and trace
 * records, each answered by the lock stand-in from its state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageLockTest {

	/**
	 * Shared between setUp and the tests. The tests preset lock fields such as userCodes,
	 * credentials and traces before calling connect.
	 */
	DoorLock lock;
	KeyModel key;
	ActivityController<MainKeyListActivity> listController;
	/**
	 * Set only by connect. openSettings and the trace test read it, so calling them without
	 * connect fails with a null reference.
	 */
	ActionActivity action;
	PushServer server;

	@Before
	public void setUp() throws Exception {
		lock = new DoorLock(TestSystem.bluetooth(true), OpenDoorTest.LOCK, OpenDoorTest.MAC);
		// This phone takes index 1, which the Bluetooth credential list later shows as a row it
		// refuses to delete.
		lock.register(SMManager.getInstance().getBDAddress(), 1, "0102030405AB");
		TestSystem.bindable(BluetoothLeService.class);
		key = OpenDoorTest.key("K1", "Front door", OpenDoorTest.LOCK, OpenDoorTest.MAC, null);
		// Started in every test, so tearDown stops it without a null check.
		server = new PushServer(80);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the action screen of the key, stored verified or not, with the lock connected. */
	void connect(boolean verified) {
		// A verified key gets the lock's real master code. An unverified key gets an empty code,
		// and the app is then expected to ask for the code.
		key.master_verified = verified;
		key.master_code = verified ? lock.masterCode : "";
		new DatabaseHelper(TestSystem.app()).addKey(key);
		listController = Robolectric.buildActivity(MainKeyListActivity.class).setup();
		MainKeyListActivity list = listController.get();
		// Clicking the first row gives the ActionActivity intent. The list is paused and stopped
		// as it would be behind the new screen, and only then does the lock advertise.
		shadowOf((ListView) list.findViewById(R.id.key_list)).performItemClick(0);
		action = Robolectric.buildActivity(ActionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		listController.pause().stop();
		lock.advertise();
		TestSystem.idle(5000);
		// BLENActivity.connected is a static flag, and five seconds of idle must be enough for it
		// to become true.
		assertTrue(BLENActivity.connected);
	}

	/**
	 * Checks the class of the started activity before building it, so a wrong navigation fails
	 * here with a class name mismatch.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Confirms the latest dialog and then idles half a second so the work triggered by the click
	 * can run.
	 */
	static void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		TestSystem.idle(500);
	}

	/**
	 * Types the text and sends the keyboard's done action, which is how these screens submit a
	 * code or a name. It then idles two seconds for the lock's answer.
	 */
	static void done(EditText field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestSystem.idle(2000);
	}

	/**
	 * Idles after the click before reading the SettingActivity intent, and idles another second
	 * after building the screen so its first exchange with the lock can finish.
	 */
	SettingActivity openSettings() {
		action.findViewById(R.id.actionSetting).performClick();
		TestSystem.idle(2000);
		SettingActivity settings = next(action, SettingActivity.class);
		TestSystem.idle(1000);
		return settings;
	}

	@Test
	public void masterCodeIsAskedUntilTheLockAcceptsItThenTheSettingsOpen() {
		// An unverified key hides the settings button. A click on it is still expected to show
		// script_12_25 and, after OK, start the master verification screen.
		connect(false);
		assertEquals(View.GONE, action.findViewById(R.id.actionSetting).getVisibility());
		action.findViewById(R.id.actionSetting).performClick();
		TestSystem.idle(2000);
		assertEquals(action.getString(R.string.script_12_25), dialogText());
		ok();

		ActivityController<MasterVerificationActivity> verify = Robolectric.buildActivity(MasterVerificationActivity.class, shadowOf(action).getNextStartedActivity()).setup();
		// The verification screen must register its receivers as not exported.
		TestSystem.assertReceiversNotExported();
		EditText code = (EditText) verify.get().findViewById(R.id.editTextMasterpin);
		// A wrong code is expected to show the same message, clear the field and keep the screen
		// open for another try.
		code.setText("999999");
		verify.get().findViewById(R.id.buttonRight).performClick();
		TestSystem.idle(2000);
		assertEquals(verify.get().getString(R.string.script_12_25), dialogText());
		assertEquals("", code.getText().toString());
		assertFalse(verify.get().isFinishing());
		ok();

		// With the lock's code the screen finishes, the key is stored as verified with that code,
		// and the action screen goes on to SettingActivity.
		code.setText(lock.masterCode);
		verify.get().findViewById(R.id.buttonRight).performClick();
		TestSystem.idle(2000);
		assertTrue(verify.get().isFinishing());
		KeyModel stored = new DatabaseHelper(TestSystem.app()).getKey(OpenDoorTest.LOCK);
		assertTrue(stored.master_verified);
		assertEquals(lock.masterCode, stored.master_code);
		assertEquals(SettingActivity.class.getName(), shadowOf(action).getNextStartedActivity().getComponent().getClassName());

		// After a tap on the action layout, the settings and trace buttons are expected to be
		// visible.
		action.findViewById(R.id.layout_action).performClick();
		TestSystem.idle(3000);
		assertEquals(View.VISIBLE, action.findViewById(R.id.actionSetting).getVisibility());
		assertEquals(View.VISIBLE, action.findViewById(R.id.actionTrace).getVisibility());
	}

	@Test
	public void settingsShowAndChangeTheLock() throws Exception {
		// Slot 1's code is preset so the user code field has a value to load when it takes focus.
		lock.userCodes.put(1, "1234");
		connect(true);
		SettingActivity settings = openSettings();
		TestSystem.screenshot(settings, "target/settings.png");
		// A lock not in advanced mode shows the normal layout. Korean and English are offered,
		// Spanish is not, English starts selected and the volume bar starts at 1.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutNormal).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.layoutAdvance).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.langKorean).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.langSpanish).getVisibility());
		assertTrue(settings.findViewById(R.id.langEnglish).isSelected());
		assertEquals(1, ((SeekBar) settings.findViewById(R.id.seekBarVolume)).getProgress());

		// Choosing Korean is expected to set the lock's language to 1 and to report the module
		// language as ko to the server, under this phone's address.
		settings.findViewById(R.id.langKorean).performClick();
		TestSystem.idle(2000);
		assertEquals(1, lock.language);
		assertEquals(settings.getString(R.string.language_set_done), dialogText());
		assertTrue(settings.findViewById(R.id.langKorean).isSelected());
		ok();
		TestSystem.waitFor(() -> server.phone(SMManager.getInstance().getBDAddress()).moduleLanguages.containsKey(OpenDoorTest.LOCK));
		assertEquals("ko", server.phone(SMManager.getInstance().getBDAddress()).moduleLanguages.get(OpenDoorTest.LOCK));

		SeekBar volume = (SeekBar) settings.findViewById(R.id.seekBarVolume);
		// One step right on the volume bar is expected to leave the lock's volume at 0x13.
		volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		TestSystem.idle(1000);
		assertEquals(0x13, lock.volume);
		settings.findViewById(R.id.autoLockingButton).performClick();
		TestSystem.idle(1000);
		assertTrue(lock.autoLock);

		// The user code is loaded from the lock when the field takes focus, not when the screen
		// opens.
		EditText user = (EditText) settings.findViewById(R.id.textUserPincode);
		user.requestFocus();
		TestSystem.idle(1000);
		assertEquals("1234", user.getText().toString());
		// A two-digit code is refused with the minimum length 4 filled into script_12_31_1, and
		// the lock keeps 1234.
		done(user, "12");
		assertEquals(settings.getString(R.string.script_12_31_1).replace("%d", "4"), dialogText());
		assertEquals("1234", lock.userCodes.get(1));
		ok();
		done(user, "5678");
		assertEquals("5678", lock.userCodes.get(1));
		assertEquals(settings.getString(R.string.pincode_added_done), dialogText());
		ok();
		// The visitor code lives in slot 2. A four-digit code and a six-digit code are both
		// accepted, and an empty entry deletes the code.
		done((EditText) settings.findViewById(R.id.textVisitorPincode), "2468");
		assertEquals("2468", lock.userCodes.get(2));
		ok();
		done((EditText) settings.findViewById(R.id.textVisitorPincode), "246813");
		assertEquals("246813", lock.userCodes.get(2));
		ok();
		done((EditText) settings.findViewById(R.id.textVisitorPincode), "");
		assertNull(lock.userCodes.get(2));
		assertEquals(settings.getString(R.string.visitor_pincode_deletion_done), dialogText());
		ok();

		// Normal mode: the card button registers a card, then, with cards stored, deletes them all.
		settings.findViewById(R.id.cardKeyRegDel).performClick();
		TestSystem.idle(1000);
		// The card is registered only after the lock enrols it following the click.
		lock.enrol();
		TestSystem.idle(2000);
		assertEquals(settings.getString(R.string.card_registration_done), dialogText());
		ok();
		// With one card the count reads 1, and the same button then deletes all type 1 credentials
		// after a yes.
		assertEquals("1", ((TextView) settings.findViewById(R.id.cardKeyCount)).getText().toString());
		settings.findViewById(R.id.cardKeyRegDel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes).performClick();
		TestSystem.idle(2000);
		assertTrue(lock.credentials.get(1).isEmpty());
		assertEquals(settings.getString(R.string.deleted_all_user), dialogText());
	}

	/**
	 * The last credential screen opened, kept so the next openCredentials can close it first. It
	 * is null until the first call.
	 */
	ActivityController<CredentialsActivity> shown;

	/** Opens a credential screen from the settings, closing the one shown before as back would. */
	CredentialsActivity openCredentials(SettingActivity settings, int row) {
		// The left button is clicked and the activity is taken down to destroy, as leaving by back
		// would, so only one credential screen is alive at a time.
		if (shown != null) {
			shown.get().findViewById(R.id.credentialButtonLeft).performClick();
			shown.pause().stop().destroy();
		}
		settings.findViewById(row).performClick();
		shown = Robolectric.buildActivity(CredentialsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
		TestSystem.idle(2000);
		return shown.get();
	}

	/**
	 * Asks the adapter for a fresh row view with nothing to recycle. The row then shows the
	 * adapter's current data even if it is not laid out.
	 */
	View slot(CredentialsActivity credentials, int index) {
		ListView list = (ListView) credentials.findViewById(R.id.cendentialListView);
		return list.getAdapter().getView(index, null, list);
	}

	@Test
	public void credentialsAreListedAddedNamedAndDeleted() throws Exception {
		// Before connecting, the test sets advanced mode, a PIN in slot 1, a card in slot 3 and a
		// second phone at index 2. The stored name Old for card slot 2 has no card on the lock.
		lock.advanced = true;
		lock.userCodes.put(1, "1234");
		lock.credentials.get(1).add(3);
		lock.register("00AA00AA00AA", 2, "111111111111");
		Credential stale = new Credential();
		stale.key_id = "K1";
		stale.credential_type = 1;
		stale.slot_number = 2;
		stale.user_name = "Old";
		new DatabaseHelper(TestSystem.app()).addCredential(stale);
		connect(true);
		SettingActivity settings = openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutAdvance).getVisibility());

		// The PIN list has 20 rows, and a stored code shows masked until its field takes focus.
		CredentialsActivity pins = openCredentials(settings, R.id.userPincodeAdv);
		TestSystem.screenshot(pins, "target/credentials.png");
		assertEquals(20, ((ListView) pins.findViewById(R.id.cendentialListView)).getAdapter().getCount());
		assertEquals("* * * * * *", ((TextView) slot(pins, 0).findViewById(R.id.editTextPwd)).getText().toString());
		// The stored code goes into its own field, though the focus has moved on before it came.
		ListView rows = (ListView) pins.findViewById(R.id.cendentialListView);
		// Uses the laid-out child views rather than slot's detached ones, because focus is tracked
		// only for views attached to the window.
		EditText code = (EditText) rows.getChildAt(0).findViewById(R.id.editTextPwd);
		EditText codeName = (EditText) rows.getChildAt(0).findViewById(R.id.userName);
		code.requestFocus();
		codeName.requestFocus();
		TestSystem.idle(2000);
		assertEquals("1234", code.getText().toString());
		assertEquals("", codeName.getText().toString());
		// Row 4 is PIN slot 5. A three-digit code is refused with minimum 4, then 4321 is stored
		// at slot 5 and the row returns to the mask, and an empty entry deletes the code.
		done((EditText) slot(pins, 4).findViewById(R.id.editTextPwd), "123");
		assertEquals(pins.getString(R.string.script_12_31_1).replace("%d", "4"), dialogText());
		ok();
		done((EditText) slot(pins, 4).findViewById(R.id.editTextPwd), "4321");
		assertEquals("4321", lock.userCodes.get(5));
		ok();
		assertEquals("* * * * * *", ((TextView) slot(pins, 4).findViewById(R.id.editTextPwd)).getText().toString());
		done((EditText) slot(pins, 4).findViewById(R.id.editTextPwd), "");
		assertNull(lock.userCodes.get(5));

		// A name entered on row 0 is stored in the database as credential type 0 for K1 and
		// appears again when the screen is reopened.
		EditText name = (EditText) slot(pins, 0).findViewById(R.id.userName);
		name.requestFocus();
		done(name, "Anna");
		Credential named = new DatabaseHelper(TestSystem.app()).getAllCredentialsWithCredentialType("K1", 0).get(0);
		assertEquals("Anna", named.user_name);
		pins = openCredentials(settings, R.id.userPincodeAdv);
		assertEquals("Anna", ((TextView) slot(pins, 0).findViewById(R.id.userName)).getText().toString());

		// The right button, after a yes, deletes every PIN and leaves the lock's userCodes empty.
		pins.findViewById(R.id.credentialButtonRight).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes).performClick();
		TestSystem.idle(2000);
		assertTrue(lock.userCodes.isEmpty());
		assertEquals(pins.getString(R.string.deleted_all_user), dialogText());
		ok();

		// Card rows sit one below their slot number: row 0 registers slot 1 once the lock enrols.
		CredentialsActivity cards = openCredentials(settings, R.id.cardKeyAdv);
		slot(cards, 0).findViewById(R.id.imgRegDel).performClick();
		TestSystem.idle(1000);
		lock.enrol();
		TestSystem.idle(2000);
		assertTrue(lock.credentials.get(1).contains(1));
		ok();
		// A name kept for a slot the lock has freed goes, and the slot registered again takes a new one.
		slot(cards, 1).findViewById(R.id.imgRegDel).performClick();
		TestSystem.idle(1000);
		lock.enrol();
		TestSystem.idle(2000);
		ok();
		// The stale name Old for slot 2 is expected to be gone, so the field is empty. The new
		// name is then the first type 1 credential stored, at slot 2.
		EditText cardName = (EditText) slot(cards, 1).findViewById(R.id.userName);
		assertEquals("", cardName.getText().toString());
		cardName.requestFocus();
		done(cardName, "New");
		Credential renamed = new DatabaseHelper(TestSystem.app()).getAllCredentialsWithCredentialType("K1", 1).get(0);
		assertEquals(2, renamed.slot_number);
		assertEquals("New", renamed.user_name);
		// Row 2 is the card preset at slot 3, and clicking it deletes that card with no yes dialog
		// clicked.
		slot(cards, 2).findViewById(R.id.imgRegDel).performClick();
		TestSystem.idle(2000);
		assertFalse(lock.credentials.get(1).contains(3));
		assertEquals(cards.getString(R.string.card_deletion_done), dialogText());
		ok();

		// Bluetooth row 0 is this phone and cannot be deleted. Row 1 is the phone at index 2:
		// deleting it removes it from the lock and reports a master change for this lock to the
		// server.
		CredentialsActivity bluetooth = openCredentials(settings, R.id.bluetoothKeyAdv);
		slot(bluetooth, 0).findViewById(R.id.imgRegDel).performClick();
		TestSystem.idle(2000);
		assertEquals(bluetooth.getString(R.string.Yourself_deletion_not_supported), dialogText());
		ok();
		slot(bluetooth, 1).findViewById(R.id.imgRegDel).performClick();
		TestSystem.idle(2000);
		assertFalse(lock.phones.containsKey("00AA00AA00AA"));
		TestSystem.waitFor(() -> !server.phone(SMManager.getInstance().getBDAddress()).masterChanges.isEmpty());
		assertEquals(OpenDoorTest.LOCK, server.phone(SMManager.getInstance().getBDAddress()).masterChanges.get(0).toUpperCase());
	}

	@Test
	public void normalModeRefusesDeletingOneCredential() {
		// One fingerprint sits in slot 1 on a lock not in advanced mode. Deleting it alone is
		// refused, and the lock keeps it.
		lock.credentials.get(2).add(1);
		connect(true);
		SettingActivity settings = openSettings();
		CredentialsActivity fingers = openCredentials(settings, R.id.fingerprint);
		slot(fingers, 0).findViewById(R.id.imgRegDel).performClick();
		assertEquals(fingers.getString(R.string.individual_delete_not_supported), dialogText());
		assertTrue(lock.credentials.get(2).contains(1));
	}

	@Test
	public void traceRecordsArriveInTheirTabsAndAreDeleted() throws Exception {
		// The lock starts with an alarm, two records of a credential type the app does not know,
		// and no user codes.
		lock.alarm("A701");
		// records of a credential type the app does not know
		lock.traces.add("BB5707012401151230");
		lock.traces.add("BB5207022401151230");
		lock.userCodes.clear();
		connect(true);
		action.findViewById(R.id.layout_action).performClick();
		TestSystem.idle(3000);
		// Set after the door action and before the first load. The later value 1 is the one paired
		// with the missing-data warning.
		lock.lostTraceIndex = -1;

		action.findViewById(R.id.actionTrace).performClick();
		TraceRecordsActivity trace = next(action, TraceRecordsActivity.class);
		TestSystem.idle(2000);
		TestSystem.assertReceiversNotExported();
		ListView records = (ListView) trace.findViewById(R.id.traceListView);
		// The first tab lists three records. Row 0 is the alarm, named after the key and shown
		// with the speaker icon. Row 1 is an unlock by the unknown type, shown with the card icon
		// and 1 in Unlocked_by_x_Blutooth.
		assertEquals(3, records.getAdapter().getCount());
		View alarm = records.getAdapter().getView(0, null, records);
		assertEquals(trace.getString(R.string._A701_ALARM_LOW_BATTERY), ((TextView) alarm.findViewById(R.id.textMessage)).getText().toString());
		assertEquals("Front door", ((TextView) alarm.findViewById(R.id.textKeyName)).getText().toString());
		assertEquals(R.drawable._36_speaker_icon, shadowOf(alarm.findViewById(R.id.imgIcon).getBackground()).getCreatedFromResId());
		TestSystem.screenshot(trace, "target/trace.png");
		View unknownUnlock = records.getAdapter().getView(1, null, records);
		assertEquals(String.format(trace.getString(R.string.Unlocked_by_x_Blutooth), 1), ((TextView) unknownUnlock.findViewById(R.id.textMessage)).getText().toString());
		assertEquals(R.drawable._36_card_icon, shadowOf(unknownUnlock.findViewById(R.id.imgIcon).getBackground()).getCreatedFromResId());

		// The registration history tab holds one record, shown as script_16_51 followed by 2 with
		// the card icon.
		trace.findViewById(R.id.buttonRegHistory).performClick();
		records = (ListView) trace.findViewById(R.id.traceListView);
		assertEquals(1, records.getAdapter().getCount());
		View unknownAdded = records.getAdapter().getView(0, null, records);
		assertEquals(trace.getString(R.string.script_16_51) + " 2", ((TextView) unknownAdded.findViewById(R.id.textMessage)).getText().toString());
		assertEquals(R.drawable._36_card_icon, shadowOf(unknownAdded.findViewById(R.id.imgIcon).getBackground()).getCreatedFromResId());

		// A record is added and lostTraceIndex is set to 1. The refresh is then expected to warn
		// that data is missing, and the tab lists two records.
		lock.traces.add("BB310100" + "2401151230");
		lock.lostTraceIndex = 1;
		trace.findViewById(R.id.traceUpdate).performClick();
		TestSystem.idle(2000);
		assertEquals(trace.getString(R.string.some_of_data_is_missing_try_to_refresh_again), dialogText());
		ok();
		records = (ListView) trace.findViewById(R.id.traceListView);
		assertEquals(2, records.getAdapter().getCount());
		assertEquals("2024.01.15 / 12:30", ((TextView) records.getAdapter().getView(0, null, records).findViewById(R.id.textDate)).getText().toString());

		// Deleting all after a yes empties both the lock and the list, and the update button stays
		// enabled.
		trace.findViewById(R.id.traceButtonRight).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes).performClick();
		TestSystem.idle(2000);
		assertTrue(lock.traces.isEmpty());
		assertEquals(trace.getString(R.string.trace_delete_completed), dialogText());
		assertEquals(0, ((ListView) trace.findViewById(R.id.traceListView)).getAdapter().getCount());
		assertTrue(trace.findViewById(R.id.traceUpdate).isEnabled());
		ok();
		// A lock with no records answers the update with none, and the update can be asked again.
		trace.findViewById(R.id.traceUpdate).performClick();
		TestSystem.idle(2000);
		assertTrue(trace.findViewById(R.id.traceUpdate).isEnabled());

		// Once the lock has disconnected, an update is expected to show script_12_31_2 at once,
		// without any idle.
		lock.disconnect();
		TestSystem.idle(1000);
		trace.findViewById(R.id.traceUpdate).performClick();
		assertEquals(trace.getString(R.string.script_12_31_2), dialogText());
	}
}
