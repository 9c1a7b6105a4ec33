/*
 * A check box that draws a square checked or unchecked icon at the frame's left edge, with its
 * text in the remaining width. A touch flips the state only when autoToggle is set. It then calls
 * onClick with a tag-bearing View, or null for an empty tag, and consumes the event. Without a
 * listener, the touch is passed on to fsView.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.StrCls;

/**
 * fsChecBox类为选择框控件类，可以定义选择框图标、选择框大小、选择框文字等属性
 */

public class fsCheckBox extends fsView {
	
	
	Bitmap uncheckedImage;
	Bitmap checkedImage;
	public boolean checked;	
	public boolean autoToggle;
	String text;
	public int textColor;
	int textSize;
	Context context;
	View.OnClickListener onClick = null;
	Handler handler;
	public fsCheckBox(CGRect rect, Context context, String uncheckImage, 
			String checkImage, String text, int textSize)
	{
	   super(rect);
	   this.context = context;
	   this.textSize = textSize;
	   this.text = text;
	   // Both icons are scaled to height by height, which is why draw starts the text exactly one
	   // frame height from the left edge.
	   uncheckedImage = anUtils.loadScaledDrawable(uncheckImage, rect.height, rect.height);
	   checkedImage = anUtils.loadScaledDrawable(checkImage, rect.height, rect.height);
	   textColor = Color.BLACK;
	   checked = false;
	   
	   
	}
	public void setOnClick(View.OnClickListener listener)
	{
		 this.onClick = listener;
	}
	
	public void setChecked(boolean s)
	{
		 checked = s;
	}
	@Override
	public void draw(Canvas dc)
	{
		if (!visible) return;
		if (checked)
		{
	       drawBitmap(dc, checkedImage, frame.x, frame.y);
		}
		else{
			drawBitmap(dc, uncheckedImage, frame.x, frame.y);
		}
		drawText(text, dc, frame.x+frame.height, position.y, frame.width-frame.height,
				 textColor, anUtils.scaleToScreen(textSize), -1);
	}
	
	@Override
	public boolean touchDown(int x, int y)
	{
		 // Toggling happens before the listener runs, so the listener already sees the new value.
		 if (this.autoToggle)
			 checked = !checked;
		 
		 if (onClick != null)
	       {
			   View v = null;
			   if (!StrCls.isEmpty(this.getTag()))
		       {
		    	   v = new View(context);
		    	   v.setTag(this.getTag());
		       }
		       onClick.onClick(v);
		       return true;
	       }
		  
		 return super.touchDown(x, y);
	}
	public void setText(String s) {
		this.text = s;
	}
	public String getText()
	{
		return text;
	}
	
}
