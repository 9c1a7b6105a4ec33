/*
 * A text field drawn over a scaled background image and edited through an fsKeyBoard. Touching the
 * field shows the keyboard and copies the current text into it, and the keyboard's click listener
 * writes keyboard.text back through setText. In multi-line mode, setText splits the text on
 * newlines and wraps each piece to the frame width, caching the rows in lines for draw. draw
 * paints the text and a blinking cursor at the x that the last drawText call returned.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑控件类fsEdit， 可以定义几行、字号、输入方式的控件
 */

public class fsEdit extends fsView {

	Bitmap backgroundImage = null;
	
	fsKeyBoard keyBoard = null;//绑定的键盘

	long lastBlinkTime = 0; //上次光标闪烁时间
	boolean cursorVisible = true; //光标是否显示
	
	public int textSize = 20;
	public boolean multiLine = false;//是否允许多行
	
	public int align = -1;//对齐方式
	
	public boolean cursorEnabled = true;//是否显示光标：与键盘相配合
	Context context;
	public View.OnClickListener onClick ;
	
	private List<String> lines = new ArrayList<String>();
	private String text = "";
	
	public int textColor;
	
	
	/**
	 * Leaves context, keyboard and background null, so the cursor never draws for an instance
	 * built this way.
	 */
	protected fsEdit(CGRect rect) {
		super(rect);
		focusable = false;
	}
	
	public fsEdit(CGRect rect, Context context, String backgroundImage, 
			fsKeyBoard keyBoard)
	{
	   super(rect);
	   this.context = context;
	   textColor =  Color.BLACK;
	   this.keyBoard = keyBoard;
	   // keyBoardListener is a field initializer, so it is already assigned when the constructor
	   // body registers it here.
	   if (keyBoard != null)
	     keyBoard.setOnClick(keyBoardListener);
	   this.backgroundImage = anUtils.loadScaledDrawable(backgroundImage, rect.width,rect.height);
      	      	
	}
	View.OnClickListener keyBoardListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try{
				 if (keyBoard != null)
				 {
				   setText(keyBoard.text);
				 }
				}
				catch(Exception e){}
			}
			
		};
	
	
	public void setText(String value)
	{
		
		if (value==null) text = "";
		else    text = value;
		// lines is rebuilt only in multi-line mode. Turning multiLine on later needs another
		// setText before draw shows any rows.
		if (multiLine){
			
			lines.clear();
	        
			if (!StrCls.isEmpty(text))
			{
			   String ss [] = StrCls.split(value, "\n");
			   int sz = anUtils.scaleToScreen(textSize);
			  
			   for(int i=0; i < ss.length; i++){
				 List<String> ln = wrapText(ss[i], frame.width, sz);
				 for(int j=0; j < ln.size(); j++)
		             lines.add(ln.get(j));
			   }
			}
		}
	}
	
	public String getText()
	{
	   return text;
	}
	/**
	 * A newline is always inserted first, so appending "x" to an empty field gives "\nx", which
	 * has a blank first row.
	 */
	public void appendText(String s)
	{
		setText(text + "\n" +s);
	}
	
	@Override
	public void draw(Canvas dc)
	{
	 if (visible)	
	 {
		 try{
		 drawBitmap(dc, backgroundImage);
		 int sz = anUtils.scaleToScreen(textSize);
		 int cursorX = 0, cursorY = sz/2;
		 if (multiLine)
		 {
		  for(int i=0; i < lines.size(); i++)
		  {
			  // Row i is drawn sz/2 + i*sz below the frame top, so with sz 30 the rows sit at 15,
			  // 45 and 75. The cursor follows the last row.
			  float y = sz/2 + i*sz;
		      cursorX = drawText(lines.get(i), dc, frame.x, frame.y + y,
				   frame.width, textColor, sz, align);
		      cursorY = (int)y;
		  }
		 }
		 else
		 {
		   cursorX = drawText(text, dc, frame.x, position.y, frame.width, textColor, sz, align);
		   cursorY = frame.getContentHeight()/2;
		 }
		 // Visibility flips at most once per 500 ms, checked only inside draw, so the cursor
		 // blinks only while the view keeps being redrawn.
		 if (System.currentTimeMillis() - lastBlinkTime > 500)
		 {
			 cursorVisible = !cursorVisible;
		     lastBlinkTime =  System.currentTimeMillis();
		 }
		 if (cursorVisible && keyBoard!=null && cursorEnabled) 
		 {
		     int x = 2+cursorX;
		     int y = frame.y + cursorY; 
		    
			 drawCursor(x, y, dc);
		 }
	   }catch(Exception e){ e.printStackTrace(); }
		}
	}
	//按每个字符的实际宽度对文字进行折行
	 List<String> wrapText(String text, int width, int fontSize)
	 {
		   List<String> lines = new ArrayList<String>();
		   // Adds up per-character widths, and when a character pushes the sum past width, the row
		   // ends before it and that character starts the next row. With widths of 10 and width
		   // 25, "abcde" gives "ab", "cd" and "e". An empty string gives no rows.
		   int startpos = 0;
		   Paint p = new Paint();
		   p.setTextSize(fontSize);
		   p.setTypeface(Typeface.SANS_SERIF);
		   float [] widths = new float[text.length()];
		   p.getTextWidths(text, widths);
		   float w =0;
		   
		   for(int i=0; i <widths.length; i++){
			   w += widths[i];
			   
			   if (w > width){
				   String s = text.substring(startpos,  i);
				   startpos = i; 
				   lines.add(s);
				   w = widths[i];
			   }
		   }
		   if (w > 0){
			   String s = text.substring(startpos,  widths.length);
			   lines.add(s);
		   }
		   return lines;
	}
	   
	void drawCursor(int x, int y, Canvas c)
	{
	   drawText("|", c, x, y, 20, Color.BLACK, anUtils.scaleToScreen(textSize),-1);
	}
	 @Override
	public boolean touchDown(int x, int y) {
		if (!visible)
	         return false;
		 
		 // The field's current content is copied into the keyboard so that edits start from it.
		 if (keyBoard != null)
		 {
			 keyBoard.visible = true;
			 keyBoard.text = text;
		 }
		 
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
	 
	
	
	
	
}
