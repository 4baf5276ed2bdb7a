/*
 * Fourth intro page: reuses FragementIntro1's inflation with the fragement_intro4 layout.
 */
package com.pellalia.blen.activities;

import com.pellalia.blen.R;

public class FragementIntro4 extends FragementIntro1 {

  @Override
  protected int getLayout() {
    return R.layout.fragement_intro4;
  }
}
