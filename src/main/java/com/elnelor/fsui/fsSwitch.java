package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.StrCls;

/**
 * Switch with one state per entry of a comma list of images and labels ("a.png,b.png",
 * "否,是"). The state (getState/setState) is the index shown; a tap moves to the next state,
 * wrapping round, and calls onClick.
 */
public class fsSwitch extends fsView {
	Bitmap[] images;
	String[] labels;
	int textSize;
	Context context;
	public int textColor = Color.BLACK;
	/** Colour of the line drawn under the switch; 0 draws none. */
	public int lineColor = 0;
	public View.OnClickListener onClick;
	boolean pressed = false;

	public fsSwitch(String imageList, String labelList, int textSize, CGRect frame, Context context) {
		super(frame);
		this.context = context;
		this.textSize = textSize;
		// Each label and each image is one state.
		labels = StrCls.split(labelList, ",");
		// An empty image list gives no images, so a switch with only labels draws text alone.
		String[] names = StrCls.isEmpty(imageList) ? new String[0] : StrCls.split(imageList, ",");
		images = new Bitmap[names.length];
		for (int i = 0; i < names.length; i++)
			images[i] = anUtils.loadScaledDrawable(names[i], frame.width, frame.height);
	}

	int stateCount() {
		// With two images and three labels there are three states, and the third state draws only
		// its label.
		return Math.max(labels.length, images.length);
	}

	@Override
	public void draw(Canvas canvas) {
		if (!visible) return;
		try {
			int index = getState();
			// A state with no image or no label of its own draws nothing for that part.
			if (index >= 0 && index < images.length)
				drawBitmap(canvas, images[index]);
			if (lineColor != 0)
				fillRect(canvas, frame.x, frame.bottom - 2, frame.right, frame.bottom, lineColor);
			if (index >= 0 && index < labels.length)
				drawText(labels[index], canvas, frame.x, position.y, frame.width, textColor,
						anUtils.scaleToScreen(textSize), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean touchDown(int x, int y) {
		pressed = true;
		return true;
	}

	@Override
	public boolean touchUp(int x, int y) {
		// Only a release that follows a touchDown on this switch counts.
		if (!pressed) return false;
		pressed = false;
		int count = stateCount();
		// (state + 1) % count wraps round: with 3 states, state 2 goes to 0. With no entries the
		// state stays as it is, but onClick still runs.
		if (count > 0)
			setState((getState() + 1) % count);
		if (onClick != null) {
			// The listener gets null when there is no tag, else a new View carrying the tag.
			View v = null;
			if (!StrCls.isEmpty(getTag())) {
				v = new View(context);
				v.setTag(getTag());
			}
			onClick.onClick(v);
		}
		return true;
	}
}
