package com.pellalia.blen.activities.main;

/**
 * One entry of the drawer list: its icon and its name.
 */
public class ObjectDrawerItem {

	/**
	 * Plain holder with public fields that callers set directly.
	 */
	public int icon;
	public String name;
}
