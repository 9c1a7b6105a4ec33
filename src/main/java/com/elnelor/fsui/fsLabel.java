/*
 * Draws a single text label, optionally over a filled background, using its text colour, its
 * alignment and a text size scaled to the screen.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;

public class fsLabel extends fsView {
	public int textSize=18;
	public int align=-1;
	public String text;

	public int textColor=-16777216;
	public int backgroundColor;

	public fsLabel(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		if (visible)
		try
		{
			float x;
			if (align==0)
				x=position.x;
			else if (align==1)
				x=frame.right;
			else
				x=frame.x;
			// A backgroundColor of 0 means no fill is drawn.
			if (backgroundColor!=0)
				fillRect(canvas,frame.x,frame.y,frame.right,frame.bottom,backgroundColor);
			drawText(text, canvas, frame.x, position.y, frame.width, textColor, anUtils.scaleToScreen(textSize), align);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public fsLabel(CGRect rect) {
		super(rect);
		backgroundColor=0;
	}
	
}
