/*
 * Plain holder grouping a title, an icon and an intent in public fields.
 */
package com.pellalia.blen.utils.imagecropping;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropingOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
