package com.elnelor.fsui;

/**
 * One row of an fsMenu: the text shown and the tag reported when it is picked.
 */
public class MenuEntry {
	/**
	 * Both fields start null.
	 */
	public String text;
	public String tag;
}
