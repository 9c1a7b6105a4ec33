/*
 * An image view holding one bitmap scaled to its frame. show loads it from a drawable by name and
 * loadFromFile from a file path, while loadImage prefers a file at path+defName and otherwise
 * falls back to the drawable. When there is no bitmap, draw fills the frame with fallbackColor
 * unless that color is 0.
 */
package com.elnelor.fsui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elnelor.common.FileCls;

public class fsImage extends fsView {
	
	int flag;
	
	int fallbackColor;
	int resourceId;
	
	Bitmap bitmap = null;
	
	public  String imageName;
	
	public fsImage(CGRect rect)
	{ 
	   super(rect);
	   fallbackColor = 0;
	   resourceId = 0;
	}
	@Override
	public void draw(Canvas dc)
	{
	   if (visible){	
	    try{
	     if (bitmap != null)
	       drawBitmap(dc, bitmap);
	     else
	     {
	        if (fallbackColor != 0) 
		    fillRect(dc, frame.x, frame.y,frame.x+frame.drawWidth, frame.y+frame.drawHeight, fallbackColor);
	     }
	    }catch(Exception e){ e.printStackTrace();}
	   }
	}
	
	
	
	public boolean show(Resources resources, String name)
	{
	   boolean res =false;
	   imageName = name;
       
	   bitmap = anUtils.loadScaledDrawable(imageName, frame.width, frame.height);
	   res = (bitmap != null);
	   
	   return res;
	      
	}
      public boolean loadFromFile(String path)
	 {
	   Bitmap bmp = anUtils.loadBitmapFile(path);
	   bitmap = anUtils.scaleBitmap(bmp, frame.width, frame.height);
	   
	   // Returns true even when the file is missing or does not decode, and in that case bitmap is
	   // null.
	   return true;
	 }
	 
	 
     public boolean loadImage(Resources resources, String path, String defName)
	 {boolean res = false;
		
		if (FileCls.exists(path+defName))
			res = loadFromFile(path+defName);
		else
	       res = show(resources,defName);
		return res;
	  }
	 
	 public void setFallbackColor(int color)
	 {
	     fallbackColor = color;     
	 }
}
