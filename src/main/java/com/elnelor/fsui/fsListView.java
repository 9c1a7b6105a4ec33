/*
 * Holds item views stacked one itemHeight apart along one axis and scrolls them by dragging. draw
 * paints only the items overlapping the visible area onto a frame-sized bitmap, highlights the
 * selected index, and hands each item the scrollOffset so it draws itself shifted. touchDown
 * records the start point, touchMove turns the distance moved into a clamped scroll offset, and
 * touchUp treats a release within 5 pixels of the start as a tap for the item under it.
 */
package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elnelor.common.StrCls;

public class fsListView extends fsView {
	private int touchStartX=-1;
	private int touchStartY=-1;
	private int scrollStart;
	private int selectedIndex;
	public int itemHeight=50;
	private int scrollOffset=0;
	public boolean horizontal=false;
	public String backgroundImage;
	public fsListView(CGRect rect) {
		super(rect);
		selectedIndex=-1;
	}

	public fsListView(int x, int y, int width, int height) {
		super(x, y, width, height);
		selectedIndex=-1;
	}

	public int getItemCount()
	{
		return children.size();
	}
	
	public void addItem(fsItemView view)
	{
		// The nth item is placed at n*itemHeight. With itemHeight 50 the third item gets offset
		// 100, and this frame replaces whatever frame it had.
		if (horizontal)
			view.setFrame(new CGRect(children.size()*itemHeight, 0, itemHeight, frame.height));
		else
			view.setFrame(new CGRect(0, children.size()*itemHeight, frame.width, itemHeight));
		view.horizontal=horizontal;
		children.add(view);
	}

	public void draw(Canvas canvas)
	{
		if (visible)
		try
		{
			Bitmap bitmap;
			if (StrCls.isEmpty(backgroundImage))
				bitmap=Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),Bitmap.Config.ARGB_8888);
			else
				bitmap=anUtils.loadScaledDrawable(backgroundImage,frame.getWidth(),frame.getHeight());
			Canvas bitmapCanvas = new Canvas(bitmap);
			bitmapCanvas.drawColor(0);
			for (int i=0;i<children.size();i++)
			{
				fsItemView child=(fsItemView)children.get(i);
				child.scrollOffset=scrollOffset;
				// skip items scrolled out of the visible area
				if (horizontal)
				{
					if (child.frame.x-scrollOffset+child.frame.width<=0) continue;
					if (child.frame.x-scrollOffset>=frame.width) continue;
				
				}
				else
				{
					// With scrollOffset 120, an item at 0 of height 50 ends at -70 and is skipped,
					// while one at 100 ends at 30 and is drawn.
					if (child.frame.y-scrollOffset+child.frame.height<=0) continue;
					if (child.frame.y-scrollOffset>=frame.height) continue;
				}
				if (i==selectedIndex)
					child.backgroundColor=1610612991;
				else
					child.backgroundColor=0;
				child.draw(bitmapCanvas);
			}
			drawBitmap(canvas,bitmap);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean touchDown(int x, int y) {
		if (frame.contains(x,y))
		{
			touchStartX=x;
			touchStartY=y;
			scrollStart=scrollOffset;
		}
		// Returns false so the touch start is still offered to other views.
		return false;
	}
	
	@Override
	public boolean touchUp(int x, int y) {
		// a release with no touch started in the list is not the list's
		if (touchStartX==-1) return false;
		// a release far from the touch start ends a drag, not a tap
		if (Math.abs(x-touchStartX)>5 || Math.abs(y-touchStartY)>5)
		{
			touchStartX=-1;
			touchStartY=-1;
			return true;
		}
		touchStartX=-1;
		touchStartY=-1;
		if (!frame.contains(x,y)) return false;
		int offsetX;
		int offsetY;
		if (horizontal)
		{
			// The scroll is added back so the touch is tested against the unscrolled layout that
			// addItem built.
			offsetX=x-frame.getOffsetX()+scrollOffset;
			offsetY=y-frame.getOffsetY();
		}
		else
		{
			offsetX=x-frame.getOffsetX();
			offsetY=y-frame.getOffsetY()+scrollOffset;
		}
		for (int i=0;i<children.size();i++)
		{
			fsView child=children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(offsetX,offsetY))
			{
				if (child.touchUp(offsetX, offsetY))
					return true;
			}
			child.setState(state);
		}
		return false;
	}
	
	
	
	int getMaxScroll()
	{
		int maxScroll;
		if (horizontal)
			maxScroll=children.size()*itemHeight-frame.getWidth();
		else
			maxScroll=children.size()*itemHeight-frame.getHeight();
		if (maxScroll<0) maxScroll=0;
		return maxScroll;
	}

	@Override
	public boolean touchMove(int x, int y) {
		if (!frame.contains(x,y)) return false;
		if (touchStartX>=0 && touchStartY>=0)
		{
			int newScrollOffset;
			// Dragging down by 30 from a scroll of 100 gives 70, revealing earlier items.
			if (horizontal)
				newScrollOffset=scrollStart-(x-touchStartX);
			else
				newScrollOffset=scrollStart-(y-touchStartY);
			setScrollOffset(newScrollOffset);
		}
		return true;
	}
	
	public void setScrollOffset(int newScrollOffset)
	{
		int maxScroll=getMaxScroll();
		if (newScrollOffset<0)
			newScrollOffset=0;
		else if (newScrollOffset>maxScroll)
			newScrollOffset=maxScroll;
		scrollOffset=newScrollOffset;
	}
	public fsItemView getItem(int index)
	{
		return (fsItemView) children.get(index);
	}
	
	public void setSelectedIndex(int index)
	{
		selectedIndex=index;
	}
	
	public void scrollToSelected()
	{
		// Needs a selected index in range; with -1 the get throws. The offset puts the item's
		// position at the middle of the list before clamping.
		fsItemView item=(fsItemView) children.get(selectedIndex);
		int newScrollOffset;
		if (horizontal)
			newScrollOffset=(item.position.x-frame.getWidth()/2);
		else
			newScrollOffset=(item.position.y-frame.getHeight()/2);
		setScrollOffset(newScrollOffset);
	}
	
	public void clear()
	{
		selectedIndex=-1;
		children.clear();
	}
}
