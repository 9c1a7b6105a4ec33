package com.elnelor.fsui;

/**
 * A point in pixels (or design units where a dialog says so).
 */
public class CGPoint {
	public int x;
	public int y;

	/**
	 * Stores the values as given, with no rounding or checks.
	 */
	public CGPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
