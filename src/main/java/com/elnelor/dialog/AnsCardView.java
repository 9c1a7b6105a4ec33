/*
 * Draws a grid of numbered answer cells, colours each cell by selection or state, and reports the
 * tapped cell. Touches map to a cell index through cellIndexAt, and touchUp stores that index,
 * disables the view and calls onClick with the index as the view's tag. The owner must set enabled
 * again before the next tap counts. cellStates holds 0 for plain and 1 or 2 for the green and red
 * marks, and reset clears it.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsView;

public class AnsCardView extends fsView {
	public View.OnClickListener onClick;
	public int textSize;
	int rows, cols, margin = 5;
	int numberedCount;
	int selectedIndex;
	Context context;
	int[] cellStates = new int[GlobalCache.defaultSize];
	
	protected AnsCardView(CGRect frame, Context context, int rows, int cols) {
		super(frame);
		this.context = context;
		this.selectedIndex = 0;
		this.rows = rows;
		this.cols = cols;
		// At first every cell is numbered; reset can lower this so that trailing cells stay blank.
		this.numberedCount = this.cols * rows;
		this.textSize = 18;
	}

	/**
	 * The inner width is split evenly among the columns; e.g. a width of 410 with margin 5 and 4
	 * columns gives 400 / 4 = 100.
	 */
	float cellWidth() {
		return (frame.width - margin * 2) / this.cols;
	}
	
	float cellHeight() {
		return (frame.height - margin * 2) / this.rows;
	}

	@Override
	public void draw(Canvas canvas) {
		int bbWidth = frame.getWidth(), bbHeight = frame.getHeight();
		// Draws into an off-screen bitmap, then copies it onto the target canvas at the frame's
		// position.
		Bitmap bitmap = Bitmap.createBitmap(bbWidth, bbHeight, Bitmap.Config.ARGB_8888);
		Canvas drawCanvas = new Canvas(bitmap);
		drawCanvas.drawColor(Color.LTGRAY);
		
		float cellWidth = cellWidth(), cellHeight = cellHeight();
		for (int row = 0, index = 0; row < this.rows; row++) {
			for (int col = 0; col < this.cols; col++, index++) {
				float left = margin + col * cellWidth, top = margin + row * cellHeight;
				int fillColor = Color.WHITE;
				// Selection wins over state. Filled cells get white numbers and plain cells black
				// ones.
				if (index == selectedIndex) {
					fillColor = 0xFF00008B;
					fillRect(drawCanvas, left, top, left + cellWidth, top + cellHeight, fillColor);
					fillColor = Color.WHITE;
				} else if (cellStates[index] == 1) {
					fillColor = 0xFF006400;
					fillRect(drawCanvas, left, top, left + cellWidth, top + cellHeight, fillColor);
					fillColor = Color.WHITE;
				} else if (cellStates[index] == 2) {
					fillColor = Color.RED;
					fillRect(drawCanvas, left, top, left + cellWidth, top + cellHeight, fillColor);
					fillColor = Color.WHITE;
				} else {
					fillColor = Color.BLACK;
				}
				// Cell numbers are 1-based, so index 0 shows "1".
				if (index < numberedCount) {
					String text = StrCls.toText(index + 1);
					drawText(text, drawCanvas, left, top + cellHeight / 2, cellWidth, fillColor, anUtils.scaleToScreen(textSize), 0);
				}
			}
		}
		drawGrid(drawCanvas, margin, margin, frame.getWidth() - margin, frame.getHeight() - margin, 
				rows, cols, Color.BLACK);
		drawBitmap(canvas, bitmap, frame.x, frame.y);
	}
	
	void drawGrid(Canvas canvas, int left, int top, int right, int bottom, int rows, int cols, int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE); // 设置画笔样式为描边，即空心
		paint.setStrokeWidth(1); // 设置画笔宽度
		drawBorder(canvas, left, top, right, bottom, Color.BLACK);
		
		float width = right - left, height = bottom - top;
		for (int i = 1; i < rows; i++) {
			float y = top + i * (height / rows);
			canvas.drawLine(left, y, right, y, paint);
		}
		for (int i = 1; i < cols; i++) {
			float x = left + i * (width / cols);
			canvas.drawLine(x, top, x, bottom, paint);
		}
	}
	
	/**
	 * Points outside the grid clamp to the nearest edge cell; e.g. with 100-wide cells and margin
	 * 5, x = 3 gives c = 0 and x = 250 gives c = 2.
	 */
	int cellIndexAt(int x, int y) {
		float cellWidth = cellWidth();
		float cellHeight = cellHeight();
        int c = (int)((x - margin) / cellWidth), r = (int)((y - margin) / cellHeight);
        if (c < 0) {
        	c = 0;
        }
        if(c >= cols) {
        	c = cols - 1;
        }
        if (r < 0) {
        	r = 0;
        }
        if (r >= rows) {
        	r = rows - 1;
        }
        return r * cols + c;
	}
	
	void setSelected(int index) {
		selectedIndex = index;
	}
	
	/**
	 * Clears all defaultSize states, not only the visible cells, and leaves the selection where it
	 * is.
	 */
	void reset(int count) {
		numberedCount = count;
		for (int i = 0; i < GlobalCache.defaultSize; i++) {
			cellStates[i] = 0;
		}
	}
	
	void setCellState(int index, int state) {
		cellStates[index] = state;
	}
	
	@Override
	public boolean touchDown(int x, int y) {
		if (enabled && frame.contains(x, y)) {
			// Touch points are shifted by the frame offset so that cellIndexAt works in local
			// coordinates.
			int index = cellIndexAt(x - frame.getOffsetX(), y - frame.getOffsetY());
			if (index >= 0) {
				selectedIndex = index;
			}
		}
		return false;
	}
	
	@Override
	public boolean touchMove(int x, int y) {
		if (enabled && frame.contains(x, y)) {
			int index = cellIndexAt(x - frame.getOffsetX(), y - frame.getOffsetY());
			if (index != selectedIndex) {
				selectedIndex = index;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean touchUp(int x, int y) {
		if (enabled && frame.contains(x, y)) {
			int index = cellIndexAt(x - frame.getOffsetX(), y - frame.getOffsetY());
			if (index >= 0) {
				selectedIndex = index;
			} else {
				return false;
			}
			// Disables the view after one tap so a single cell is reported; the owner re-enables
			// it.
			enabled = false;
			if (onClick != null) {
				View view = new View(context);
				view.setTag(Integer.toString(selectedIndex));
				onClick.onClick(view);
				return true;
			}
		}
		return false;
	}

}
