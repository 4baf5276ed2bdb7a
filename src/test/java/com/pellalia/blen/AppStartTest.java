/*
 * Robolectric tests drive the app's first screens. The launcher intent is resolved to whichever
 * activity it names, and that activity is expected to show the intro pager on page 0. The intro's
 * right button steps the pager and its dot image through six pages and then starts the key list;
 * the left button on the first page finishes. Before the key-list tests build the activity, they
 * set Bluetooth on or off and make BluetoothLeService bindable through TestSystem.
 */
package com.pellalia.blen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.pellalia.blen.activities.ActivityIntro;
import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.activities.reg.ActivityRegistrationMain;
import com.pellalia.blen.le.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * Starts the app as the launcher does, walks the intro and opens the key list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * The README's start command: the launcher activity's first screen goes to target/start.png.
     */
    @Test
    public void launcherShowsTheIntro() throws Exception {
        // The package manager supplies the launch intent, so the test follows the manifest's
        // launcher entry instead of naming a class. If no launcher activity were declared, this
        // would be null and the next line would throw.
        Intent launch = TestSystem.app().getPackageManager().getLaunchIntentForPackage(TestSystem.app().getPackageName());
        // setup() takes the activity built from the launch intent's class name through create,
        // start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Advancing the main looper lets work posted during setup run before the frame is drawn.
        TestSystem.idle(100);
        TestSystem.screenshot(activity, "target/start.png");

        // Current item 0, together with the first dots drawable, marks the intro's first page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.intro_pager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.intro_pager).isShown());
        assertEquals(R.drawable._02_dots1, shadowOf(activity.findViewById(R.id.imagePage).getBackground()).getCreatedFromResId());
    }

    @Test
    public void rightButtonWalksTheSixPagesThenOpensTheKeyList() {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        int[] dots = { R.drawable._02_dots2, R.drawable._02_dots3, R.drawable._02_dots4, R.drawable._02_dots5, R.drawable._02_dots6 };
        // Clicks one to five reach pages 1 to 5, and page n expects dots[n - 1]. For example, page
        // 3 expects current item 3 and _02_dots4.
        for (int page = 1; page < 6; page++) {
            intro.findViewById(R.id.buttonRight).performClick();
            // A second of looper time lets the page change settle before it is checked.
            TestSystem.idle(1000);
            TestSystem.draw(intro);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(dots[page - 1], shadowOf(intro.findViewById(R.id.imagePage).getBackground()).getCreatedFromResId());
        }
        // A sixth click, made on the last page, is expected to start MainKeyListActivity and
        // finish the intro.
        intro.findViewById(R.id.buttonRight).performClick();
        assertEquals(MainKeyListActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void leftButtonOnTheFirstPageClosesTheApp() {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        intro.findViewById(R.id.buttonLeft).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void keyListWithoutKeysStartsRegistration() {
        // Bluetooth is on and the service can be bound, but no key is stored, so the list is
        // expected to hand over to registration.
        TestSystem.bluetooth(true);
        TestSystem.bindable(BluetoothLeService.class);
        MainKeyListActivity list = Robolectric.buildActivity(MainKeyListActivity.class).setup().get();
        TestSystem.idle(1000);
        assertEquals(ActivityRegistrationMain.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyListWithBluetoothOffAsksToTurnItOn() {
        // With Bluetooth off, the list is expected to show a dialog holding
        // bluetooth_off_for_forground.
        TestSystem.bluetooth(false);
        TestSystem.bindable(BluetoothLeService.class);
        MainKeyListActivity list = Robolectric.buildActivity(MainKeyListActivity.class).setup().get();
        TestSystem.idle(1000);
        assertEquals(list.getString(R.string.bluetooth_off_for_forground), TestSystem.dialogText());
    }
}
