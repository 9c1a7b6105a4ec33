package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the view kit. frame is the view's rectangle in pixels (x/y = left/top, local to the
 * parent fsItemView when it has one), position its centre. Views draw themselves on a Canvas and
 * take touches through touchDown/touchMove/touchUp.
 */
public class fsView {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_PRESSED = 1;

	public CGRect frame;
	public CGPoint position;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean focusable = true;
	public List<fsView> children = new ArrayList<fsView>();
	public int state = STATE_NORMAL;
	public String tag;

	public fsView(int x, int y, int width, int height) {
		this(new CGRect(x, y, width, height));
	}

	public fsView(CGRect frame) {
		// not through setFrame: subclasses (fsMenu) override it with fields not yet set here
		this.frame = frame;
		// The centre uses integer halves: x 10 with width 25 gives a centre x of 22.
		position = centreOf(frame);
	}

	static CGPoint centreOf(CGRect rect) {
		return new CGPoint(rect.x + rect.width / 2, rect.y + rect.height / 2);
	}

	/**
	 * position is worked out again only here; changing frame's fields directly leaves it behind.
	 */
	public void setFrame(CGRect frame) {
		this.frame = frame;
		position = centreOf(frame);
	}

	public void draw(Canvas canvas) {
	}

	public boolean touchDown(int x, int y) {
		return false;
	}

	public boolean touchMove(int x, int y) {
		return false;
	}

	public boolean touchUp(int x, int y) {
		return false;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * true HIDES the view, false shows it; enabled follows visible.
	 */
	public void setHidden(boolean hidden) {
		visible = !hidden;
		// A hidden view is also disabled, and showing it enables it again.
		enabled = !hidden;
	}

	public void sendMessage(Handler handler, int what, String obj) {
		// With no handler, nothing is sent.
		if (handler == null) return;
		Message msg = handler.obtainMessage(what, obj);
		handler.sendMessage(msg);
	}

	public void fillRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(left, top, right, bottom, paint);
	}

	public void drawBorder(Canvas canvas, int left, int top, int right, int bottom, int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(left, top, right, bottom, paint);
	}

	public void drawRoundRect(Canvas canvas, float left, float top, float right, float bottom,
			float radius, int color, int strokeWidth, boolean fill) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
	}

	static Paint textPaint(int color, int size) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTypeface(Typeface.SANS_SERIF);
		return paint;
	}

	public float measureText(String text, int size) {
		// Null text measures 0.
		if (text == null) return 0;
		// Colour has no effect on width, so 0 is passed.
		return textPaint(0, size).measureText(text);
	}

	/**
	 * Draws one line of text centred vertically on y, within [x, x+width]: align -1 left,
	 * 0 centre, 1 right; size in pixels. Returns the x just after the text.
	 */
	public int drawText(String text, Canvas canvas, float x, float y, float width, int color,
			int size, int align) {
		// Null text draws nothing and returns x.
		if (text == null) return (int) x;
		Paint paint = textPaint(color, size);
		float textWidth = paint.measureText(text);
		float left = x;
		// Any align other than 0 or 1 is treated as left.
		if (align == 0)
			left = x + (width - textWidth) / 2;
		else if (align == 1)
			left = x + width - textWidth;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative and descent positive, so shifting by half their sum centres the glyph
		// box on y. With ascent -28 and descent 8, the baseline is y + 10.
		float baseline = y - (fm.ascent + fm.descent) / 2;
		canvas.drawText(text, left, baseline, paint);
		// The cast truncates the result.
		return (int) (left + textWidth);
	}

	/** Draws the bitmap at the view's frame. */
	public void drawBitmap(Canvas canvas, Bitmap bitmap) {
		drawBitmap(canvas, bitmap, frame.x, frame.y);
	}

	public void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y) {
		if (bitmap == null) return;
		// Drawn at the bitmap's own size, not scaled to the frame.
		canvas.drawBitmap(bitmap, x, y, null);
	}
}
