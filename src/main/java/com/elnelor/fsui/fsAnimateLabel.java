/*
 * A label whose text scrolls leftward across its frame. Each draw paints the text at offsetX and,
 * while running is 1, moves offsetX left by speed, so speed is in units per drawn frame. Once the
 * text's full measured width has passed x = 0, offsetX returns to the frame's right edge.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;

/**
 * 动画Label，从右向左循环滚动的文字。 第一个可以使用start和stop函数进行启动停止滚动
 */

public class fsAnimateLabel extends fsLabel {
	
	 float  offsetX;
	 float speed;
	 int running;
	 public fsAnimateLabel(CGRect  rect)
	 {
		  super(rect);
		  offsetX = rect.getRight();
		  speed = 1;
	 }
	 public void start(float speed)
	 {
		  this.speed = speed;
		  running = 1;
		  offsetX = frame.getRight();
	 }
	 public void stop()
	 {
		 running = 0; 
	 }
	 @Override
	 public void draw(Canvas dc)
	 {
	   if (visible)
		 try{
	       int size = anUtils.scaleToScreen(textSize);
	       float  w = measureText(text, size);
	       drawText(text, dc, offsetX, position.y, w, textColor, size, -1);
	       if (running==1)
	       {
	         offsetX = offsetX -speed;
	         if (offsetX < -w)
	         {
	        	 offsetX = frame.getRight();
	         }
	       }
		 }catch(Exception e){e.printStackTrace();}
	 }
}
