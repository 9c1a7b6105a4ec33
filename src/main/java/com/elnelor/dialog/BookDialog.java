/*
 * Builds the lesson list screen for the current book and sends taps on it to the reading, word,
 * test or purchase dialogs. The constructor writes the book's ini files, opens the book, loads the
 * screen layout and lessons, sets each lesson's lock flag, then builds the rows and the practice
 * buttons. The click listeners read a row's index and last touch position and pass them to
 * handleLessonTap or handlePartTap. Those methods first call promptPurchaseIfLocked and only open
 * a dialog for unlocked lessons. The lessons list, lessonCount and the lock flags are filled in
 * the constructor and read later by every click path.
 */
package com.elnelor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGPoint;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.PART_INFO;
import com.elnelor.struct.UI_INFO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookDialog extends BaseDialog {

	SyncClient syncClient;
	
	LocalDatabase localDb;
	KeyData keyData;
	DebugCls debugCls;
	/**
	 * Filled by loadLessons in the constructor; each entry's finished flag is used as the lock
	 * marker for its row.
	 */
	List<LESSON_INFO> lessons = new ArrayList<LESSON_INFO>();
	/**
	 * Count returned by loadLessons; every loop over lessons uses this value rather than
	 * lessons.size().
	 */
	int lessonCount;
	/**
	 * Set only in applyLessonLocks, when the book info loads and the service right check fails;
	 * otherwise it stays 0, so the trial notice check below fails for any positive current time.
	 */
	int trialEndTime;
	/**
	 * Rows are added in lesson order, so a row's position in this view equals its lesson index.
	 */
	fsListView lessonList;
	
	public BookDialog(Context context, Resources resources,
			Handler handler, CGRect rect) {
		super(context, resources, handler, rect);
		
		long started = System.currentTimeMillis();
		
		// Picks one of three design heights for a 640-wide layout, based on the screen shape.
		if( anUtils.isNotTallScreen() )
			setDesignSize( 640, 853 );
		else if( anUtils.isTallScreen() )
			setDesignSize( 640, 1136 );
		else
			setDesignSize( 640, 960 );
		
		syncClient = GlobalCache.syncClient;
		localDb = GlobalCache.database;
		keyData = GlobalCache.keyData;
		debugCls = GlobalCache.debug;
		
		int now = StrCls.currentTime();
		// A fresh login is sent when more than 6 hours (21600 seconds) have passed since the value
		// held in lastLoginTime.
		if( now > syncClient.lastLoginTime + 6*3600 )
			syncClient.sendLogin(); 
		
		String bookCode = localDb.getBookCode();
		
		String[] files = { "book", "page", "wave", "wordlessoninfo", "txt" };
		// Writes each of the five per-book ini files, for example "xx_book.ini", before openBook
		// reads the book.
		for( int i=0; i<files.length; i++ ) {
			anUtils.writeRawToBaseDir( bookCode + "_" + files[i] + ".ini" );
		}
		localDb.openBook( bookCode );
		
		String device;
		if( anUtils.isNotTallScreen() )
			device = "ipad";
		else if( anUtils.isTallScreen() )
			device = "iphone5";
		else
			device = "iphone4s";
		// The device name must match the screen branch used for setDesignSize above, so the UI info
		// loaded for it fits the 853, 1136 or 960 height.
		localDb.loadUiInfo(device);
		UI_INFO ui = localDb.uiInfo;
		
		String[] captionParts = StrCls.split(ui.caption, ",");
		addButtonFontName(ui.fontName);
		// Lessons must be loaded before applyLessonLocks runs, because that method writes the lock
		// flag on entries 0 to lessonCount-1.
		lessonCount=localDb.loadLessons(lessons);
		// A non-empty free-lesson value from keyData replaces the hint from the UI info, so it
		// decides which lessons stay open.
		if( !keyData.getFreeLesson().equals("") )
			ui.hint = keyData.getFreeLesson();
		applyLessonLocks(ui.hint);
		
		// Only captionParts[0] is used. If caption is empty, whether index 0 exists depends on
		// StrCls.split.
		addLabel(captionParts[0], ui.offset.x, ui.offset.y, 300, 30);
		
		// trial notice
		boolean paid = localDb.isBookPurchased(bookCode);
		// The notice shows only for an unpaid book whose trial end still lies ahead of the local
		// current time.
		if( !paid && now <= trialEndTime ) {
			// trialEndTime is in seconds; Date reads milliseconds.
			String expire_date = StrCls.formatDate( new Date(trialEndTime * 1000L) );
			String msg = String.format( "本册所有课程开放免费试用，有效期至%s。", 
					expire_date );
			addLabel( msg, 
				anUtils.isNotTallScreen() ? 120 : 50, 
				ui.offset.y + (anUtils.isNotTallScreen() ? 30 : 50), 550, 30 );
		}
		
		createButton( "", 50, 50, 100, 100, 
				"btn_backhome.png", "btn_backhome.png", 
				backHomeListener );
		
		addImage( "list_back.png", ui.position.x, ui.position.y, 
				50+ui.marginLeft, 30+ui.marginTop );
		// The list takes the same rectangle as the background image, minus the 50 and 30 extra
		// added to that image's size.
		lessonList = new fsListView( makeRect( 
			ui.position.x, ui.position.y, 
			ui.marginLeft, ui.marginTop ) );
		lessonList.itemHeight = (int)dp(100);
		addChild(lessonList);
		// With full access the layout is forced to the two-part row style, whatever align the UI
		// info gave.
		if( localDb.isFullAccess() )
			ui.align = 1;
		if( ui.align == 0 )
			addLessonRows(ui.marginLeft);
		else
			addLessonRowsWithParts(ui.marginLeft);
		
		// bookCode must have at least two characters, or substring throws here.
		String prefix = bookCode.substring(0,2);
		if( prefix.equals("ma") && localDb.isFullAccess() )
			ui.visible = false;
		
		// When visible is false, the practice buttons, the word icons in the rows and the word-tap
		// branch in the tap handlers are all skipped.
		if( ui.visible ) {
			fsButton btn = createButton( "综合随机练习", ui.padding.x, ui.padding.y, 
				ui.fontSize, ui.lineSpacing, 
				"btn_round.png", "btn_round.png", 
				mixedPracticeListener );
			btn.textSize = anUtils.isNotTallScreen() ? bigTextSize : smallTextSize;
			
			btn = createButton("重点难点练习", ui.margin.x, ui.margin.y, ui.fontSize, ui.lineSpacing, 
				"btn_round.png", "btn_round.png", 
				hardPracticeListener );
			btn.textSize = anUtils.isNotTallScreen() ? bigTextSize : smallTextSize;
			// The word-reading button is added only when the layout gives it a positive x
			// position.
			if( ui.anchor.x > 0 ) {
				btn = createButton("单词点读", ui.anchor.x, ui.anchor.y, 180, ui.lineSpacing, 
					"btn_round.png", "btn_round.png", 
					wordReadListener );
				btn.textSize = anUtils.isNotTallScreen() ? bigTextSize : smallTextSize;
			}
		}
		
		if( ui.pivot.x > 0 && !localDb.isFullAccess() ) {
			fsButton btn = createButton("活动手册", ui.pivot.x, ui.pivot.y, 180, ui.lineSpacing, 
				"btn_round.png", "btn_round.png", 
				activityManualListener );
			btn.textSize = anUtils.isNotTallScreen() ? bigTextSize : smallTextSize;
		}
		
		// Logs how many milliseconds the whole constructor took.
		log( String.format( "8:%d", System.currentTimeMillis()-started ));
	}
	
	/**
	 * Marks lessons locked or open and picks the selected lesson and part. Full access or a paid
	 * or in-trial book opens every lesson and clears the selection to -1.
	 */
	void applyLessonLocks( String hint ) {
		if( localDb.isFullAccess() ) { 
			// full
			for( int i=0; i<lessonCount; i++ ) 
				lessons.get(i).finished = false;
			localDb.selectedLesson = -1;
			localDb.selectedPart = -1;
		}
		else {
			boolean paid = false;
			String bookCode = localDb.getBookCode();
			BOOK_INFO info = new BOOK_INFO();
			// When the book info can't be loaded, paid stays false and every lesson except those
			// in the hint stays locked.
			if( localDb.loadBookInfo( bookCode, info ) ) {
				paid = keyData.checkServiceRight(info.tag);
				if( !paid ) {
					// The trial end is compared with server time here, so the device clock can't
					// extend it.
					trialEndTime = keyData.getExpireTimePart(info.tag);
					int now = syncClient.getServerTime();
					if( now <= trialEndTime )
						paid = true;
				}
			}
			if( paid ) { 
				// free
				for( int i=0; i<lessonCount; i++ ) 
					lessons.get(i).finished = false;
				localDb.selectedLesson = -1;
				localDb.selectedPart = -1;
			}
			else {
				// Locks every lesson first, then reopens the ones listed in the hint.
				for( int i=0; i<lessonCount; i++ ) 
					lessons.get(i).finished = true;
				
				// set free flags by free hint
				String[] frees = StrCls.split(hint,",");
				// Hint numbers are 1-based: a hint of "1,3" opens lessons at index 0 and 2 and
				// leaves the rest locked.
				for( int i=0; i<frees.length; i++ ) {
					int free = StrCls.parseInt( frees[i] );
					lessons.get(free-1).finished = false;
				}
				
				// select the first locked lesson
				for( int i=0; i<lessonCount; i++ ) {
					if( lessons.get(i).finished ) {
						// Stops at the first locked lesson, so the selection points to the lowest
						// locked index.
						localDb.selectedPart = lessons.get(i).partCount;
						localDb.selectedLesson = i;
						return;
					}
				}
				// Reached when the hint opened every lesson, leaving nothing locked to select.
				localDb.selectedLesson = -1;
				localDb.selectedPart = -1;
			}
		}
	}
	
	/**
	 * Builds one row per lesson showing up to two part names side by side; w is the row width
	 * taken from the UI margin.
	 */
	void addLessonRowsWithParts(int w) {
		
		for( int i=0; i<lessonCount; i++ ) {
			String left="", right="";
			LESSON_INFO le = lessons.get(i);
			// A lesson with no parts leaves both part labels empty; one part fills only the left
			// label.
			if( le.parts.size() > 0 ) {
				PART_INFO part = le.parts.get(0);
				left = String.format( "%s %s", part.path, part.title );
			}
			if( le.parts.size() > 1 ) {
				PART_INFO part = le.parts.get(1);
				right = String.format( "%s %s", part.path, part.title);
			}
			
			String lock = "transport_icon.png";
			if( le.finished )
				lock = "lock.png";
			
			// The row is bound to its lesson index, which lessonPartListener later reads back from
			// the view's tag.
			fsItemView item = new fsItemView(
				makeItemRect( 0, 0, w, 100 ), context );
			item.bindItem(i, lessonPartListener);
			
			fsLabel lbl = new fsLabel( makeItemRect( 10, 15, 500, 30 ) );
			lbl.textSize = 20;
			lbl.text = le.title + " " + le.path;
			item.addChild(lbl);
			
			lbl = new fsLabel( makeItemRect( 10, 50, 250, 30 ) );
			lbl.textSize = bigTextSize;
			lbl.text = left;
			item.addChild(lbl);
			
			lbl = new fsLabel( makeItemRect( 260, 50, 250, 30 ) );
			lbl.textSize = bigTextSize;
			lbl.text = right;
			item.addChild(lbl);
			
			// The word icon sits at x 470 to 550, which matches the x > 480 test in the tap
			// handlers.
			if( localDb.uiInfo.visible && le.hasWords ) {
				fsImage img = new fsImage( makeItemRect( 470, 10, 80, 50 ) );
				img.show(resources, "btn_word.png");
				item.addChild(img);
			}
			
			fsImage img = new fsImage( makeItemRect( 0, 50, w, 50 ) );
			img.show(resources, "line_70.png");
			item.addChild(img);
			img = new fsImage( makeItemRect( 0, 0, 40, 40 ) );
			img.show(resources, lock);
			item.addChild(img);
			
			lessonList.addItem(item);
		}
	}
	
	/**
	 * Builds one row per lesson with an image named by the lesson id, the title and the lock icon.
	 */
	void addLessonRows(int w) {
		for( int i=0; i<lessonCount; i++ ) {
			LESSON_INFO le = lessons.get(i);
			String lock = "transport_icon.png";
			if( le.finished )
				lock = "lock.png";
			
			fsItemView item = new fsItemView(
				makeItemRect( 0, 0, w, 100 ), context );
			item.bindItem(i, lessonOpenListener);
			
			fsImage img = new fsImage( makeItemRect( 40, 0, 80, 80 ) );
			img.show(resources, le.id);
			item.addChild(img);
			
			fsLabel lbl;
			// Without an id the title starts at x 10; with one it shifts to x 130 to clear the
			// 80-wide image at x 40.
			if( le.id.equals("") )
				lbl = new fsLabel( makeItemRect( 10, 15, 500, 30 ) );
			else
				lbl = new fsLabel( makeItemRect( 130, 15, 500, 30 ) );
			lbl.textSize = 20;
			lbl.text = le.title + " " + le.path;
			item.addChild(lbl);
			
			if( localDb.uiInfo.visible && le.hasWords ) {
				img = new fsImage( makeItemRect( 470, 10, 80, 50 ) );
				img.show(resources, "btn_word.png");
				item.addChild(img);
			}
			
			img = new fsImage( makeItemRect( 0, 50, w, 50 ) );
			img.show(resources, "line_70.png");
			item.addChild(img);
			img = new fsImage( makeItemRect( 0, 0, 40, 40 ) );
			img.show(resources, lock);
			item.addChild(img);
			
			lessonList.addItem(item);
		}
	}
	
	/**
	 * Polls the database ready flag up to 100 times, 100 ms apart, so it waits about 10 seconds at
	 * most and then returns even if the flag is still not set.
	 */
	void waitForReady() {
		for( int i=0; i<100; i++ ) {
			if( localDb.ready )
				break;
			try { Thread.sleep(100); }
			catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes this screen; any exception from closing is only printed.
	 */
	View.OnClickListener backHomeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				closeDialog();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns true and shows a yes/no alert when the lesson is locked, without waiting for the
	 * answer. Choosing yes opens the scan-to-pay dialog and choosing no does nothing.
	 */
	boolean promptPurchaseIfLocked(int idx) {
		LESSON_INFO le = lessons.get(idx);
		if( le.finished ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("提示");
            builder.setMessage("该课程需要付费，您确定现在去购买吗？");
            
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseDialog dlg = new ScanPayDialog(context, resources, handler, frame);
					showDialog(dlg,true);
				}
			});
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
            builder.show();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Listener for the single-title rows built by addLessonRows.
	 */
	View.OnClickListener lessonOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// Parses the view's tag as the lesson index, then takes that row's last touch
				// point so the handler can tell where in the row the tap landed.
				String idx = view.getTag().toString();
				int lesson = StrCls.parseInt(idx);
				
				fsItemView itemView = lessonList.getItem(lesson);
				handleLessonTap(lesson, itemView.lastX, itemView.lastY);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Shows the wait message, waits for the database, resets readState to 0 and opens the given
	 * lesson before showing the reading dialog. The progress display is hidden even when opening
	 * fails.
	 */
	void openReadDialog(int idx) {
		try {
			showWait("请等待...");
			waitForReady();
			localDb.readState = 0;
			localDb.openLesson( idx );
			ReadDialog dlg = new ReadDialog( context, resources, handler, frame );
			showDialog(dlg,true);
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		hideProgress();
	}
	
	/**
	 * Converts the touch point to local coordinates. For an unlocked lesson, a tap past x 480
	 * opens the word dialog when the lesson has words; any other tap opens the reading dialog.
	 */
	void handleLessonTap(int idx, int x, int y) {
		CGPoint pt = toLocalPoint(x,y);
		boolean locked = promptPurchaseIfLocked(idx);
		if( !locked ) {
			LESSON_INFO le = lessons.get(idx);
			if( localDb.uiInfo.visible ) {
				int p = pt.x;
				if( anUtils.isNotTallScreen() ) {}
				if( p > 480 && localDb.hasWords(le.title) ) {
					showWait("请等待...");
					try {
						BaseDialog dlg = new WordDialog(context, resources, handler, frame);
						showDialog(dlg,true);
					}
					catch( Exception e ) {
						e.printStackTrace();
					}
					hideProgress();
					return;
				}
			}
			openReadDialog(le.partCount);
		}
	}
	
	/**
	 * Listener for the two-part rows built by addLessonRowsWithParts.
	 */
	View.OnClickListener lessonPartListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String idx = view.getTag().toString();
				int lesson = StrCls.parseInt(idx);
				fsItemView itemView = lessonList.getItem(lesson);
				handlePartTap(lesson, itemView.lastX, itemView.lastY);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Works like handleLessonTap, except that it then picks which part of the lesson to read.
	 */
	void handlePartTap( int idx, int x, int y ) {
		CGPoint pt = toLocalPoint(x,y);
		boolean locked = promptPurchaseIfLocked( idx );
		if( !locked ) {
			LESSON_INFO le = lessons.get(idx);
			if( localDb.uiInfo.visible ) {
				int p = pt.x;
				if( anUtils.isNotTallScreen() ) {}
				if( p > 480 && localDb.hasWords(le.title) ) {
					showWait("请等待...");
					try {
						BaseDialog dlg = new WordDialog( context, resources, handler, frame ); 
						showDialog(dlg,true);
					}
					catch( Exception e ) {
						e.printStackTrace();
					}
					hideProgress();
					return;
				}
			}
			
			// No parts or one part decides the lesson to open directly; with two or more parts,
			// the tap position chooses between the first two.
			if( le.parts.size() == 0 ) {
				openReadDialog(le.partCount);
			}
			else if( le.parts.size() == 1 ) {
				openReadDialog(le.parts.get(0).index);
			}
			else {
				int p = pt.x;
				if( anUtils.isNotTallScreen() ) {}
				// x 262 divides the left part label, drawn at x 10, from the right one at x 260. A
				// tap at x 300 opens parts[1].
				if( p < 262 )
					openReadDialog(le.parts.get(0).index);
				else
					openReadDialog(le.parts.get(1).index);
			}
		}
	}
	
	/**
	 * Books whose code starts with "ma" open a web page through the handler instead of the
	 * random-practice test.
	 */
	View.OnClickListener mixedPracticeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String code = localDb.getBookCode();
				if( code.substring(0, 2).equals("ma") ) {
					String url = syncClient.webUrl+"user/queryappclient.php?termtype=android&query_key=优乐学习机";
					sendMessage( handler, GlobalCache.msgOpenUrl, url );
				}
				else {
					showWait("请等待...");
					waitForReady();
					// The pending state is set before the dialog is built, so the new dialog sees
					// which test mode was asked for.
					localDb.pendingState = LocalDatabase.STATE_TEST_READY;
					BaseDialog dlg = new TestReadyDialog(context, resources, handler, frame);
					showDialog(dlg, true);
				}
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			hideProgress();
		}
	};
	
	/**
	 * Opens the test dialog in STATE_TEST mode after the database reports ready.
	 */
	View.OnClickListener hardPracticeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				showWait("请等待...");
				waitForReady();
				localDb.pendingState = LocalDatabase.STATE_TEST;
				BaseDialog dlg = new TestDialog(context, resources, handler, frame);
				showDialog(dlg, true);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			hideProgress();
		}
	};
	
	/**
	 * Opens the word dialog for the whole book after waiting for the database.
	 */
	View.OnClickListener wordReadListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				showWait("请等待...");
				waitForReady();
				BaseDialog dlg = new WordDialog(context, resources, handler, frame);
				showDialog(dlg, true);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			hideProgress();
		}
	};
	
	/**
	 * Sends the activity manual page address to the handler to open; no wait message is shown on
	 * this path.
	 */
	View.OnClickListener activityManualListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String url = syncClient.webUrl+"user/queryappclient.php?termtype=android&query_key=活动手册";
				sendMessage( handler, GlobalCache.msgOpenUrl, url );
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			hideProgress();
		}
	};
	
}
