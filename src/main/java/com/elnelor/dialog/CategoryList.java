/*
 * Builds a scaled, scrollable list of lessons and their parts, where each row shows a title and a
 * bracketed category, and reports the tapped row's lesson id to an outside listener. The
 * constructor scales the design-size frame, adds a background image and a list view, then calls
 * loadLessons. loadLessons fills items from the database and calls rebuildList, which creates one
 * row view per item. A tap goes through itemClickListener, which parses the row's tag as an index,
 * highlights that row and forwards a new View tagged with the item's lessonId to
 * categoryClickListener.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.struct.LESSON_INFO;

import java.util.ArrayList;
import java.util.List;

public class CategoryList extends fsItemView {
	public View.OnClickListener categoryClickListener;
	
	int rowHeight, fontSize;
	fsListView listView;
	float scaleX, scaleY;
	CGRect sourceFrame;

	LocalDatabase database;
	List<CategoryItem> items = new ArrayList<CategoryItem>();
	public Resources resources;
	
	/**
	 * frame is in design units: the superclass gets it multiplied by scaleX and scaleY, while
	 * sourceFrame keeps the unscaled copy that rebuildList lays out rows against, e.g. width 340
	 * at scaleX 2 becomes 680.
	 */
	protected CategoryList(Context context, Resources res, CGRect frame, int rowHeight, int fontSize, 
			float scaleX, float scaleY) {
		super(new CGRect(
				frame.x*scaleX,
				frame.y*scaleY, 
				frame.width*scaleX, 
				frame.height*scaleY), 
				context);
		
		this.sourceFrame = frame;
		this.resources = res;
		this.rowHeight = rowHeight;
		this.fontSize = fontSize;
		
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// GlobalCache.database must be assigned before construction, because loadLessons runs at
		// the end of this constructor and calls into it.
		this.database = GlobalCache.database;
		
		addImage("category_back.png", scaleRect(0,0,frame.width,frame.height));
		// The list is inset 2 design units from each side of the background image.
		this.listView = new fsListView(scaleRect(2,0,frame.width-4,frame.height));
		this.listView.itemHeight = (int)(rowHeight*scaleY);
		addChild(this.listView);
		
		loadLessons();
	}
	
	/**
	 * Converts a design-unit rectangle to screen units, e.g. with scaleX 1.5 and scaleY 2,
	 * (10,10,100,50) becomes (15,20,150,100).
	 */
	public CGRect scaleRect(int left, int top, int width, int height) {
		return new CGRect(scaleX*left,scaleY*top, scaleX*width, scaleY*height);
	}
	
	public CGRect scaleRect(float left, float top, float width, float height) {
		return new CGRect(scaleX*left,scaleY*top, scaleX*width, scaleY*height);
	}
	
	public fsImage addImage(String image, CGRect rect) {
		fsImage child = new fsImage(rect);
		child.show(resources, image);
		addChild(child);
		return child;
	}
	
	public fsButton addButton(String text, CGRect frame, String normalImage, String pressedImage, View.OnClickListener onClick) {
		fsButton btn = new fsButton(frame,context);
		btn.messageId=0;
		btn.text = text;
		btn.setNormalImage(normalImage);
		btn.setPressedImage(pressedImage);
		btn.onClick = onClick;
		addChild(btn);
		return btn;  
	}

	/**
	 * Rebuilds items from scratch: each lesson adds a row keyed by its partCount, then one row per
	 * part keyed by the part's index; each row's category is looked up with the same key.
	 */
	public void loadLessons() {
		items.clear();
		
		List<LESSON_INFO> lessons = new ArrayList<LESSON_INFO>();
		int count = database.loadLessons(lessons);
		// The loop is bounded by the count returned from the database, not by lessons.size().
		for (int i=0; i<count; i++) {
			LESSON_INFO one = lessons.get(i);
			// trim drops the joining space when title or path is empty.
			String title = one.title+" "+one.path;
			String category = database.getCategory(one.partCount);
			addItem(title.trim(),one.partCount,category);
			
			for (int j=0; j<one.parts.size(); j++)
			{
				title = one.parts.get(j).path+" "+one.parts.get(j).title;
				int tag = one.parts.get(j).index;
				category = database.getCategory(tag);
				addItem(title.trim(),tag,category);
			}
		}
		rebuildList();
	}

	void addItem(String title, int lessonId, String category) {
		CategoryItem one = new CategoryItem();
		one.title = title;
		one.lessonId = lessonId;
		one.category = category;
		items.add(one);
	}

	void rebuildList() {
		listView.clear();
		for (int i=0; i<items.size(); i++)
		{
			CategoryItem one = items.get(i);
			
			// Every row is 340 design units wide and rowHeight tall, whatever the list width.
			fsItemView btn = new fsItemView(scaleRect(0,0,340, rowHeight), context);
			btn.bindItem(i,itemClickListener);
			
			// The title stops 80 units short of the right edge, leaving room for the 50-wide
			// category label that starts 50 units from the edge.
			fsLabel title = new fsLabel(scaleRect(20,10,sourceFrame.width-80,rowHeight-20));
			title.textSize = fontSize;
			title.text = one.title;
			btn.addChild(title);
			
			fsLabel lbl = new fsLabel(scaleRect(sourceFrame.width-50,10,50,rowHeight-20));
			lbl.textSize = fontSize;
			lbl.text = String.format("[%s]", one.category);
			btn.addChild(lbl);
			
			fsImage line = new fsImage(scaleRect(10,rowHeight-10,320,10));
			line.show(resources, "split_line.png");
			btn.addChild(line);
			
			listView.addItem(btn);
		}
	}
	
	/**
	 * A missing tag or a failed parse is caught and printed, so the tap is ignored.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				String itemTag = v.getTag().toString();
				int value = StrCls.parseInt(itemTag);
				onItemClicked(value);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	void selectRow(int index) {
		// Out-of-range indexes are silently ignored.
		if (index>=0 && index<items.size()) {			
			this.listView.setSelectedIndex(index);
		}
	}
	
	/**
	 * items.get throws for an index outside items; when the call comes from itemClickListener,
	 * that exception is caught there.
	 */
	void onItemClicked(int index) {
		selectRow(index);
		if (this.categoryClickListener!=null) {
			CategoryItem one = items.get(index);
			// The lesson id arrives as the tag of a throwaway View, so the listener must read
			// getTag() rather than rely on which view it receives.
			View vTag = new View(context);
			vTag.setTag(one.lessonId);
			this.categoryClickListener.onClick(vTag);
		}
	}
}
