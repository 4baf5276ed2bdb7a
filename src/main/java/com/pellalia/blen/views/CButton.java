/*
 * Button whose background is a state list built from two drawable resources, a normal and a
 * pressed image, taken from the CButton styleable attributes or set later through setters plus
 * resetImage. The XML constructor reads the attributes, builds the background, recycles the
 * attribute array, then applies the same language-and-bold font choice as the other BLEN views.
 * setEnabled switches between the state list and the plain pressed image, and setOnClickListener
 * accepts only the first listener given.
 */
package com.pellalia.blen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pellalia.blen.R;

import java.util.Locale;

public class CButton extends Button {

	/**
	 * Kept so setEnabled can rebuild the background without reloading the resources.
	 */
	private Drawable nor;
	private Drawable press;
	
	public CButton(Context context) {
		super(context);
	}
	
	/**
	 * Call after changing normalImg or pressedImg; the setters alone leave the background
	 * unchanged.
	 */
	public void resetImage() {
		nor = this.getResources().getDrawable(getNormalImg(), null);
		press = this.getResources().getDrawable(getPressedImg(), null);
		
		setStateImageDrawables(press, nor);
	}
	
	/**
	 * Drawable resource IDs, zero until set by an attribute or a setter.
	 */
	public int normalImg;
	public int pressedImg;
	
	public int getPressedImg() {
		return pressedImg;
	}

	public void setPressedImg(int pressedImg) {
		this.pressedImg = pressedImg;
	}

	public int getNormalImg() {
		return normalImg;
	}

	public void setNormalImg(int normalImg) {
		this.normalImg = normalImg;
	}
	
	public CButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CButton);
		
		// Visits only the attributes actually present in the XML, so absent images keep ID 0.
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
	        int attr = a.getIndex(i);
	        // attribute indices within the CButton styleable
	        switch (attr) {
	            case 0:
	            	setPressedImg(a.getResourceId(attr, 0));
	                break;
	            case 1:
	            	setNormalImg(a.getResourceId(attr, 0));
	                break;
	            case 2:
	            	// Attribute index 2 sets the selected state, which the state list below maps
	            	// to the pressed image.
	            	setSelected(a.getBoolean(attr, false));
	                break;
	        }
	    }
		
		
		// Both image attributes are needed: with an ID of 0 the resource lookup finds no drawable.
		nor = getResources().getDrawable(getNormalImg(), null);
		press = getResources().getDrawable(getPressedImg(), null);
		
		setStateImageDrawables(press, nor);

		a.recycle();
		
		Locale locale = Locale.getDefault();
		String displayLanguage = locale.getLanguage();
		
		boolean isbold = false;
		
		if (getTypeface() != null)
			isbold = getTypeface().isBold();
		
		Typeface tf;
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
	
	/**
	 * Reads no attributes and sets no background or font, so nor and press stay null.
	 */
	public CButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			setStateImageDrawables(press, nor);
		} else {
			// A disabled button shows the pressed image as a fixed background, with no state
			// switching.
			setBackground(press);
		}
	}

	/**
	 * StateListDrawable uses the first entry whose states all match, so order decides: without
	 * window focus the off image wins; pressed or selected then gives on either way; focus gives
	 * on only when checked; the last two entries catch everything else by checked state alone.
	 */
	public void setStateImageDrawables(Drawable on, Drawable off) {
		StateListDrawable states = new StateListDrawable();
		
		states.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_window_focused}, off);
		states.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused}, off);
		states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, on);
		states.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_pressed}, on);
		states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_selected}, on);
		states.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_selected}, on);
		states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused}, on);
		states.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_focused}, off);
		
        states.addState(new int[] {android.R.attr.state_checked}, on);
		states.addState(new int[] {-android.R.attr.state_checked}, off);
		
		setBackground(states);
    }

	/**
	 * Public flag set by the first setOnClickListener call; later calls are ignored while it stays
	 * true.
	 */
	public boolean onProcess;
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		if (!onProcess) {
			onProcess = true;
			super.setOnClickListener(l);
		}
	}
	
}
