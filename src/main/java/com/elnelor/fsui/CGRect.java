package com.elnelor.fsui;

/**
 * A rectangle: x/y is the left/top corner, right/bottom are kept in step with it. Values are
 * rounded to whole pixels.
 */
public class CGRect {
	public int x;
	public int y;
	public int width;
	public int height;
	public int right;
	public int bottom;
	/** Size the content is drawn at (the rectangle's own size). */
	public int drawWidth;
	public int drawHeight;
	/** Layout unit of the rectangle; its width unless the owner sets another. */
	public float unit;

	public CGRect(float x, float y, float width, float height) {
		setFrame(x, y, width, height);
	}

	public void setFrame(float x, float y, float width, float height) {
		// Math.round rounds halves up: 2.5 becomes 3, and -2.5 becomes -2.
		this.x = Math.round(x);
		this.y = Math.round(y);
		this.width = Math.round(width);
		this.height = Math.round(height);
		// right and bottom use the rounded values. For example, x 10.4 with width 20.4 gives x 10,
		// width 20 and right 30.
		right = this.x + this.width;
		bottom = this.y + this.height;
		drawWidth = this.width;
		drawHeight = this.height;
		unit = this.width;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getLeft() {
		return x;
	}

	public int getRight() {
		return right;
	}

	/** The bottom edge. */
	public int getBottom() {
		return bottom;
	}

	/** Edge of the largest square that fits. */
	public int getSize() {
		return Math.min(width, height);
	}

	/** Subtracted from a touch point to make it local to this rectangle. */
	public int getOffsetX() {
		return x;
	}

	public int getOffsetY() {
		return y;
	}

	public int getContentHeight() {
		return height;
	}

	public boolean contains(int px, int py) {
		// Half-open: the right and bottom edges lie outside, so a rectangle at x 0 with width 10
		// holds x 0 to 9.
		return px >= x && px < right && py >= y && py < bottom;
	}
}
