/*
 * Robolectric tests cover the key list's secondary screens, with one stored key ("Front door",
 * described as "Blue door") shown in the list. Key details open from the row's details button,
 * refuse a blank name, save a new name, description and picked photo, start master verification,
 * and delete only after confirmation. The help entries each open ActivityHelp with their own title
 * and image, the version entry shows the version name, and OverlayService adds an overlay window
 * that any of three taps removes. setUp stores the key before building the list, so the list loads
 * it at position 0.
 */
package com.pellalia.blen.activities.main;

import static com.pellalia.blen.activities.main.OpenDoorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellalia.blen.R;
import com.pellalia.blen.TestSystem;
import com.pellalia.blen.activities.main.details.KeyDetailsActivity;
import com.pellalia.blen.activities.main.details.MasterVerificationActivity;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.le.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;


/**
 * The key list's other screens: key details, help, version, and the open prompt over other apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyScreensTest {

	/**
	 * The helper opens the same database the screens use, so tests can seed it and read saved
	 * changes back.
	 */
	DatabaseHelper helper;
	/**
	 * The controller is kept along with the activity so the list's lifecycle stays reachable.
	 */
	ActivityController<MainKeyListActivity> listController;
	MainKeyListActivity list;

	@Before
	public void setUp() {
		TestSystem.bluetooth(true);
		TestSystem.bindable(BluetoothLeService.class);
		helper = new DatabaseHelper(TestSystem.app());
		KeyModel key = OpenDoorTest.key("K1", "Front door", OpenDoorTest.LOCK, OpenDoorTest.MAC, null);
		key.lock_name_desc = "Blue door";
		// The key is added before the list is built, so the list's adapter holds it at row 0.
		helper.addKey(key);
		listController = Robolectric.buildActivity(MainKeyListActivity.class).setup();
		list = listController.get();
		TestSystem.idle(500);
	}

	/**
	 * Robolectric only records started activities, so the details screen is built by hand from the
	 * intent the list started. Row 0's view comes from the adapter rather than from the ListView's
	 * children.
	 */
	KeyDetailsActivity openDetails() {
		ListView keys = (ListView) list.findViewById(R.id.key_list);
		keys.getAdapter().getView(0, null, keys).findViewById(R.id.list_item_details).performClick();
		KeyDetailsActivity details = Robolectric.buildActivity(KeyDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		TestSystem.idle(500);
		return details;
	}

	/**
	 * A row view built fresh from the adapter reflects the list's data as it stands after the
	 * details screen saves.
	 */
	String listedName() {
		ListView keys = (ListView) list.findViewById(R.id.key_list);
		return ((TextView) keys.getAdapter().getView(0, null, keys).findViewById(R.id.list_item_name)).getText().toString();
	}

	@Test
	public void keyDetailsEditsAndSavesTheKey() throws Exception {
		KeyDetailsActivity details = openDetails();
		assertEquals("Front door", text(details, R.id.detailsDoorName));
		assertEquals("Blue door", text(details, R.id.detailsDoorDesc));
		assertEquals(R.drawable._07_profile_default, shadowOf(((ImageView) details.findViewById(R.id.detailsImageProfilePhoto)).getDrawable()).getCreatedFromResId());
		TestSystem.screenshot(details, "target/key-details.png");

		((EditText) details.findViewById(R.id.detailsDoorName)).setText(" ");
		// A name made of one space is refused: a dialog asks for a name, and the stored name stays
		// "Front door".
		details.findViewById(R.id.detailsRightButton).performClick();
		assertEquals(details.getString(R.string.enter_key_name), TestSystem.dialogText());
		assertEquals("Front door", helper.getKey(OpenDoorTest.LOCK).lock_name);
		// Dismissing the dialog means the later dialogText() call does not read this one.
		ShadowDialog.getLatestDialog().dismiss();

		details.findViewById(R.id.detailsButtonCamera).performClick();
		// The camera button is expected to open a picker with ACTION_GET_CONTENT. pickPhoto
		// answers it with a 20-pixel PNG, which is why the saved image's width is checked against
		// 20.
		assertEquals(Intent.ACTION_GET_CONTENT, TestSystem.pickPhoto(details, 20).getAction());

		((EditText) details.findViewById(R.id.detailsDoorName)).setText("Back door");
		((EditText) details.findViewById(R.id.detailsDoorDesc)).setText("Garden side");
		details.findViewById(R.id.detailsRightButton).performClick();
		TestSystem.idle(500);
		KeyModel saved = helper.getKey(OpenDoorTest.LOCK);
		assertEquals("Back door", saved.lock_name);
		assertEquals("Garden side", saved.lock_name_desc);
		assertEquals(20, saved.getImage().getWidth());
		// Saving finishes the details screen, and the list row then shows the new name.
		assertTrue(details.isFinishing());
		assertEquals("Back door", listedName());
	}

	@Test
	public void keyDetailsDeletesAfterConfirmAndOpensMasterVerification() {
		KeyDetailsActivity details = openDetails();
		// The permission button starts MasterVerificationActivity, carrying the key as the
		// parcelable EXTRA_KEYMODEL.
		details.findViewById(R.id.detailsPermission).performClick();
		Intent verify = shadowOf(details).getNextStartedActivity();
		assertEquals(MasterVerificationActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals("K1", ((KeyModel) verify.getParcelableExtra("EXTRA_KEYMODEL")).key_id);

		details.findViewById(R.id.detailsDelete).performClick();
		// Cancelling the delete confirmation keeps the key count at 1; only alert_yes removes the
		// key and finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		assertEquals(1, helper.getKeysCount());
		details.findViewById(R.id.detailsDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes).performClick();
		TestSystem.idle(500);
		assertEquals(0, helper.getKeysCount());
		assertTrue(details.isFinishing());
	}

	@Test
	public void helpEntriesShowTheirOwnImageAndTitle() throws Exception {
		View howTo = list.findViewById(R.id.help_how_to);
		// The help_how_to group starts GONE, and each tap on help_how_to_use toggles it.
		assertEquals(View.GONE, howTo.getVisibility());
		list.findViewById(R.id.help_how_to_use).performClick();
		assertEquals(View.VISIBLE, howTo.getVisibility());

		int[] entries = { R.id.help_requirements, R.id.help_how_to_register, R.id.help_how_to_unlock, R.id.help_how_to_edit, R.id.help_how_to_delete };
		// Entries and images pair by index; for example, i = 3 (help_how_to_edit) expects
		// _42_help_5.
		int[] images = { R.drawable._42_help_1, R.drawable._42_help_2, R.drawable._42_help_3, R.drawable._42_help_5, R.drawable._42_help_8 };
		for (int i = 0; i < entries.length; i++) {
			list.findViewById(entries[i]).performClick();
			Intent intent = shadowOf(list).getNextStartedActivity();
			ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();
			// Each help screen's title must equal the text of the entry that opened it.
			assertEquals(text(list, entries[i]), text(help, R.id.helpTitle));
			assertEquals(images[i], shadowOf(((ImageView) help.findViewById(R.id.helpImage)).getDrawable()).getCreatedFromResId());
			if (i == 1) {
				TestSystem.screenshot(help, "target/help.png");
			}
			// The left button closes each help screen before the next entry is tried.
			help.findViewById(R.id.buttonLeft).performClick();
			assertTrue(help.isFinishing());
		}

		list.findViewById(R.id.help_how_to_use).performClick();
		assertEquals(View.GONE, howTo.getVisibility());
	}

	@Test
	public void versionShowsTheManifestVersionName() {
		list.findViewById(R.id.help_version).performClick();
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The text is expected to be the version name with "V " in front.
		assertEquals("V 1.0", text(version, R.id.textVersion));
	}

	@Test
	public void overlayPromptGoesOnYesNoOrATap() {
		ShadowWindowManagerImpl windows = Shadow.extract(TestSystem.app().getSystemService(Context.WINDOW_SERVICE));
		// The count of windows taken before the loop is the baseline, so each round counts only
		// the prompt's own window.
		int shown = windows.getViews().size();
		// A value of 0 selects the prompt's own view, so the third round closes it with a tap
		// anywhere on the prompt.
		int[] closers = { R.id.alert_yes, R.id.alert_cancel, 0 };
		for (int closer : closers) {
			// Each round creates and starts a new OverlayService, with flags 0 and start id 1.
			Robolectric.buildService(OverlayService.class, new Intent(TestSystem.app(), OverlayService.class)).create().startCommand(0, 1);
			assertEquals(shown + 1, windows.getViews().size());
			View prompt = windows.getViews().get(shown);
			// The window type TYPE_APPLICATION_OVERLAY puts the prompt over other apps.
			assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) prompt.getLayoutParams()).type);
			assertEquals(TestSystem.app().getString(R.string.will_you_like_to_open_toast), ((TextView) prompt.findViewById(R.id.alert_details)).getText().toString());
			(closer == 0 ? prompt : prompt.findViewById(closer)).performClick();
			// Each way of closing must remove the window, bringing the count back to the baseline
			// for the next round.
			assertEquals(shown, windows.getViews().size());
		}
	}
}
