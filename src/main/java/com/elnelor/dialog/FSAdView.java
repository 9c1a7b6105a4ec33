/*
 * Shows a horizontal strip of square ad tiles whose images are cached as local files. Callers
 * register ads with addAd and set cacheDir and baseUrl. startDownload then fetches missing images
 * on a background thread, and rebuildList builds one tile per ad from whatever cached files exist.
 * isDownloaded reports whether every image file is present. A tile tap passes that tile's view to
 * clickListener, and getTitle and getLink map a tile index back to its ad.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.View;

import com.elnelor.common.FileCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;

import java.util.ArrayList;
import java.util.List;

public class FSAdView extends fsItemView {
	protected Context context;
	
	fsListView listView;
	
	String baseUrl, cacheDir;
	public Resources resources;
	int itemSize;
	List<AdItem> ads = new ArrayList<AdItem>();
	LocalDatabase database;
	View.OnClickListener clickListener;
	public boolean downloaded = false;

	protected FSAdView(CGRect frame, Context ctx) {
		super(frame,ctx);
		context = ctx;
		// itemSize sets the list's itemHeight and the size of each tile's image and caption.
		itemSize = frame.getSize();
		listView = new fsListView(new CGRect(0,0,frame.width,frame.height));
		listView.itemHeight = itemSize;
		listView.horizontal = true;
		clickListener = null;
		addChild(listView);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	public void setCacheDir(String path) {
		cacheDir = path;
	}
	
	public void setBaseUrl(String url) {
		baseUrl = url;
	}
	
	public void addAd(String title, String fileName, String link) {
		AdItem one = new AdItem();
		one.title = title;
		one.fileName = fileName;
		one.link = link;
		one.tag = ads.size();
		ads.add(one);
	}
	
	/**
	 * Each call starts a new thread and returns at once, so the files appear later.
	 */
	public void startDownload() {
		DownloadTask task = new DownloadTask();
		new Thread(task).start();
	}
	
	public boolean isDownloaded() {
		for (int i=0; i<ads.size(); i++) {
			AdItem one = ads.get(i);
			// The cache path is cacheDir directly followed by "down_" and the file name, so
			// cacheDir needs its trailing separator; with no ads this returns true.
			String pathDown = String.format("%sdown_%s", cacheDir, one.fileName);
			if (!FileCls.exists(pathDown)) return false;
		}
		return true;
	}
	
	
	class DownloadTask implements Runnable {
		
		public DownloadTask() {
		}

		@Override
		public void run() {
			try {
				// An exception stops the whole loop, leaving later ads undownloaded until the next
				// run.
				for (int i=0; i<ads.size(); i++)
				{
					AdItem one = ads.get(i);
					String pathDown = String.format("%sdown_%s", cacheDir, one.fileName);
					// Files already cached are skipped, so repeated runs fetch only the missing
					// ones.
					if (!FileCls.exists(pathDown))
					{
						// baseUrl is joined to the file name without a separator, so it must end
						// with one.
						String url = baseUrl+one.fileName;
						FileCls.download(url, pathDown, 5000);
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void rebuildList() {
		listView.clear();
		
		for (int i=0; i<ads.size(); i++) {
			AdItem one = ads.get(i);
			// Each tile is 340 wide and itemSize tall; its image is inset by 1 on every side.
			fsItemView btn = new fsItemView(new CGRect(0.0f,0.0f,340.0f,itemSize),context);
			btn.bindItem(i,itemClickListener);
			String pathDown = String.format("%sdown_%s", cacheDir, one.fileName);
			
			fsImage img = new fsImage(new CGRect(1.0f,1.0f,itemSize-2,itemSize-2));
			img.loadFromFile(pathDown);
			btn.addChild(img);
					
			// The caption covers the bottom fifth of the tile, e.g. itemSize 100 puts it at y 80
			// with height 20.
			fsLabel title = new fsLabel(new CGRect(0,itemSize*0.8f,itemSize,itemSize*0.2f));
			title.textSize = 10;
			title.text = one.title;
			title.align = 0;
			title.backgroundColor = 0x80AAAAAA;
			btn.addChild(title);
			
			listView.addItem(btn);
		}
	}

	/**
	 * Throws for an index outside ads.
	 */
	public String getTitle(int index) {
		AdItem one = ads.get(index);
		return one.title;
	}
	
	public String getLink(int index) {
		AdItem one = ads.get(index);
		return one.link;
	}
	
	/**
	 * A null tag makes toString throw, which is caught and printed, so the tap is dropped; the
	 * parsed number is not used, and clickListener receives the original tile view.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				String itemTag = v.getTag().toString();
				StrCls.parseInt(itemTag);
				if (clickListener!=null)
					clickListener.onClick(v);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

}
