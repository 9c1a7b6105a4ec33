/*
 * Draws a container view's children onto an offscreen bitmap and paints it at the frame position,
 * shifted by scrollOffset, which a list view sets to scroll its items. Touch events are shifted
 * into child coordinates and offered to the children from the last added to the first, so the
 * child drawn on top answers first. On release, a view bound through bindItem takes the tap itself
 * and calls its click listener. Otherwise the children get the release, and those passed over are
 * reset to this view's state.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnelor.common.StrCls;

public class fsItemView extends fsView {
	public int backgroundColor;
	protected Context context;
	public boolean horizontal=false;
	public int scrollOffset=0;
	public int lastX;
	public int lastY;
	public fsItemView(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		if (visible)
		try
		{
			// The bitmap is sized to the frame, so children are placed relative to this view's
			// top-left corner and anything outside the frame is clipped.
			Bitmap bitmap=Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			bitmapCanvas.drawColor(backgroundColor);
			for (int i=0;i<children.size();i++)
			{
				fsView child=children.get(i);
				child.draw(bitmapCanvas);
			}
			// Only one axis scrolls: a horizontal view moves left by scrollOffset, and a vertical
			// one moves up.
			if (horizontal)
				drawBitmap(canvas,bitmap,frame.x-scrollOffset,frame.y);
			else
				drawBitmap(canvas,bitmap,frame.x,frame.y-scrollOffset);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public fsItemView(CGRect rect,Context context) {
		super(rect);
		this.context=context;
		backgroundColor=0;
		horizontal=false;
	}
	
	public void addChild(fsView view)
	{
		children.add(view);
	}

	@Override
	public boolean touchDown(int x, int y) {
		if (!visible) return false;
		if (!frame.contains(x,y)) return false;
		int offsetX=x-frame.getOffsetX();
		int offsetY=y-frame.getOffsetY();
		// The last-added children are drawn on top, so they are asked first, and only when
		// visible, enabled and under the touch.
		for (int i=children.size()-1;i>=0;i--)
		{
			fsView child=children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(offsetX,offsetY) && child.touchDown(offsetX, offsetY))
			{
				return true;
			}
		}
		return false;
	}

	public View.OnClickListener clickListener;
	public void bindItem(int n,View.OnClickListener onClick)
	{
		setTag(Integer.toString(n));
		clickListener=onClick;
	}
	
	@Override
	public boolean touchMove(int x, int y) {
		if (!visible) return false;
		if (!frame.contains(x,y)) return false;
		int offsetX=x-frame.getOffsetX();
		int offsetY=y-frame.getOffsetY();
		for (int i=children.size()-1;i>=0;i--)
		{
			fsView child=children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(offsetX,offsetY) && child.touchMove(offsetX, offsetY))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean touchUp(int x, int y) {
		
		if (!visible) return false;
		if (!frame.contains(x,y)) return false;
		int offsetX=x-frame.getOffsetX();
		int offsetY=y-frame.getOffsetY();
		// A bound item takes the whole tap, so its children never receive touchUp. The listener
		// gets a View carrying this view's tag, or null when the tag is empty.
		if (clickListener!=null)
		{
			View view=null;
			if (!StrCls.isEmpty(getTag()))
			{
				view=new View(context);
				view.setTag(getTag());
			}
			// These are set before onClick, so the listener can read where the tap fell in this
			// view's coordinates.
			lastX=offsetX;
			lastY=offsetY;
			clickListener.onClick(view);
			return true;
		}
		for (int i=children.size()-1;i>=0;i--)
		{
			fsView child=children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(offsetX,offsetY))
			{
				if (child.touchUp(offsetX, offsetY))
				{
					// reset the state of the children below the one that took the touch
					for (int j=i-1;j>=0;j--)
					{
						child=children.get(j);
						if (!(child instanceof fsSwitch)) child.setState(state);
					}
					return true;
				}
			}
			// Children passed over, whether missed or declining the touch, are reset to this
			// view's state; a switch keeps its state, which is its value.
			if (!(child instanceof fsSwitch)) child.setState(state);
		}
		return false;
	}

	@Override
	public void setState(int state)
	{
		for (int i=children.size()-1;i>=0;i--)
		{
			fsView child=children.get(i);
			if (!(child instanceof fsSwitch)) child.setState(state);
		}
	}

	public fsView getChild(int i)
	{
		return children.get(i);
	}
}
