/*
 * Second intro page: reuses FragementIntro1's inflation with the fragement_intro2 layout.
 */
package com.pellalia.blen.activities;

import com.pellalia.blen.R;

public class FragementIntro2 extends FragementIntro1 {

  @Override
  protected int getLayout() {
    return R.layout.fragement_intro2;
  }
}
