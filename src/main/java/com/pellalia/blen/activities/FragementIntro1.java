package com.pellalia.blen.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellalia.blen.R;

/**
 * The first intro page; the later pages show their own layouts the same way.
 */
public class FragementIntro1 extends Fragment {

  /**
   * Subclasses override only this to show their own page.
   */
  protected int getLayout() {
    return R.layout.fragement_intro1;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the view to the container itself.
    return inflater.inflate(getLayout(), container, false);
  }
}
