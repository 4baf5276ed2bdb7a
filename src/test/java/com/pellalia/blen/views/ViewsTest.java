/*
 * Builds each custom widget with a null AttributeSet and checks that text and hint colours come
 * from the app's colour resources and that BLENButton does not report itself as a text editor. It
 * then shows the progress overlay on two activities and hides it on the second only, expecting no
 * progress view in either.
 */
package com.pellalia.blen.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.pellalia.blen.R;
import com.pellalia.blen.activities.main.VersionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own views and the progress overlay every screen shares.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void labelsAndInputBoxesTakeTheirColoursFromTheResources() {
		int label = context.getResources().getColor(R.color.ntitlelabelColor);
		int hint = context.getResources().getColor(R.color.ntexthintcolor);
		assertEquals(label, new LabelTextView(context, null).getCurrentTextColor());
		assertEquals(label, new LabelTextViewHD(context, null).getCurrentTextColor());
		for (EditText box : new EditText[] { new InputBoxEditText(context, null), new InputBoxEditTextHD(context, null) }) {
			assertEquals(label, box.getCurrentTextColor());
			assertEquals(hint, box.getCurrentHintTextColor());
		}
	}

	@Test
	public void aBlenButtonIsNoTextField() {
		assertFalse(new BLENButton(context, null).onCheckIsTextEditor());
	}

	@Test
	public void aSecondProgressOverlayLeavesNoneBehind() {
		// VersionActivity only hosts the overlay; setup() drives each activity through create,
		// start and resume.
		Activity first = Robolectric.buildActivity(VersionActivity.class).setup().get();
		Activity second = Robolectric.buildActivity(VersionActivity.class).setup().get();
		ViewUtil.showProgress(first);
		ViewUtil.showProgress(second);
		ViewUtil.hideProgress(second);
		// The first activity's overlay must be gone too, although hideProgress was given only the
		// second activity.
		assertNull(first.findViewById(R.id.progress));
		assertNull(second.findViewById(R.id.progress));
	}
}
