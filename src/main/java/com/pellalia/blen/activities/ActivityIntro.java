package com.pellalia.blen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.activities.main.MainKeyListActivity;
import com.pellalia.blen.utils.ILog;

/**
 * Six-page intro. The right button pages forward and, on the last page, opens the key list. The
 * left button pages back, or closes the intro on the first page.
 */
public class ActivityIntro extends BLENActivity {

  /**
   * The {@link android.support.v4.view.PagerAdapter} that will provide
   * fragments for each of the sections. We use a
   * {@link FragmentPagerAdapter} derivative, which will keep every
   * loaded fragment in memory. If this becomes too memory intensive, it
   * may be best to switch to a
   * {@link android.support.v4.app.FragmentStatePagerAdapter}.
   */
  private SectionsPagerAdapter mAdapter;

  /**
   * The {@link ViewPager} that will host the section contents.
   */
  private ViewPager mViewPager;

  /**
   * image show current page
   */
  private ImageView imagePage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);

    // Create the adapter that will return a fragment for each of the
    // intro pages.
    mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

    // Set up the ViewPager with the sections adapter.
    mViewPager = (ViewPager) findViewById(R.id.intro_pager);
    mViewPager.setAdapter(mAdapter);

    imagePage = (ImageView) findViewById(R.id.imagePage);
    // onPageScrolled fires repeatedly during a drag with the index of the leftmost visible page,
    // so the dots follow the page being dragged from rather than waiting for a settled selection.
    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int page) {
      }

      @Override
      public void onPageScrolled(int page, float positionOffset,
          int positionOffsetPixels) {

        ILog.i("Current page " + page);
        // Indices 0 to 5 match getCount(); any other index leaves the indicator as it was.
        if (page == 0) {
          imagePage.setBackgroundResource(R.drawable._02_dots1);
        }
        if (page == 1) {
          imagePage.setBackgroundResource(R.drawable._02_dots2);
        }
        if (page == 2) {
          imagePage.setBackgroundResource(R.drawable._02_dots3);
        }
        if (page == 3) {
          imagePage.setBackgroundResource(R.drawable._02_dots4);
        }
        if (page == 4) {
          imagePage.setBackgroundResource(R.drawable._02_dots5);
        }
        if (page == 5) {
          imagePage.setBackgroundResource(R.drawable._02_dots6);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  public void onClickedRightButton(View view) {
    int current = mViewPager.getCurrentItem();

    // 5 is the last index of the six pages in getCount(); change both together if pages are added
    // or removed.
    if (current < 5) {
      mViewPager.setCurrentItem(current + 1);
    } else {
      Intent intent = new Intent(getApplicationContext(),
          MainKeyListActivity.class);
      // REORDER_TO_FRONT brings an existing MainKeyListActivity forward instead of stacking a new
      // one. Finishing here keeps Back from returning to the intro.
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
      this.finish();
    }
  }

  public void onClickedLeftButton(View view) {
    int current = mViewPager.getCurrentItem();

    // On the first page the left button leaves the intro instead of paging.
    if (current == 0) {
      this.finish();
      return;
    }
    mViewPager.setCurrentItem(current - 1);
  }

  /**
   * FragmentPagerAdapter keeps each created fragment, so getItem runs only for an index whose
   * fragment is not already held.
   */
  private class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int i) {

      ILog.d("Page index : " + i);
      Fragment fragment = null;

      switch (i) {
      case 0:
        fragment = new FragementIntro1();
        break;
      case 1:
        fragment = new FragementIntro2();
        break;
      case 2:
        fragment = new FragementIntro3();
        break;
      case 3:
        fragment = new FragementIntro4();
        break;
      case 4:
        fragment = new FragementIntro5();
        break;
      case 5:
        fragment = new FragementIntro6();
        break;
      // Returns null outside 0 to 5; getCount keeps the pager from asking for those indices.
      default:
        break;
      }

      return fragment;
    }

    @Override
    public int getCount() {
      return 6;
    }

  }

}
