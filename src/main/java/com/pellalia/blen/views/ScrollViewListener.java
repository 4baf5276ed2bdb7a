/*
 * Notified with a CustomScrollView's new and previous scroll offsets.
 */
package com.pellalia.blen.views;

public interface ScrollViewListener {
	
	void onScrollChanged(CustomScrollView scrollView,
			int x, int y, int oldx, int oldy);
}
