/*
 * Button that replaces its typeface with a bundled font chosen by the device language and by
 * whether the inflated typeface is bold.
 */
package com.pellalia.blen.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Locale;

public class BLENButton extends Button {
	
	public BLENButton(Context context) {
		super(context);
	}
	
	/**
	 * Only this XML-inflation constructor swaps the font; the one-argument constructor keeps the
	 * default typeface.
	 */
	public BLENButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Locale locale = Locale.getDefault();
		String displayLanguage = locale.getLanguage();
		
		boolean isbold = false;
		
		if (getTypeface() != null)
			isbold = getTypeface().isBold();
		
		Typeface tf;
		// For example, a Korean locale with a bold style gets the bold Korean asset; any other
		// language gets the matching Latin pair.
		if (displayLanguage.equalsIgnoreCase("ko")) {
			if (isbold)
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothicBold.ttf");
			else
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothic.ttf");
		} else {
			if (isbold)
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Bold.ttf");
			else
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Normal.ttf");
		}
		setTypeface(tf);
	}
}
