/*
 * The pages run in a ViewPager whose count is openPages. That count starts at one and grows only
 * as the right button validates a page, so the user cannot swipe past an unfinished step. The last
 * page, at index PAGES.length, is FragementReg8, which gets a back reference to this activity.
 * lockName and selectedBitmap hold the results of the earlier pages.
 */
package com.pellalia.blen.activities.reg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.views.ViewUtil;

/**
 * Registers a new lock: asks its name, then an optional photo, then pairs with the lock in
 * FragementReg8. A page opens only once the one before it is done.
 */
public class ActivityRegistrationMain extends BLENActivity {

	/**
	 * Layouts of the plain pages; FragementReg8 follows as a third page, and DOTS holds one
	 * indicator per page, three in all.
	 */
	private static final int[] PAGES = { R.layout.fragement_reg1, R.layout.fragement_reg3 };
	private static final int[] DOTS = { R.drawable._03_dots1, R.drawable._03_dots2, R.drawable._03_dots3 };
	private static final int REQ_PICK_IMAGE = 1;

	public String lockName;
	public Bitmap selectedBitmap;

	private ViewPager mViewPager;
	private ImageView imagePage;
	private SectionsPagerAdapter mAdapter;
	private FragementReg8 reg8;
	/**
	 * How many pages the pager shows. It is never lowered, so going back keeps the later pages
	 * reachable by swiping.
	 */
	private int openPages = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_main);

		imagePage = (ImageView) findViewById(R.id.regMainImagePage);
		mViewPager = (ViewPager) findViewById(R.id.regMain_Intro_pager);
		mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				imagePage.setBackgroundResource(DOTS[page]);
			}
		});
	}

	public void onClickedRightButton(View view) {
		int current = mViewPager.getCurrentItem();
		// Only the name page is checked; the photo page needs nothing.
		if (current == 0) {
			String name = ((EditText) findViewById(R.id.textLockName)).getText().toString().trim();
			if (name.length() == 0) {
				DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.enter_key_name);
				return;
			}
			lockName = name;
		}
		if (current < PAGES.length) {
			// From page 0 the count becomes 2, and from page 1 it becomes 3, which opens
			// FragementReg8. notifyDataSetChanged must come before the move so that the new page
			// exists.
			openPages = Math.max(openPages, current + 2);
			mAdapter.notifyDataSetChanged();
			mViewPager.setCurrentItem(current + 1);
			// Entering FragementReg8 starts its Bluetooth setup, which relies on getItem having
			// made reg8 during the page change above. On that last page the right button does
			// nothing here.
			if (current + 1 == PAGES.length) {
				reg8.setupBluetooth();
			}
		}
	}

	public void onClickedLeftButton(View view) {
		int current = mViewPager.getCurrentItem();
		// On the first page and on FragementReg8 the left button leaves registration; on the photo
		// page it steps back.
		if (current == 0 || current == PAGES.length) {
			finish();
			return;
		}
		mViewPager.setCurrentItem(current - 1);
	}

	public void onClickedCamera(View view) {
		ViewUtil.pickImage(this, REQ_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The image view set below belongs to the photo page's layout, so that page must be built
		// when the result arrives.
		Bitmap bitmap = ViewUtil.readPickedImage(this, resultCode, data);
		if (requestCode == REQ_PICK_IMAGE && bitmap != null) {
			selectedBitmap = bitmap;
			((ImageView) findViewById(R.id.reg3imageProfilePhoto)).setImageBitmap(bitmap);
		}
	}

	/**
	 * A page of the registration that only shows its layout; its buttons call this activity.
	 */
	public static class RegPage extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout id comes from the arguments set in getItem; a RegPage without them fails
			// here.
			return inflater.inflate(getArguments().getInt("layout"), container, false);
		}
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Index PAGES.length is the pairing page; the new fragment is kept in reg8 so that the
			// right button can start it.
			if (i == PAGES.length) {
				reg8 = new FragementReg8();
				reg8.regMain = ActivityRegistrationMain.this;
				return reg8;
			}
			Fragment page = new RegPage();
			Bundle args = new Bundle();
			args.putInt("layout", PAGES[i]);
			page.setArguments(args);
			return page;
		}

		@Override
		public int getCount() {
			return openPages;
		}
	}
}
