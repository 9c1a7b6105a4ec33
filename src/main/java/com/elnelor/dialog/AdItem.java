/*
 * Plain record for one ad tile; tag holds its index in the ad list.
 */
package com.elnelor.dialog;

class AdItem {
	String title, fileName, link;
	int tag;
}
