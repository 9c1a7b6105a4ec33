/*
 * Plain record for a checkable list entry: title, order, tag and checked flag.
 */
package com.elnelor.dialog;

class ItemRecord {
	String title;
	int order, tag;
	boolean checked;
}
