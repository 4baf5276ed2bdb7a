/*
 * Drives the device settings screen and the geofence service under Robolectric. It checks their
 * effects on the shared SMManager singleton, on a local PushServer and on the broadcasts sent.
 * Each settings test first switches Bluetooth on, stores one key and reaches DeviceSetting through
 * openDeviceSettings. The field server is set only by tests that start a PushServer, and tearDown
 * stops it after each of those tests. The remote unlock test also connects a DoorLock through the
 * key list so the app pushes to the other phones registered on it.
 */
package com.pellalia.blen.activities.main;

import static com.pellalia.blen.TestSystem.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.pellalia.blen.R;
import com.pellalia.blen.TestSystem;
import com.pellalia.blen.activities.main.details.DeviceSetting;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.le.BluetoothLeService;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.stubs.lock.DoorLock;
import com.pellalia.stubs.push.PushServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Device settings, the push server calls and geofence events.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndDeviceSettingsTest {

	/**
	 * Stays null in tests that never start a server, which is why tearDown checks it before
	 * stopping.
	 */
	PushServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Reaches the settings the way a user does: Bluetooth on, the BLE service bindable, key K1
	 * stored, the key list set up, and then its help_device_setting button clicked.
	 */
	DeviceSetting openDeviceSettings() {
		TestSystem.bluetooth(true);
		TestSystem.bindable(BluetoothLeService.class);
		new DatabaseHelper(TestSystem.app()).addKey(OpenDoorTest.key("K1", "Front door", OpenDoorTest.LOCK, OpenDoorTest.MAC, null));
		MainKeyListActivity list = Robolectric.buildActivity(MainKeyListActivity.class).setup().get();
		list.findViewById(R.id.help_device_setting).performClick();
		// Robolectric records started activities instead of launching them, so the intent is read
		// from the shadow and DeviceSetting is built from it.
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(DeviceSetting.class, intent).setup().get();
	}

	@Test
	public void sendPushNeedsANicknameAndOffClearsIt() {
		DeviceSetting settings = openDeviceSettings();
		SMManager sm = SMManager.getInstance();
		// A nickname made only of spaces is expected to be refused, so the send flag stays off.
		settings.findViewById(R.id.imageSend).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textNickName)).setText("  ");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertFalse(sm.isSendPushNotification());

		settings.findViewById(R.id.imageSend).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textNickName)).setText("Anna");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertTrue(sm.isSendPushNotification());
		assertEquals("Anna", ((TextView) settings.findViewById(R.id.textNickName)).getText().toString());

		// A third click, with sending on, is expected to turn it off and clear the stored nickname
		// to the empty string.
		settings.findViewById(R.id.imageSend).performClick();
		assertFalse(sm.isSendPushNotification());
		assertEquals("", sm.getNickname());
	}

	@Test
	public void receivePushReachesTheServerOrTellsItDidNotAnswer() throws Exception {
		final DeviceSetting settings = openDeviceSettings();
		// The server knows the phone by the Bluetooth address that SMManager reports.
		final String phone = SMManager.getInstance().getBDAddress();
		// No PushServer is running yet, so the request is expected to fail and show the
		// server_time_out text.
		settings.findViewById(R.id.imageReceive).performClick();
		waitFor(() -> TestSystem.dialogText() != null);
		assertEquals(settings.getString(R.string.server_time_out), TestSystem.dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		// From here the server records the phone, and each click is expected to flip the receive
		// flag and have the server mirror the new value.
		server = new PushServer(80);
		settings.findViewById(R.id.imageReceive).performClick();
		waitFor(() -> server.phones.containsKey(phone));
		assertEquals(SMManager.getInstance().isReceivePushNotification(), server.phone(phone).acceptsPush);
		settings.findViewById(R.id.imageReceive).performClick();
		// The second click flips the flag again, and waiting for equality checks that the server
		// followed it.
		waitFor(() -> server.phone(phone).acceptsPush == SMManager.getInstance().isReceivePushNotification());
	}

	@Test
	public void shakeSensitivityIsKeptAcrossRestarts() {
		DeviceSetting settings = openDeviceSettings();
		SeekBar shake = (SeekBar) settings.findViewById(R.id.seekBarShake);
		// Starting from 0, two right key presses move the bar to 2, and the stored shake power is
		// asserted as 3, one above the progress.
		shake.setProgress(0);
		shake.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shake.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(3, SMManager.getInstance().getShakePower());

		// A fresh DeviceSetting, built with no intent, must show the bar back at 2, so the value
		// outlives the first activity.
		ActivityController<DeviceSetting> again = Robolectric.buildActivity(DeviceSetting.class).setup();
		assertEquals(2, ((SeekBar) again.get().findViewById(R.id.seekBarShake)).getProgress());
	}

	@Test
	public void remoteUnlockPushesToTheOtherPhonesThatAcceptPushes() throws Exception {
		// The server is started and both other phones are given their push preference before the
		// settings screen opens.
		server = new PushServer(80);
		server.phone("00AA00AA00AA").acceptsPush = true;
		server.phone("00BB00BB00BB").acceptsPush = false;
		DeviceSetting settings = openDeviceSettings();
		// Sending is turned on with the nickname Anna, which becomes part of the expected push
		// text.
		settings.findViewById(R.id.imageSend).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textNickName)).setText("Anna");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();

		// The lock knows this phone as index 1 and two other phones as 2 and 3. Only 00AA00AA00AA
		// accepts pushes.
		DoorLock lock = new DoorLock(TestSystem.bluetooth(true), OpenDoorTest.LOCK, OpenDoorTest.MAC);
		lock.register(SMManager.getInstance().getBDAddress(), 1, "0102030405AB");
		lock.register("00AA00AA00AA", 2, "111111111111");
		lock.register("00BB00BB00BB", 3, "222222222222");
		// The key list is reached through MainKeyListActivity.self because openDeviceSettings does
		// not return it. Clicking the first row starts the connection to K1.
		MainKeyListActivity list = MainKeyListActivity.self;
		shadowOf((ListView) list.findViewById(R.id.key_list)).performItemClick(0);
		lock.advertise();
		TestSystem.idle(3000);

		// An alarm from the connected lock is expected to push the lock id and the nickname to
		// each other phone that accepts pushes, and to no other phone.
		lock.alarm("1901");
		TestSystem.idle(3000);
		waitFor(() -> server.phone("00AA00AA00AA").pushes.size() == 1);
		assertTrue(server.phone("00AA00AA00AA").pushes.get(0).equalsIgnoreCase(OpenDoorTest.LOCK + " Anna"));
		assertTrue(server.phone("00BB00BB00BB").pushes.isEmpty());
	}

	/**
	 * Fills the two extras that GeofencingEvent reads, the transition and the geofence id list.
	 * The error code is left unset, so a caller adds it when a test needs it.
	 */
	static Intent geofenceEvent(int transition, String... ids) {
		return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
				.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<String>(Arrays.asList(ids)));
	}

	@Test
	public void geofenceEventsCountEntriesAndBroadcast() {
		// onHandleIntent is called directly on the created service, so each event is handled
		// synchronously and in order.
		GeofenceTransitionService service = Robolectric.buildService(GeofenceTransitionService.class).create().get();
		SMManager sm = SMManager.getInstance();
		// Entering two geofences gives a count of 2, and the first broadcast sent is ENTER_REGION.
		service.onHandleIntent(geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "K1", "K2"));
		assertEquals(2, sm.getEnterCount());
		assertEquals(GeofenceTransitionService.ENTER_REGION, shadowOf(TestSystem.app()).getBroadcastIntents().get(0).getAction());

		// Exiting three geofences while two were counted is expected to leave the count at 0, not
		// at 2 - 3 = -1.
		service.onHandleIntent(geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, "K1", "K2", "K3"));
		assertEquals(0, sm.getEnterCount());
		assertEquals(GeofenceTransitionService.EXIT_REGION, shadowOf(TestSystem.app()).getBroadcastIntents().get(1).getAction());

		// An event carrying an error code is expected to be ignored: the count stays 0 and no
		// third broadcast is sent.
		service.onHandleIntent(geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "K1").putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
		assertEquals(0, sm.getEnterCount());
		assertEquals(2, shadowOf(TestSystem.app()).getBroadcastIntents().size());
	}
}
