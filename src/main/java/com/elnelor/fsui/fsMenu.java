/*
 * Builds a menu panel from a background image and a list view, scaling design-unit rectangles by
 * scaleX and scaleY. Entries are collected with addItem and only become rows when rebuild
 * recreates the list items. Each row is a label over a split-line image, bound to its index.
 * Tapping a row highlights it and reports the entry's tag to clickListener as the tag of a new
 * View.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;

public class fsMenu extends fsItemView {

	fsListView listView;
	public View.OnClickListener clickListener;
	int itemHeight;
	int textSize;
	int textColor;

	public fsMenu(Context context,Resources res, CGRect rect, String bgImg,int itemHeight,int textSize,int textColor,float scaleX,float scaleY) {
		super(new CGRect(scaleX*rect.x, scaleY*rect.y, scaleX*rect.width, scaleY*rect.height),context);
		this.originalRect=rect;
		resources=res;
		this.itemHeight=itemHeight;
		this.textSize=textSize;
		this.textColor=textColor;
		this.scaleX=scaleX;
		this.scaleY=scaleY;
		createImage(bgImg, scaleRect(0.0F, 0.0F, rect.width, rect.height));
		listView=new fsListView(scaleRect(2.0F, 0.0F, rect.width-4, rect.height));
		// The row height is scaled to pixels, since fsListView stacks items by this value.
		listView.itemHeight=(int) (itemHeight*scaleY);
		addChild(listView);
	}
	
	CGRect originalRect;
	float scaleX;
	float scaleY;
	public CGRect scaleRect(int x,int y,int width,int height)
	{
		return new CGRect(scaleX*x, scaleY*y, scaleX*width, scaleY*height);
	}
	public CGRect scaleRect(float x,float y,float width,float height)
	{
		return new CGRect(scaleX*x, scaleY*y, scaleX*width, scaleY*height);
	}
	
	@Override
	public void setFrame(CGRect rect) {
		// Callers pass design units, and the rectangle is scaled here before the frame is set.
		super.setFrame(new CGRect(scaleX*rect.x, scaleY*rect.y, scaleX*rect.width, scaleY*rect.height));
	}
	public Resources resources;
	public fsImage createImage(String image,CGRect rect)
	{
		fsImage imageView=new fsImage(rect);
		imageView.show(resources,image);
		addChild(imageView);
		return imageView;
	}
	
	public fsButton createButton(String text,CGRect rect,String image,String pressImage,View.OnClickListener onClick)
	{
		fsButton button=new fsButton(rect,context);
		button.messageId=0;
		button.text=text;
		button.setNormalImage(image);
		button.setPressedImage(pressImage);
		button.onClick=onClick;
		addChild(button);
		return button;
	}


	public void addItem(String text,String tag)
	{
		MenuEntry entry=new MenuEntry();
		entry.text=text;
		entry.tag=tag;
		items.add(entry);
	}
	public void addItem(String text)
	{
		// The default tag is the entry's index as a string, e.g. "0" for the first entry.
		addItem(text,String.valueOf(items.size()));
	}
	
	public void rebuild()
	{
		// Clearing first drops the old rows and the selection, so calling rebuild again does not
		// duplicate rows.
		listView.clear();
		for (int n=0;n<items.size();n++)
		{
			MenuEntry entry=items.get(n);
			// This frame is replaced when listView.addItem positions the row.
			fsItemView itemView=new fsItemView(scaleRect(0.0F, 0.0F, originalRect.width, itemHeight),context);
			// The row's tag is its index n, which itemListener parses back to find the entry.
			itemView.bindItem(n, itemListener);
			fsLabel label=new fsLabel(scaleRect(20.0F, 5.0F, originalRect.width-20, itemHeight-20));
			label.textSize=textSize;
			label.text=entry.text;
			label.textColor=textColor;
			itemView.addChild(label);
			fsImage split=new fsImage(scaleRect(10, itemHeight-10, 320, 10));
			split.show(resources,"split_line.png");
			itemView.addChild(split);
			listView.addItem(itemView);
		}
	}

	void setSelection(int index)
	{
		if (index>=0 && index<items.size())
			listView.setSelectedIndex(index);
	}
	
	 View.OnClickListener itemListener=new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				try
			{
				String tag=v.getTag().toString();
				int index=StrCls.parseInt(tag);
				onItemSelected(index);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			}
		};
		/**
		 * setSelection ignores out-of-range indices, while items.get needs an index in range.
		 */
		void onItemSelected(int index)
		{
			setSelection(index);
			if (clickListener!=null)
			{
				MenuEntry entry=items.get(index);
				View v=new View(context);
				v.setTag(entry.tag);
				clickListener.onClick(v);
			}
			
		}
	
		List<MenuEntry> items=new ArrayList<MenuEntry>();

}
