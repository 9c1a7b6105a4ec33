/*
 * A rectangular view that draws a rounded border, an optional fill and multi-line text, and can
 * move and resize its frame toward a target over time. draw splits text on "<br>" and stacks the
 * lines. animateTo starts a FrameAnimator thread that steps the frame every 5 ms and cancels any
 * earlier animator, so only the newest one keeps moving the frame.
 */
package com.elnelor.dialog;

import android.graphics.Canvas;
import android.view.View;

import com.elnelor.common.StrCls;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsView;

public class HotView extends fsView {
	FrameAnimator animator = null;
	public BaseDialog dialog = null;
	CGRect targetFrame;
	
	public String text = "";
	public int borderColor = 0xFFFF0000, fillColor=0, borderWidth=1, textColor = 0xFF000000, fontSize=16;
	public boolean vertical;
	
	View.OnClickListener clickListener;
	
	HotView(int x, int y, int sx, int sy) {
		super(x,y,sx,sy);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (visible) {
			try {
				// A fillColor of 0 means no fill is drawn.
				if (fillColor!=0)
					drawRoundRect(canvas, frame.x, frame.y, frame.right, frame.bottom, 5.0f, fillColor, 1, true);
				drawRoundRect(canvas, frame.x, frame.y, frame.right, frame.bottom, 5.0f, borderColor, borderWidth, false);
				
				if (!StrCls.isEmpty(text)) {
					
					// Both branches give the same inset; vertical only changes line spacing,
					// size+1 versus size+6.
					int top;
					if (vertical)
						top = anUtils.scaleToScreen(10);
					else
						top = anUtils.scaleToScreen(10);
					
					int size = anUtils.scaleToScreen(fontSize);
					String[] items = StrCls.split(text, "<br>");
					for (int idx=0; idx<items.length; idx++) {
						int lineOffset;
						if (vertical)
							lineOffset = top+idx*(size+1);
						else
							lineOffset = top+idx*(size+6);
						drawText(items[idx],canvas,frame.x+top,frame.y+lineOffset+size/2, frame.width-10, textColor, size, 0xFFFFFFFF);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The old animator sees cancelled after its next 5 ms sleep and returns without writing the
	 * frame again.
	 */
	void animateTo(int ms, CGRect target) {
		this.targetFrame = target;
		if (animator!=null) 
			animator.cancelled = true;
		animator = new FrameAnimator(ms);
		new Thread(animator).start();
	}
	
	class FrameAnimator implements Runnable {
		volatile boolean cancelled = false;
		int durationMs;
		public FrameAnimator(int ms) {
			this.durationMs = ms;
		}

		@Override
		public void run() {
			try {
				float x0 = frame.x, y0 = frame.y, w0 = frame.width, h0 = frame.height;
				// e.g. 500 ms gives 100 steps; below 5 ms count is 0, the loop is skipped and the
				// frame jumps straight to the target.
				int count = durationMs/5;
				float xStep = (targetFrame.x-x0)/count, yStep = (targetFrame.y-y0)/count;
				float sxStep = (targetFrame.width-w0)/count, syStep = (targetFrame.height-h0)/count;
				
				for (int i=1; i<count; i++) {
					Thread.sleep(5);
					if (cancelled) return;
					
					frame.setFrame(x0+xStep*i, y0+yStep*i, w0+sxStep*i, h0+syStep*i);
					
					// Logs through dialog only when a step passes the target in its direction of
					// travel, so dialog must be set by then.
					if (xStep<0) {
						if (frame.x<targetFrame.x) {
							dialog.log(String.format("frame.left:%d", frame.getLeft()));
						}
					}
					else {
						if (frame.x>targetFrame.x) {
							dialog.log(String.format("frame.left:%d", frame.getLeft()));
						}						
					}
				}
				// frame now refers to the same object as the rectangle passed to animateTo, so
				// later changes to frame alter that rectangle too.
				frame = targetFrame;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared only if no newer animator has replaced this one.
			if (animator == this)
				animator = null;
		}
	}
}
