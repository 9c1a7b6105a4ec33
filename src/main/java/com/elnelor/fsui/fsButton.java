/*
 * A button drawn from a normal and a pressed bitmap, both scaled to the frame, with text drawn
 * over them. touchDown only marks the button pressed, and touchUp turns a still-pressed state into
 * a click. A click calls onClick when it is set, and otherwise passes messageId and the tag to
 * sendMessage if a handler is present. Setting checked keeps the pressed image showing whatever
 * the touch state.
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
 * fsButton类是一个控件类，可以定义针对按钮的各种属性及方法
 */

public class fsButton extends fsView {
	
	
	Bitmap normalImage;
	Bitmap pressedImage;
	public  String text;
	public int textSize;
	public int textColor;
	public int lineCount;//文字行数
	Handler handler;
	public int messageId ;//发送消息的id
	Context context;
	public View.OnClickListener onClick ;
	boolean checked = false;//选中时显示按下的图片
	public fsButton(CGRect rect, Context context)
	{
	   super(rect);
	   this.context = context;
	    
	   messageId = 0;
	   lineCount = 1;
	  
	   textColor = Color.WHITE;
	   textSize = 20;
	    
	     
	}
	public void setMessage(Handler h, int msgId, String tag)
	{
	   handler = h;
	   messageId = msgId;
	   this.setTag(tag);
	}
	public void setChecked(boolean checked)
	{
	   this.checked = checked;
	}
	public void setNormalImage(String fileName)
	{
		
	    normalImage = anUtils.loadScaledDrawable(fileName, frame.width, frame.height);
	}
	public void setPressedImage(String fileName)
	{
	  pressedImage = anUtils.loadScaledDrawable(fileName, frame.width, frame.height);
	}  
	@Override
	public void draw(Canvas dc){
		if (visible) {
		try{
		   // The normal image draws only when the button is neither pressed nor checked, so the
		   // two images never draw in the same frame. When an image is null, that state draws no
		   // image.
		   if (getState() == STATE_NORMAL && !checked && normalImage != null)
		   {
		      drawBitmap(dc, normalImage);
		   }
		   
		   if ((getState() == STATE_PRESSED || checked) && pressedImage != null)
		   {
			   drawBitmap(dc, pressedImage);		 
		   }
		   if (lineCount == 1)
		   {
		     drawText(text, dc, frame.x, position.y, frame.width, textColor, 
		    		 anUtils.scaleToScreen(this.textSize), 0);
		   }
		   else
		   {
			   //按照逗号分为多行显示
			   String [] ss = StrCls.split(text, ",");
			   // Any lineCount other than 1 splits text on commas into rows 40 units apart,
			   // shifted up by 40 times half the row count using integer division. Three rows sit
			   // at offsets -40, 0 and 40, and two rows at -40 and 0.
			   for(int i=0; i < ss.length; i++)
			     drawText(ss[i], dc, frame.x, position.y + 40*(i) - ss.length/2*40, 
		    		     frame.width, textColor, anUtils.scaleToScreen(this.textSize), 0);
		   }
		}catch(Exception e){
			e.printStackTrace();
		}
			
	  }
    }
	
	public BaseDialog debugLog = null;
	@Override
	public boolean touchDown(int x, int y)
	{ 
	   setState(STATE_PRESSED);
	   if (debugLog != null)
		   debugLog.log(String.format("button down:%d(%d,%d)", getState(), x, y));
	   
	   return super.touchDown(x, y);
	}
	@Override
	public boolean touchUp(int x, int y)
	{
		if (debugLog != null)
		   debugLog.log(String.format("button up:%d(%d,%d)", getState(), x, y));
		
	   // A release clicks only while the state is still pressed. The method returns true either
	   // way, so the touch is always consumed.
	   if (getState() == STATE_PRESSED)
	   {
		   if (debugLog != null)
			   debugLog.log("button click");
		   
		   setState(STATE_NORMAL);
		   if (onClick != null)
		   {
			   if (debugLog != null)
				   debugLog.log("button on click");
			   // The listener receives null when the tag is empty, and otherwise a new View
			   // carrying only the tag.
			   View v = null;
			   if (!StrCls.isEmpty(this.getTag()))
		       {
		    	   v = new View(context);
		    	   v.setTag(this.getTag());
		       }
		       onClick.onClick(v);
		   }
		   else if (handler != null)
		      sendMessage(handler, this.messageId, this.getTag());
	   }
	   return true;
	}
}
