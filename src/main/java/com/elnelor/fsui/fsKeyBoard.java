/*
 * Builds an on-screen keyboard of 26 letter buttons plus shift, backspace, space and enter, laid
 * out on a 480 by 192 design grid scaled to the frame. Key presses append to text and are reported
 * to the onClick listener as a View whose tag is the key, "back" or "return". Shift cycles through
 * lower, upper and symbol modes by relabelling the same 26 buttons through refreshKeys. The
 * keyboard starts hidden, and enter clears text and hides it again.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class fsKeyBoard extends fsItemView {
	public static int MODE_LOWER=0;
	public static int MODE_UPPER=MODE_LOWER+1;
	public static int MODE_SYMBOL=MODE_UPPER+1;
	private int mode;
	
	public boolean useUmlaut=false;
	
	static int keyWidth=47;
	static int keyHeight=47;
	static int margin=5;
	float scaleX;
	float scaleY;
	/**
	 * The listener fields and the keys list are initialised before this body runs, so they are
	 * ready when createButton and keys.add use them.
	 */
	public fsKeyBoard(Context context,String buttonNormal,String buttonPressed,String spaceNormal,String spacePressed,CGRect frame) {
		super(frame,context);
		visible=false;
		mode=MODE_LOWER;
		// Key layout is in a 480 x 192 design; the frame size in pixels gives the scale.
		scaleX=frame.width/480f;
		scaleY=frame.height/192f;
		this.context=context;
		backgroundColor=-3090726;
		String keys="qwertyuiop";
		for (int i=0;i<keys.length();i++)
		{
			char key=keys.charAt(i);
			// Keys are 47 design units apart and 44 wide. With a 960-pixel-wide frame scaleX is 2,
			// so key i starts at 2*(5+47*i), e.g. 104 pixels for i=1.
			fsButton button=createButton(String.valueOf(key), buttonNormal, buttonPressed,scaleRect(margin+keyWidth*i, margin, keyHeight-3, keyHeight-3), keyListener);
			button.setTag(String.valueOf(key));
			this.keys.add(button);
		}
		keys="asdfghjkl";
		for (int i=0;i<keys.length();i++)
		{
			char key=keys.charAt(i);
			// Each lower row starts further right (30, then 75) and one key pitch lower.
			fsButton button=createButton(String.valueOf(key), buttonNormal, buttonPressed,scaleRect(30+keyWidth*i, margin+keyWidth, keyHeight-3, keyHeight-3), keyListener);
			button.setTag(String.valueOf(key));
			this.keys.add(button);
		}
		keys="zxcvbnm";
		for (int i=0;i<keys.length();i++)
		{
			char key=keys.charAt(i);
			fsButton button=createButton(String.valueOf(key), buttonNormal, buttonPressed,scaleRect(75+keyWidth*i, margin+keyWidth*2, keyHeight-3, keyHeight-3), keyListener);
			button.setTag(String.valueOf(key));
			this.keys.add(button);
		}
		shiftButton=createButton("切换", buttonNormal, buttonPressed,scaleRect(margin, margin+keyWidth*2, 72, keyHeight-3), shiftListener);
		backButton=createButton("退格", buttonNormal, buttonPressed,scaleRect(25+keyWidth*8, margin+keyWidth*2, 77, keyHeight-3), backListener);
		// Space shares keyListener, so its tag " " is appended like a letter.
		spaceButton=createButton("空格", spaceNormal, spacePressed,scaleRect(75, margin+keyWidth*3, 300, keyHeight-3),keyListener);
		okButton=createButton("确定", buttonNormal, buttonPressed,scaleRect(380, margin+keyWidth*3, 100, keyHeight-3), enterListener);
		spaceButton.setTag(" ");
		refreshKeys(MODE_LOWER);
	}
	fsButton shiftButton;
	fsButton backButton;
	fsButton spaceButton;
	fsButton okButton;
	public CGRect scaleRect(float x,float y,float width,float height)
	{
		return new CGRect(scaleX*x, scaleY*y, scaleX*width, scaleY*height);
	}
	
	public View.OnClickListener onClick;
	public void setOnClick(View.OnClickListener onClick)
	{
		this.onClick=onClick;
	}
	
	public String text="";
	
	public fsButton createButton(String text,String buttonNormal,String buttonPressed,CGRect rect,View.OnClickListener onClick)
	{
		fsButton button=new fsButton(rect,context);
		button.messageId=0;
		button.text=text;
		button.textColor=-16777216;
		if (button.normalImage==null)
			button.normalImage=anUtils.loadScaledDrawable(buttonNormal,rect.width,rect.height);
		if (button.pressedImage==null)
			button.pressedImage=anUtils.loadScaledDrawable(buttonPressed,rect.width,rect.height);
		button.onClick=onClick;
		addChild(button);
		return button;
	}

	/**
	 * Buttons in keys are relabelled in creation order, so each mode string needs one character
	 * per button, 26 in all. The tag is updated too, because keyListener reads the tag, not the
	 * label.
	 */
	public void refreshKeys(int mode)
	{
		String keys;
		if (mode==MODE_LOWER)
		{
			if (useUmlaut)
				keys="qwertyuiopasdfghjklzxcübnm";
			else
				keys="qwertyuiopasdfghjklzxcvbnm";
		}
		else if (mode==MODE_UPPER)
		{
			keys="QWERTYUIOPASDFGHJKLZXCVBNM";
		}
		else
			keys="1234567890,.;:?!@#$'&*()-+";
		for (int i=0;i<this.keys.size();i++)
		{
			char key=keys.charAt(i);
			this.keys.get(i).text=String.valueOf(key);
			this.keys.get(i).setTag(String.valueOf(key));
		}
	}
	View.OnClickListener shiftListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				// Cycles 0, 1, 2 and back to 0, matching MODE_LOWER, MODE_UPPER and MODE_SYMBOL.
				mode=(mode+1)%3;
				refreshKeys(mode);
			}
			catch (Exception ex)
			{}
		}
	};
	View.OnClickListener keyListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				text+=v.getTag().toString();
					fireKey(v.getTag().toString());
				}
			catch (Exception ex)
			{}
		}
	};
	View.OnClickListener backListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				// On empty text, substring throws and the catch swallows it, so no "back" is
				// fired.
				text=text.substring(0,text.length()-1);
				fireKey("back");
			}
			catch (Exception ex)
			{}
		}
	};
	List<fsButton> keys=new ArrayList<fsButton>();
	void fireKey(String text)
	{
		if (onClick!=null)
		{
			View v=new View(context);
			v.setTag(text);
			onClick.onClick(v);
		}
	}
	View.OnClickListener enterListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				fireKey("return");
				text="";
				visible=false;
			}
			catch (Exception ex)
			{}
		}
	};
}
