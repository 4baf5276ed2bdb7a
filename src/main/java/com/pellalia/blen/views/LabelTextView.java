/*
 * Bold label with a fixed colour and a 60-pixel text size set in code.
 */
package com.pellalia.blen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.pellalia.blen.R;

@SuppressLint("ResourceAsColor")
public class LabelTextView extends TextView {
	
	public LabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextColor(getResources().getColor(R.color.ntitlelabelColor));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
		setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		setIncludeFontPadding(false);
		// With font padding off, the negative top and bottom padding pulls the text beyond its
		// normal line box.
		setPadding(0, -8, 0, -5);
	}

}
