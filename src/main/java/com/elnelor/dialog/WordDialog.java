package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsTimer;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.List;

/**
 * 单词点读: the words of the lesson whose word zone was tapped, or of the whole book, one row each
 * (spelling, phonetic, meaning, example); a tap on a row plays the word's stretch of its sound.
 */
public class WordDialog extends BaseDialog {

	LocalDatabase localDb;
	String lesson;
	List<WORD_INFO> words = new ArrayList<WORD_INFO>();
	fsListView wordList;
	anAudio audio;
	volatile boolean open = true;
	volatile boolean polling;
	volatile long playEnd;

	public WordDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		super(context, resources, handler, rect);

		if( anUtils.isNotTallScreen() )
			setDesignSize( 640, 853 );
		else if( anUtils.isTallScreen() )
			setDesignSize( 640, 1136 );
		else
			setDesignSize( 640, 960 );
		setBackgroundImage("word_back.png");

		localDb = GlobalCache.database;
		// An empty lesson name shows the title 单词点读 instead.
		lesson = localDb.takeWordLesson();
		localDb.loadWords(lesson, words);
		audio = new anAudio(context, null);

		createButton( "", 50, 50, 100, 100,
				"btn_backhome.png", "btn_backhome.png",
				backListener );
		addText( lesson.equals("") ? "单词点读" : lesson, makeRect(320, 50, 400, 60),
				Color.BLACK, titleSize, 0 );

		int top = 110;
		int height = screen.getHeight() - top - 30;
		addImage( "list_back.png", 320, top + height/2, 600, height + 30 );
		wordList = new fsListView( makeRect( 320, top + height/2, 580, height ) );
		// Same 110 design units as each row's rect.
		wordList.itemHeight = (int)dp(110);
		addChild(wordList);
		for( int i=0; i<words.size(); i++ ) {
			WORD_INFO w = words.get(i);
			fsItemView item = new fsItemView( makeItemRect( 0, 0, 580, 110 ), context );
			item.bindItem(i, wordListener);
			addText( w.spelling, makeItemRect( 20, 10, 250, 50 ), Color.BLACK, 28, -1, item );
			addText( w.phonetic, makeItemRect( 270, 10, 240, 50 ), Color.DKGRAY, fontSize, -1, item );
			addText( w.meaning, makeItemRect( 20, 60, 170, 40 ), Color.BLACK, fontSize, -1, item );
			addText( w.example, makeItemRect( 190, 60, 380, 40 ), Color.DKGRAY, bigTextSize, -1, item );
			// The split line fills the row's last 4 units (106 to 110).
			fsImage line = new fsImage( makeItemRect( 0, 106, 580, 4 ) );
			line.show(resources, "split_line.png");
			item.addChild(line);
			wordList.addItem(item);
		}
	}

	/** Plays the word's stretch of its sound and marks its row until the stretch ends. */
	void playWord(int idx) {
		WORD_INFO w = words.get(idx);
		wordList.setSelectedIndex(idx);
		audio.startPosition = w.startIndex;
		audio.endPosition = w.endIndex;
		// The stretch length plus 500 ms grace, with startIndex and endIndex taken as ms: 1200 to
		// 2000 ends the row 1.3 s from now.
		playEnd = System.currentTimeMillis() + (w.endIndex - w.startIndex) + 500;
		// One poll chain at a time; a tap while it runs only moves playEnd, which the running
		// chain reads.
		if( !polling ) {
			polling = true;
			new fsTimer(100, false, pollListener);
		}
		audio.playByName(w.text);
	}

	@Override
	public void closeDialog() {
		// Lets a running poll chain end without touching the player again.
		open = false;
		audio.stop();
		super.closeDialog();
	}

	View.OnClickListener backListener = new View.OnClickListener() {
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

	View.OnClickListener wordListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				playWord( StrCls.parseInt(view.getTag().toString()) );
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Polled every 100 ms while a word plays: checkCompletion stops the sound at the word's end.
	 * Past the stretch's length (the player may have ended on its own) the sound stops too.
	 */
	View.OnClickListener pollListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// The timer fires once, so the chain re-arms itself every 100 ms while the word
				// still plays and before its deadline.
				if( open && !audio.checkCompletion() && System.currentTimeMillis() < playEnd ) {
					new fsTimer(100, false, pollListener);
					return;
				}
				// Stops only on the deadline; when checkCompletion reported the end, the player
				// has stopped already.
				if( open && System.currentTimeMillis() >= playEnd )
					audio.stop();
				wordList.setSelectedIndex(-1);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			// Cleared even after an exception, so a later tap can start a new chain.
			polling = false;
		}
	};

}
