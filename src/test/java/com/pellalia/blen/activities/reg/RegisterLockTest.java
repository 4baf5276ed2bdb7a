/*
 * Walks a new lock through registration under Robolectric. The empty key list opens
 * ActivityRegistrationMain, a name is entered, a photo may be picked, and the pager's third page
 * pairs with a DoorLock in registration mode. setUp makes both BLE services bindable and keeps the
 * registration service so a test can unbind it by hand. The helpers click, page and nameAndPair
 * all read reg, so startFromEmptyList must run before them. Other tests cover the five-key limit,
 * an already registered phone, a lost link, leaving mid-pairing and the sixty-second timeout.
 */
package com.pellalia.blen.activities.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellalia.blen.R;
import com.pellalia.blen.TestSystem;
import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.activities.main.OpenDoorTest;
import com.pellalia.blen.activities.main.details.ActionActivity;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.le.BluetoothLeService;
import com.pellalia.blen.le.BluetoothLeServiceReg;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.stubs.lock.DoorLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A new lock is named, given a photo and paired; its key then opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterLockTest {

	/**
	 * The stored key is looked up by this id in lower case.
	 */
	static final String LOCK = "0C0D0E0F1011";
	static final String MAC = "AA:BB:CC:DD:EE:10";

	BluetoothAdapter adapter;
	DoorLock lock;
	ActivityController<MainKeyListActivity> listController;
	ActivityController<ActivityRegistrationMain> regController;
	ActivityRegistrationMain reg;
	BluetoothLeServiceReg regService;

	@Before
	public void setUp() {
		adapter = TestSystem.bluetooth(true);
		TestSystem.bindable(BluetoothLeService.class);
		// Kept so a test can call onUnbind on it directly.
		regService = TestSystem.bindable(BluetoothLeServiceReg.class);
		lock = new DoorLock(adapter, LOCK, MAC);
		// No test changes this, so every advertise in these tests happens in registration mode.
		lock.advertisingMode = DoorLock.MODE_REGISTRATION;
	}

	/** The key list without keys opens the registration by itself. */
	void startFromEmptyList() {
		// With no keys stored, setting up the list must start ActivityRegistrationMain by itself.
		// The list is then stopped as it would be behind that screen.
		listController = Robolectric.buildActivity(MainKeyListActivity.class).setup();
		Intent start = shadowOf(listController.get()).getNextStartedActivity();
		assertEquals(ActivityRegistrationMain.class.getName(), start.getComponent().getClassName());
		regController = Robolectric.buildActivity(ActivityRegistrationMain.class, start).setup();
		listController.pause().stop();
		reg = regController.get();
		TestSystem.idle(1000);
	}

	/**
	 * Idles a second and then draws reg, so pager moves and view changes are applied before the
	 * next assertion.
	 */
	void click(int id) {
		reg.findViewById(id).performClick();
		TestSystem.idle(1000);
		TestSystem.draw(reg);
	}

	int page() {
		return ((ViewPager) reg.findViewById(R.id.regMain_Intro_pager)).getCurrentItem();
	}

	/**
	 * Two right clicks go past the name and photo pages to page 2, and the lock advertises only
	 * after pairing has begun.
	 */
	void nameAndPair(String name) {
		((EditText) reg.findViewById(R.id.textLockName)).setText(name);
		click(R.id.regMainButtonRight);
		click(R.id.regMainButtonRight);
		assertEquals(2, page());
		lock.advertise();
		TestSystem.idle(3000);
	}

	@Test
	public void leftButtonStartsRegistrationUnlessFiveKeysAreStored() {
		// With one key stored, the list starts nothing by itself, and the left button opens
		// registration.
		DatabaseHelper helper = new DatabaseHelper(TestSystem.app());
		KeyModel key = new KeyModel();
		key.key_id = "K0";
		key.module_bdaddr = "000000000000";
		key.moduleAddress = "AA:BB:CC:DD:EE:00";
		helper.addKey(key);
		listController = Robolectric.buildActivity(MainKeyListActivity.class).setup();
		MainKeyListActivity list = listController.get();
		assertNull(shadowOf(list).getNextStartedActivity());
		list.findViewById(R.id.buttonLeft).performClick();
		assertEquals(ActivityRegistrationMain.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Reuses the same model with new ids and addresses to add K1 to K4, five keys in all.
		// After the list restarts, the left button starts nothing and shows script_9_12.
		for (int i = 1; i < 5; i++) {
			key.key_id = "K" + i;
			key.module_bdaddr = "00000000000" + i;
			helper.addKey(key);
		}
		listController.pause().stop().restart().resume();
		list.findViewById(R.id.buttonLeft).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(list.getString(R.string.script_9_12), TestSystem.dialogText());
	}

	@Test
	public void pagesTakeANameAndAnOptionalPhoto() throws Exception {
		startFromEmptyList();
		TestSystem.screenshot(reg, "target/register-name.png");
		// With no name, the right button stays on page 0 and shows a dialog. A name of spaces also
		// stays. Office moves to page 1, is kept as lockName and changes the page dots.
		click(R.id.regMainButtonRight);
		assertEquals(0, page());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) reg.findViewById(R.id.textLockName)).setText("  ");
		click(R.id.regMainButtonRight);
		assertEquals(0, page());
		((EditText) reg.findViewById(R.id.textLockName)).setText("Office");
		click(R.id.regMainButtonRight);
		assertEquals(1, page());
		assertEquals("Office", reg.lockName);
		assertEquals(R.drawable._03_dots2, shadowOf(reg.findViewById(R.id.regMainImagePage).getBackground()).getCreatedFromResId());

		click(R.id.reg3buttonCamera);
		Intent picker = TestSystem.pickPhoto(reg, 24);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		assertEquals(24, reg.selectedBitmap.getWidth());
		assertTrue(((ImageView) reg.findViewById(R.id.reg3imageProfilePhoto)).getDrawable() instanceof BitmapDrawable);

		// Left moves back one page, and from page 0 it closes the screen.
		click(R.id.regMainButtonLeft);
		assertEquals(0, page());
		assertEquals(R.drawable._03_dots1, shadowOf(reg.findViewById(R.id.regMainImagePage).getBackground()).getCreatedFromResId());
		click(R.id.regMainButtonLeft);
		assertTrue(reg.isFinishing());
	}

	@Test
	public void pairingStoresTheKeyWhichThenOpensTheLock() throws Exception {
		startFromEmptyList();
		nameAndPair("Office");
		// imageDone becomes visible once pairing finishes. The lock then holds this phone, and the
		// stored key matches its index 1 and its counter keys.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.imageDone).getVisibility());
		TestSystem.screenshot(reg, "target/register-done.png");
		TestSystem.assertReceiversNotExported();

		String phoneId = SMManager.getInstance().getBDAddress();
		DoorLock.Phone registered = lock.phones.get(phoneId);
		assertNotNull(registered);
		KeyModel key = new DatabaseHelper(TestSystem.app()).getKey(LOCK.toLowerCase());
		assertEquals("Office", key.lock_name);
		assertEquals(MAC, key.moduleAddress);
		assertEquals(1, key.key_index);
		assertEquals(registered.keyIndex, key.key_index);
		assertEquals(registered.counterKeys, key.counter_keys.toUpperCase());
		// The last message the lock received carries a 12-character value, which
		// OpenDoorTest.assertTimeSent checks.
		assertEquals(12, lock.received.get(lock.received.size() - 1).data.stringVal.length());
		OpenDoorTest.assertTimeSent(lock.received.get(lock.received.size() - 1).data.stringVal);

		// After five more seconds the screen has finished, and the lock stays connected until the
		// service is let go.
		TestSystem.idle(5000);
		assertTrue(reg.isFinishing());
		assertTrue(lock.isConnected());
		regController.pause().stop().destroy();
		// The system lets the service go once the screen, its one client, has unbound it.
		assertEquals(1, shadowOf(TestSystem.app()).getUnboundServiceConnections().size());
		// onUnbind is called by hand once exactly one connection has been unbound, and it must
		// drop the lock's link.
		regService.onUnbind(new Intent(TestSystem.app(), BluetoothLeServiceReg.class));
		assertFalse(lock.isConnected());
		// The restarted list shows the one new key. Opening it connects and shows script_13_32,
		// and the door action leaves lockState at 00.
		listController.restart().resume();
		MainKeyListActivity list = listController.get();
		TestSystem.idle(1000);
		ListView keys = (ListView) list.findViewById(R.id.key_list);
		assertEquals(1, keys.getAdapter().getCount());

		shadowOf(keys).performItemClick(0);
		ActionActivity action = Robolectric.buildActivity(ActionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		listController.pause().stop();
		lock.advertise();
		TestSystem.idle(5000);
		assertEquals(action.getString(R.string.script_13_32), ((android.widget.TextView) action.findViewById(R.id.textViewDesc)).getText().toString());
		action.findViewById(R.id.layout_action).performClick();
		TestSystem.idle(3000);
		assertEquals("00", lock.lockState);
	}

	@Test
	public void aPhoneAlreadyRegisteredIsToldSo() {
		// This phone is already registered at index 3, so pairing ends with
		// already_registered_phone and OK closes the screen.
		lock.register(SMManager.getInstance().getBDAddress(), 3, "111111111111");
		startFromEmptyList();
		nameAndPair("Office");
		assertEquals(reg.getString(R.string.already_registered_phone), TestSystem.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		TestSystem.idle(100);
		assertTrue(reg.isFinishing());
	}

	@Test
	public void aLinkLostMidwayIsPairedAgain() {
		// With provisions off, pairing stops short of done. Turning provisions on and dropping the
		// link must make the app pair again and finish.
		lock.provisions = false;
		startFromEmptyList();
		nameAndPair("Office");
		assertEquals(View.INVISIBLE, reg.findViewById(R.id.imageDone).getVisibility());
		lock.provisions = true;
		lock.disconnect();
		TestSystem.idle(3000);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.imageDone).getVisibility());
		assertNotNull(lock.phones.get(SMManager.getInstance().getBDAddress()));
	}

	@Test
	public void leavingBeforeThePairingEndsStopsItsTimeout() throws Exception {
		startFromEmptyList();
		((EditText) reg.findViewById(R.id.textLockName)).setText("Office");
		click(R.id.regMainButtonRight);
		click(R.id.regMainButtonRight);
		// The timer is read by reflection from reg8. After destroy, scheduling on it must throw
		// IllegalStateException, which java.util.Timer does once it has been cancelled.
		Timer timeout = ReflectionHelpers.getField(ReflectionHelpers.getField(reg, "reg8"), "scanTimer");
		regController.pause().stop().destroy();
		try {
			timeout.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0);
			fail("the 60-second timeout still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void withoutALockInSixtySecondsThePartKeyGoesAndTheScreenCloses() throws Exception {
		// Without provisioning, the key is still stored at pairing. After sixty-one seconds of
		// real time it must be deleted, script_9_14_1 shown and the screen closed by OK.
		lock.provisions = false;
		startFromEmptyList();
		nameAndPair("Office");
		assertNotNull(new DatabaseHelper(TestSystem.app()).getKey(LOCK.toLowerCase()));

		Thread.sleep(61000);
		TestSystem.idle(1000);
		assertNull(new DatabaseHelper(TestSystem.app()).getKey(LOCK.toLowerCase()));
		assertEquals(reg.getString(R.string.script_9_14_1), TestSystem.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		TestSystem.idle(100);
		assertTrue(reg.isFinishing());
	}
}
