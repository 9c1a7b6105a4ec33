package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsTimer;
import com.elnelor.fsui.fsView;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.REPEAT_MARK;
import com.elnelor.struct.REPEAT_SET;
import com.elnelor.struct.SETUI_INFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Point-reading: the open book's pages one at a time, each with its hotspots (HotView over the
 * HOT_INFO rects of a 640 x 853 page). A hotspot tap highlights it, shows its text and plays its
 * stretch of the page sound; pages past the free limit ask for the purchase. Opened by BookDialog
 * (after openLesson) and MainDialog at the last page read.
 */
public class ReadDialog extends BaseDialog {
	static final float PAGE_HEIGHT = 853.0f;
	static final int TICK_MS = 50;
	/** Repeat modes (RepeatMarkList) besides 0 (once): the sentence again and again, all sentences in turn. */
	static final int REPEAT_ONE = 1, REPEAT_ALL = 2;
	/** database.readState while play reads the page in turn. */
	static final int STATE_READING = 1;

	LocalDatabase database;
	SyncClient syncClient;
	KeyData keyData;
	anAudio audio;
	Handler mainHandler = new Handler(Looper.getMainLooper());

	int page, pageCount;
	/** freePages[p]: page p opens without the purchase. */
	boolean[] freePages;
	List<HOT_INFO> hots = new ArrayList<HOT_INFO>();
	List<HotView> hotViews = new ArrayList<HotView>();
	fsImage pageImage;
	HotView highlight, subtitle;
	fsButton playButton;
	CategoryList categoryList;
	RepeatMarkList markList;
	/** The sentence playing or last played: id = its page (0 for a mark), index, start/end ms, count = times played. */
	REPEAT_SET current = new REPEAT_SET();
	String currentSound = "", currentText = "";
	/** ReadSet: show the text of a sentence; go on to the next sentence after a tapped one. */
	boolean showText, continuous;
	boolean active, ticking, finished;

	public ReadDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		super(context, resources, handler, rect);

		if (anUtils.isNotTallScreen())
			setDesignSize(640, 853);
		else if (anUtils.isTallScreen())
			setDesignSize(640, 1136);
		else
			setDesignSize(640, 960);

		database = GlobalCache.database;
		syncClient = GlobalCache.syncClient;
		keyData = GlobalCache.keyData;
		showText = readSetting("ShowText") != 0;
		continuous = readSetting("ReadMode") != 0;
		audio = new anAudio(context, completionListener);
		// -1 means nothing played yet, so markAddClick refuses.
		current.index = -1;

		pageCount = database.loadPages();
		loadFreePages();

		pageImage = new fsImage(makeRect(center.x, center.y, screen.getWidth(), screen.getHeight()));
		addChild(pageImage);

		highlight = new HotView(0, 0, 0, 0);
		highlight.dialog = this;
		highlight.borderColor = 0xFFFF0000;
		highlight.borderWidth = 4;
		highlight.fillColor = 0x30FF0000;
		highlight.visible = false;
		addChild(highlight);

		CGRect r = makeRect(center.x, screen.getHeight() - 160, 600, 90);
		subtitle = new HotView(r.x, r.y, r.width, r.height);
		subtitle.dialog = this;
		subtitle.fillColor = 0xE0FFFFFF;
		subtitle.borderColor = 0xFF4A90D9;
		subtitle.borderWidth = 2;
		subtitle.fontSize = 20;
		subtitle.visible = false;
		addChild(subtitle);

		int panelHeight = screen.getHeight() - 330;
		categoryList = new CategoryList(context, resources, new CGRect(10, 110, 340, panelHeight), 70, smallTextSize, scale, scale);
		categoryList.categoryClickListener = categoryClick;
		categoryList.setHidden(true);
		addChild(categoryList);
		markList = new RepeatMarkList(context, resources, new CGRect(290, 110, 340, panelHeight), 70, fontSize, scale, scale);
		markList.itemClick = markClick;
		markList.setHidden(true);
		addChild(markList);

		createButton("", 50, 50, 100, 100, "btn_backhome.png", "btn_backhome.png", backListener);
		createButton("", 170, 50, 100, 100, "btn_category.png", "btn_category.png", categoryButtonClick);
		createButton("", 470, 50, 100, 100, "btn_repeat_mark.png", "btn_repeat_mark.png", markAddClick);
		createButton("", 590, 50, 100, 100, "mark_lib_n.png", "mark_lib_p.png", markListClick);
		int y = screen.getHeight() - 50;
		createButton("", 80, y, 100, 100, "btn_left_n.png", "btn_left_p.png", prevClick);
		playButton = createButton("", center.x, y, 100, 100, "btn_playread.png", "btn_playread.png", playClick);
		createButton("", 560, y, 100, 100, "btn_right_n.png", "btn_right_p.png", nextClick);

		int first = database.getLastPage();
		// The last page read is kept only if it exists and is free. Otherwise the loop runs
		// downward so the lowest free page wins, and page 1 is used when none is free.
		if (first < 1 || first > pageCount || !freePages[first]) {
			first = 1;
			for (int p = pageCount; p >= 1; p--)
				if (freePages[p])
					first = p;
		}
		// A book with no pages shows nothing.
		if (pageCount > 0)
			showPage(first);
	}

	/** A ReadSet switch as SetDialog saved it; its default state (Mode) when never saved. */
	int readSetting(String path) {
		SETUI_INFO item = database.getSetItem("ReadSet", path);
		return item == null ? 0 : item.mode;
	}

	/** The whole book is open: as MainDialog found it, by the server's rights, the service right or a running trial. */
	boolean isBought() {
		if (database.startPage < 0 || database.isFullAccess())
			return true;
		BOOK_INFO info = new BOOK_INFO();
		if (keyData == null || !database.loadBookInfo(database.getBookCode(), info))
			return false;
		if (keyData.checkServiceRight(info.tag))
			return true;
		return syncClient != null && syncClient.getServerTime() <= keyData.getExpireTimePart(info.tag);
	}

	/**
	 * A bought book opens throughout; otherwise only the pages of the lessons the lesson list
	 * leaves unlocked: the 1-based lesson numbers of the server's free list, else of the book's hint.
	 */
	void loadFreePages() {
		// One extra entry so pages index from 1; entry 0 is unused.
		freePages = new boolean[pageCount + 1];
		if (isBought()) {
			Arrays.fill(freePages, true);
			return;
		}
		// The server's free list wins whenever it is non-empty.
		String hint = keyData == null || keyData.getFreeLesson().equals("") ? database.uiInfo.hint : keyData.getFreeLesson();
		List<LESSON_INFO> lessons = new ArrayList<LESSON_INFO>();
		database.loadLessons(lessons);
		String[] frees = StrCls.split(hint, ",");
		for (int i = 0; i < frees.length; i++) {
			int free = StrCls.parseInt(frees[i]);
			// Numbers are 1-based lessons. Zero (also what non-numbers parse to) and numbers past
			// the list are skipped, so "1,3" opens lessons 1 and 3.
			if (free < 1 || free > lessons.size())
				continue;
			int index = lessons.get(free - 1).partCount;
			int last = Math.min(pageCount, database.getLessonEndPage(index));
			// Pages are clamped to 1 to pageCount, so a lesson's range cannot index outside
			// freePages.
			for (int p = Math.max(1, database.getLessonPage(index)); p <= last; p++)
				freePages[p] = true;
		}
	}

	/** A hotspot's rect of the 640 x 853 page on the page image, which fills the design area. */
	CGRect hotRect(HOT_INFO hot) {
		// Only y and height are stretched, because the page is 640 wide like the design. With a
		// 1136 design height, ky is 1136 / 853, about 1.33, so y 400 lands near 533.
		float ky = screen.getHeight() / PAGE_HEIGHT;
		return scaleRect(hot.x, hot.y * ky, hot.width, hot.height * ky);
	}

	/** Shows page p with its hotspots and keeps it as the last page read. */
	void showPage(int p) {
		// Reading stops before the turn, so the old page's sound and chain do not run on.
		setReading(false);
		page = p;
		pageImage.show(resources, database.getPageImage(p));
		// Old hotspot views must leave children before the list is cleared, or they would stay
		// drawn and unreachable.
		for (int i = 0; i < hotViews.size(); i++)
			children.remove(hotViews.get(i));
		hotViews.clear();
		database.loadHots(p, hots);
		// Inserted just above the page image so the highlight, subtitle, panels and buttons added
		// later stay on top.
		int at = children.indexOf(pageImage) + 1;
		for (int i = 0; i < hots.size(); i++) {
			CGRect r = hotRect(hots.get(i));
			HotView v = new HotView(r.x, r.y, r.width, r.height);
			v.dialog = this;
			v.borderColor = 0x804A90D9;
			hotViews.add(v);
			children.add(at + i, v);
		}
		highlight.visible = false;
		subtitle.visible = false;
		database.setLastPage(p);
	}

	/** Turns to page p; a page outside the free lessons asks for the purchase instead. */
	boolean gotoPage(int p) {
		if (p < 1 || p > pageCount)
			return false;
		if (!freePages[p]) {
			showConfirm("提示", "该课程需要付费，您确定现在去购买吗？", "确定", payClick, "取消", null);
			return false;
		}
		showPage(p);
		return true;
	}

	/** Plays hotspot i of the page: highlight, text and its stretch of the page sound. */
	void playHot(int i) {
		HOT_INFO hot = hots.get(i);
		// The first highlight jumps into place in 5 ms; later ones glide 200 ms from the previous
		// hotspot.
		highlight.animateTo(highlight.visible ? 200 : 5, hotRect(hot));
		highlight.visible = true;
		current.id = page;
		current.index = i;
		playSentence(database.getPageSound(page), hot.text, hot.startIndex, hot.endIndex);
	}

	/** Plays the mark at that position of the marks list. */
	void playMark(int index) {
		REPEAT_MARK mark = new REPEAT_MARK();
		String sound = database.loadRepeatMark(index, mark);
		// An empty sound means no mark at that position.
		if (sound.length() == 0)
			return;
		highlight.visible = false;
		// Id 0 tells sentenceEnded and markAddClick that a mark, not a page hotspot, is playing.
		current.id = 0;
		current.index = index;
		playSentence(sound, mark.label, mark.startPos, mark.endPos);
	}

	void playSentence(String sound, String text, int start, int end) {
		currentSound = sound;
		currentText = text;
		current.start = start;
		current.end = end;
		current.count = 0;
		subtitle.text = text;
		subtitle.visible = showText;
		startRange();
	}

	/** Plays the current sentence's range; checkCompletion ends it on the timer. */
	void startRange() {
		int res = anUtils.getRawId(currentSound);
		// A sound with no raw resource plays nothing and leaves active unchanged.
		if (res == 0)
			return;
		audio.loadResource(res);
		audio.setRange(current.start, current.end);
		active = true;
		armTimer();
	}

	void armTimer() {
		// Only one timer is pending at a time. checkCompletion can restart a sentence through
		// startRange while a tick is running, and this guard stops a second chain.
		if (ticking)
			return;
		ticking = true;
		new fsTimer(TICK_MS, false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted to the main handler so tick and the playback state change on the main
				// looper.
				mainHandler.post(tick);
			}
		});
	}

	Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Cleared first so armTimer can schedule the next tick. A closed dialog or a finished
			// sentence ends the chain.
			ticking = false;
			if (finished || !active)
				return;
			audio.checkCompletion();
			if (active)
				armTimer();
		}
	};

	/** The sentence has played: by the repeat mode it plays again, the next one follows, or reading stops. */
	void sentenceEnded() {
		// Cleared before anything else, so a restart below sets it again and tick re-arms.
		active = false;
		if (finished)
			return;
		current.count++;
		int mode = database.getRepeatMode();
		if (mode == REPEAT_ONE) {
			startRange();
			return;
		}
		int next = current.index + 1;
		if (current.id == 0) {
			if (mode != REPEAT_ALL)
				return;
			List<String> marks = new ArrayList<String>();
			// Only the mark count is used; past the last mark it wraps to the first.
			if (next >= database.loadRepeatMarks(marks))
				next = 0;
			playMark(next);
		}
		else if (current.id == page) {
			// The next sentence follows only while play is on, in continuous mode or under
			// repeat-all.
			if (database.readState != STATE_READING && !continuous && mode != REPEAT_ALL)
				return;
			if (next >= hots.size()) {
				if (mode != REPEAT_ALL) {
					setReading(false);
					return;
				}
				next = 0;
			}
			playHot(next);
		}
	}

	View.OnClickListener completionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				sentenceEnded();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** Play reads the page in turn (readState 1); off stops the sound. */
	void setReading(boolean on) {
		database.readState = on ? STATE_READING : 0;
		String image = on ? "btn_pauseread.png" : "btn_playread.png";
		playButton.setNormalImage(image);
		playButton.setPressedImage(image);
		if (!on) {
			audio.stop();
			active = false;
		}
	}

	@Override
	public boolean touchUp(int x, int y) {
		// Buttons and other children get the tap first.
		if (super.touchUp(x, y))
			return true;
		// a tap beside an open list closes it
		if (categoryList.visible || markList.visible) {
			categoryList.setHidden(true);
			markList.setHidden(true);
			return true;
		}
		// Searched from the top, so the later of two overlapping hotspots wins.
		for (int i = hotViews.size() - 1; i >= 0; i--) {
			if (hotViews.get(i).frame.contains(x, y)) {
				playHot(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void closeDialog() {
		// Set before stopping, so a late completion or tick does nothing.
		finished = true;
		setReading(false);
		super.closeDialog();
	}

	/** Shows the panel and hides the other one, or hides it when it is open. */
	void togglePanel(fsView panel, fsView other) {
		other.setHidden(true);
		// an open panel is hidden, a hidden one shown
		panel.setHidden(panel.visible);
	}

	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				closeDialog();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener prevClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoPage(page - 1);
		}
	};

	View.OnClickListener nextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoPage(page + 1);
		}
	};

	View.OnClickListener playClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (database.readState == STATE_READING)
					setReading(false);
				else if (hots.size() > 0) {
					setReading(true);
					playHot(0);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener payClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				setReading(false);
				BaseDialog dlg = new ScanPayDialog(context, resources, handler, dialogRect);
				showDialog(dlg, true);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener categoryButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			togglePanel(categoryList, markList);
		}
	};

	/** A row of CategoryList: its tag is the lesson (or part) index; go to its first page. */
	View.OnClickListener categoryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// gotoPage still checks the free pages, so a locked lesson asks for the purchase.
				int first = database.getLessonPage(StrCls.parseInt(v.getTag().toString()));
				categoryList.setHidden(true);
				gotoPage(first);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener markListClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Marks are reloaded only when the list is about to open.
				if (!markList.visible)
					markList.loadMarks();
				togglePanel(markList, categoryList);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** The mark button keeps the current sentence of the page as a repeat mark. */
	View.OnClickListener markAddClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A mark (id 0) or no sentence yet cannot be added.
				if (current.id <= 0 || current.index < 0) {
					showToast("请先点读一个句子");
					return;
				}
				database.addRepeatMark(currentText, currentSound, current.start, current.end);
				// Reloaded so an open list shows the new mark.
				markList.loadMarks();
				showToast("已加入重点句");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** A row of RepeatMarkList (outside edit mode): its tag is the mark's position. */
	View.OnClickListener markClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Reading stops first so the page chain does not follow the mark.
				setReading(false);
				playMark(StrCls.parseInt(v.getTag().toString()));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
