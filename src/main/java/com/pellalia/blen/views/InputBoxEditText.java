/*
 * Single-line, vertically centred edit field styled in code with fixed text and hint colours, a
 * bold default font, 46-pixel text and 35-pixel left padding.
 */
package com.pellalia.blen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import com.pellalia.blen.R;

@SuppressLint("ResourceAsColor")
public class InputBoxEditText extends EditText {
	
	public InputBoxEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setGravity(Gravity.CENTER_VERTICAL);

		setTextColor(getResources().getColor(R.color.ntitlelabelColor));
		setHintTextColor(getResources().getColor(R.color.ntexthintcolor));

		/* 줄바꿈 금지 */
		setSingleLine(true);
		// Raw pixels, not sp, so the size ignores screen density and the user's font scale.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, 46);
		/* 폰트 */
		setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		// Top, right and bottom padding become zero, overriding any XML padding.
		setPadding(35, 0, 0, 0);
	}
}
