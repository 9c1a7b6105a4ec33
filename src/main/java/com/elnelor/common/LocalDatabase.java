package com.elnelor.common;

import com.elnelor.dialog.GlobalCache;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.INT_POINT;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.PART_INFO;
import com.elnelor.struct.QUEST_INFO;
import com.elnelor.struct.REPEAT_MARK;
import com.elnelor.struct.SETUI_INFO;
import com.elnelor.struct.UI_INFO;
import com.elnelor.struct.WORD_INFO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The app's database: BaseDB's tables plus the book data, the user settings and the local
 * records synced with the server. All files are CTextDB tables in dataDir:
 * main_book.ini  [Book] BookId|Title|Cover|Tag|Downloaded, [Grade] FirstIndex|CurrentIndex, [UI]
 * <book>_book.ini  [Lesson] Index|Parent|Label|Name|Icon|StartPage|EndPage|Category (a row with a
 *                  Parent is a part of the lesson whose Index it names), [UI] per device
 * [UI]           Device|Caption|FontName|Hint|Size|Position|Offset|Padding|Margin|Anchor|Pivot|
 *                MarginLeft|MarginTop|FontSize|LineSpacing|Align|Visible (points are "x,y")
 * <book>_wordlessoninfo.ini  [LessonWord] Lesson|Word
 * setui.ini      [ReadSet], [ExamSet] Path|Text|Value|Mode; [TestMode] Title; [TestItem] Name
 * The user settings (section UserSet, LastPage per book) are the ini file userset.ini.
 */
public class LocalDatabase extends BaseDB {
	public static final int STATE_TEST_READY = 1;
	public static final int STATE_TEST = 2;
	public static final int MODE_TIMED = 1;
	public static final int MAX_ITEM_INDEX = 3;
	/** Control rights granted by the server (CtrlRight bits). */
	public static final int CTRL_LOCKED = 1;
	public static final int CTRL_FULL_ACCESS = 2;
	static final String SETTINGS_FILE = "userset.ini";

	/** Names shown by TestReadyDialog: titles by test mode and item names, "|"-lists; subtitle the book. */
	public static class TestInfo {
		public String titles = "";
		public String subtitle = "";
		public String itemNames = "";
	}

	public boolean ready;
	public UI_INFO uiInfo = new UI_INFO();
	public String appKey = "";
	public int startPage;
	public int endPage = -1;
	public int offset;
	public int selectedLesson = -1;
	public int selectedPart = -1;
	public int readState;
	public int pendingState;
	public int syncState;
	public int testMode;
	public int testItem;
	public TestInfo testInfo = new TestInfo();
	public ConfigFile settings = new ConfigFile();

	String bookId = "";
	String bookTitle = "";
	CTextDB listTable;
	CTextDB bookTable = new CTextDB();
	CTextDB wordTable = new CTextDB();
	CTextDB markTable = new CTextDB();
	CTextDB localTable = new CTextDB();

	public void initialize(String dir, String appName, String userName, String dnsName, String defHost, String appKey, String version, BaseClient cli) {
		// Checked before super.initialize. The app tables are opened only when no tables exist
		// yet; later calls redo only the base setup.
		boolean first = tables.isEmpty();
		super.initialize(dir, appName, userName, dnsName, defHost, version, SETTINGS_FILE, 0, cli);
		if (!first)
			return;
		this.appKey = appKey;
		openTable(markTable, "RepeatMark", "BookId,Text,Sound,StartPos,EndPos");
		openTable(localTable, "LocalData", "Key,Content,Time,Serial,UserId,Flag,SyncState");
		reload();
	}
	/** Opens the table kept in dataDir/<name>.ini, made or rebuilt with these fields. */
	void openTable(CTextDB table, String name, String fields) {
		ensureTable(dataDir+name+".ini", name, fields);
		addTable(table);
		table.load(dataDir+name+".ini");
		table.select(name);
	}
	/** Reads the user settings and the test names again (after SetDialog saved them). */
	public void reload() {
		settings.load(dataDir + SETTINGS_FILE);
		testMode = settings.getInt("UserSet", "TestMode", 0);
		CTextDB t = new CTextDB();
		t.load(dataDir+"setui.ini");
		// Both lists keep the row order of setui.ini, so position i names test mode or item i.
		testInfo.titles = joinColumn(t, "TestMode", "Title", "|");
		testInfo.itemNames = joinColumn(t, "TestItem", "Name", "|");
		testInfo.subtitle = bookTitle;
	}

	public void setBookId(String id) {
		bookId = id;
	}
	public String getBookCode() {
		return bookId;
	}
	public void setBookTitle(String title) {
		bookTitle = title;
		testInfo.subtitle = title;
	}
	/** Loads dataDir/<id>_book.ini (and its word list); a file holding [Book] is kept as the book list. */
	public synchronized void openBook(String id) {
		CTextDB t = new CTextDB();
		t.load(dataDir + id + "_book.ini");
		// A book file that holds [Book] becomes the book list, and bookList then no longer reads
		// main_book.ini.
		if (t.select("Book"))
			listTable = t;
		bookTable = t;
		wordTable = new CTextDB();
		wordTable.load(dataDir + id + "_wordlessoninfo.ini");
	}
	/** Fills uiInfo from the open book's [UI] row for the device (the first row if none matches). */
	public synchronized void loadUiInfo(String device) {
		UI_INFO ui = new UI_INFO();
		// Without a [UI] table, an empty table makes every field read as "".
		CTextDB t = bookTable.select("UI") ? bookTable : new CTextDB();
		// A failed match leaves the cursor at the end; resetCursor falls back to the first row.
		if (!t.matchField("Device", device))
			t.resetCursor();
		ui.caption = t.getField("Caption");
		ui.fontName = t.getField("FontName");
		ui.hint = t.getField("Hint");
		ui.size = toPoint(t.getField("Size"));
		ui.position = toPoint(t.getField("Position"));
		ui.offset = toPoint(t.getField("Offset"));
		ui.padding = toPoint(t.getField("Padding"));
		ui.margin = toPoint(t.getField("Margin"));
		ui.anchor = toPoint(t.getField("Anchor"));
		ui.pivot = toPoint(t.getField("Pivot"));
		ui.marginLeft = t.getValue("MarginLeft");
		ui.marginTop = t.getValue("MarginTop");
		ui.fontSize = t.getValue("FontSize");
		ui.lineSpacing = t.getValue("LineSpacing");
		ui.align = t.getValue("Align");
		// Any non-zero number counts as visible.
		ui.visible = t.getValue("Visible") != 0;
		uiInfo = ui;
	}
	public synchronized int loadBookList(List<BOOK_INFO> list) {
		list.clear();
		CTextDB t = bookList();
		if (t.select("Book")) {
			while (!t.isEof()) {
				BOOK_INFO info = new BOOK_INFO();
				readBook(t, info);
				list.add(info);
				t.next();
			}
		}
		return list.size();
	}
	public synchronized boolean loadBookInfo(String code, BOOK_INFO info) {
		CTextDB t = bookList();
		if (!t.select("Book") || !t.matchField("BookId", code))
			return false;
		readBook(t, info);
		return true;
	}
	/** The ids of this app's books, comma-separated. */
	public synchronized String getBookIds() {
		return joinColumn(bookList(), "Book", "BookId", ",");
	}
	/** The first grade of this app's series. */
	public synchronized int getFirstIndex() {
		CTextDB t = bookList();
		return t.select("Grade") ? t.getValue("FirstIndex") : 0;
	}
	/** This app's grade. */
	public synchronized int getCurrentIndex() {
		CTextDB t = bookList();
		return t.select("Grade") ? t.getValue("CurrentIndex") : 0;
	}
	/**
	 * Lessons of the open book in file order, each with its parts. partCount holds the index that
	 * openLesson takes; hasWords tells that the lesson has words (the word icon).
	 */
	public synchronized int loadLessons(List<LESSON_INFO> list) {
		list.clear();
		if (!bookTable.select("Lesson"))
			return 0;
		while (!bookTable.isEof()) {
			String parent = bookTable.getField("Parent");
			if (parent.length() == 0) {
				LESSON_INFO le = new LESSON_INFO();
				le.id = bookTable.getField("Icon");
				le.title = bookTable.getField("Label");
				le.path = bookTable.getField("Name");
				// Parts are attached by comparing their Parent text with this Index.
				le.partCount = bookTable.getValue("Index");
				le.hasWords = listsWords(le.title);
				list.add(le);
			}
			else {
				// Searches backwards, so a part joins the latest earlier lesson with that Index. A
				// part with no such lesson before it is dropped.
				for (int i = list.size() - 1; i >= 0; i--) {
					// The comparison is textual, so a Parent of "03" does not match Index 3.
					if (Integer.toString(list.get(i).partCount).equals(parent)) {
						PART_INFO part = new PART_INFO();
						part.path = bookTable.getField("Label");
						part.title = bookTable.getField("Name");
						part.index = bookTable.getValue("Index");
						list.get(i).parts.add(part);
						break;
					}
				}
			}
			bookTable.next();
		}
		return list.size();
	}
	/** The category of the lesson or part with that index. */
	public synchronized String getCategory(int index) {
		if (bookTable.select("Lesson") && bookTable.matchField("Index", Integer.toString(index)))
			return bookTable.getField("Category");
		return "";
	}
	/** Positions reading at the first page of the lesson or part with that index. */
	public synchronized void openLesson(int index) {
		if (bookTable.select("Lesson") && bookTable.matchField("Index", Integer.toString(index))) {
			startPage = bookTable.getValue("StartPage");
			endPage = bookTable.getValue("EndPage");
			offset = 0;
			// setLastPage writes the settings file at once.
			setLastPage(startPage);
		}
	}
	/**
	 * Whether the open book's word list names words for the lesson (by its title). When it does,
	 * the lesson is kept for WordDialog (takeWordLesson): a row's word zone asks this right before
	 * opening it.
	 */
	public synchronized boolean hasWords(String lessonTitle) {
		boolean found = listsWords(lessonTitle);
		// A lesson without words leaves any earlier waiting lesson in place.
		if (found)
			wordLesson = lessonTitle;
		return found;
	}
	// WordDialog: the words of a lesson (a row's word zone) or of the whole book ("单词点读")
	/** The lesson hasWords last found words for; "" when none waits for WordDialog. */
	String wordLesson = "";
	boolean listsWords(String lessonTitle) {
		return wordTable.select("LessonWord") && wordTable.matchField("Lesson", lessonTitle);
	}
	/**
	 * The lesson whose words WordDialog shows: the one hasWords last found words for, or "" for
	 * the whole book. It is handed out once, so "单词点读" afterwards gets the whole book.
	 */
	public synchronized String takeWordLesson() {
		String lesson = wordLesson;
		wordLesson = "";
		return lesson;
	}
	/**
	 * Fills list with the words of the open book's lesson (by its title; "" = every lesson, each
	 * word once) in the order of <book>_wordlessoninfo.ini. spelling, phonetic, meaning and example
	 * come from word.ini; text is the word sound and startIndex/endIndex its stretch in ms, from
	 * word_wave.ini. A word missing from word.ini is left out. Returns the count.
	 */
	public synchronized int loadWords(String lesson, List<WORD_INFO> list) {
		list.clear();
		CTextDB words = new CTextDB();
		words.load(dataDir + "word.ini");
		CTextDB waves = new CTextDB();
		waves.load(dataDir + "word_wave.ini");
		// word_wave.ini is optional. Without it, text is "" and the stretch comes from empty
		// fields.
		if (!wordTable.select("LessonWord") || !words.select("Word"))
			return 0;
		waves.select("WordWave");
		List<String> names = new ArrayList<String>();
		for (; !wordTable.isEof(); wordTable.next()) {
			String name = wordTable.getField("Word");
			// Each word is kept once, at its first place; lesson titles match exactly.
			if ((lesson.length() == 0 || wordTable.getField("Lesson").equals(lesson)) && !names.contains(name))
				names.add(name);
		}
		for (int i = 0; i < names.size(); i++) {
			if (!words.matchField("Word", names.get(i)))
				continue;
			WORD_INFO w = new WORD_INFO();
			w.spelling = words.getField("Word");
			w.phonetic = words.getField("Phonetic");
			w.meaning = words.getField("Meaning");
			w.example = words.getField("Example");
			// With no wave row, the cursor is at the end and text reads "".
			waves.matchField("Word", names.get(i));
			w.text = waves.getField("Sound");
			w.startIndex = waves.getValue("Start");
			w.endIndex = waves.getValue("End");
			list.add(w);
		}
		return list.size();
	}
	/** A locked-down terminal (server control right); such a terminal reads every book in full. */
	public boolean isLocked() {
		return hasRight(CTRL_LOCKED);
	}
	/** Every lesson open by the server's control rights. */
	public boolean isFullAccess() {
		return hasRight(CTRL_LOCKED | CTRL_FULL_ACCESS);
	}
	/** Whether the service right of the book is bought. */
	public boolean isBookPurchased(String code) {
		// Without key data, no book counts as bought.
		KeyData keyData = GlobalCache.keyData;
		BOOK_INFO info = new BOOK_INFO();
		return keyData != null && loadBookInfo(code, info) && keyData.checkServiceRight(info.tag);
	}
	/** The last page read in the open book (1, the first page, when none is stored). */
	public int getLastPage() {
		// Keyed by bookId, so setBookId must come first.
		return settings.getInt("LastPage", bookId, 1);
	}
	public void setLastPage(int page) {
		settings.setInt("LastPage", bookId, page);
		settings.save();
	}
	public int getRepeatMode() {
		return settings.getInt("UserSet", "RepeatMode", 0);
	}
	public void setRepeatMode(int mode) {
		settings.setInt("UserSet", "RepeatMode", mode);
		settings.save();
	}
	/** The texts of the open book's repeat marks, oldest first. */
	public synchronized int loadRepeatMarks(List<String> items) {
		items.clear();
		markTable.select("RepeatMark");
		while (!markTable.isEof()) {
			if (markTable.getField("BookId").equals(bookId))
				items.add(markTable.getField("Text"));
			markTable.next();
		}
		return items.size();
	}
	/** Deletes the open book's marks whose position (as loadRepeatMarks listed them) is flagged. */
	public synchronized void removeMarks(boolean[] deleted) {
		// RecIDs are collected first and deleted afterwards, because deleteRow moves the cursor of
		// this walk.
		List<String> ids = new ArrayList<String>();
		int index = 0;
		markTable.select("RepeatMark");
		while (!markTable.isEof()) {
			if (markTable.getField("BookId").equals(bookId)) {
				if (index < deleted.length && deleted[index])
					ids.add(markTable.getField("RecID"));
				index++;
			}
			markTable.next();
		}
		for (int i = 0; i < ids.size(); i++)
			markTable.deleteRow(ids.get(i));
		// compact removes every deleted row in the table, other books' too.
		markTable.compact();
	}
	// ReadDialog: the open book's pages, hotspots and page sounds, a lesson's first page, adding and reading marks
	CTextDB pageTable = new CTextDB();
	CTextDB waveTable = new CTextDB();
	/** Loads dataDir/<book>_page.ini and <book>_wave.ini; returns the number of pages. */
	public synchronized int loadPages() {
		pageTable = new CTextDB();
		pageTable.load(dataDir + bookId + "_page.ini");
		waveTable = new CTextDB();
		waveTable.load(dataDir + bookId + "_wave.ini");
		int count = 0;
		if (pageTable.select("Page")) {
			while (!pageTable.isEof()) {
				// The count is the highest Page number, not the number of rows, so gaps count as
				// pages.
				count = Math.max(count, pageTable.getValue("Page"));
				pageTable.next();
			}
		}
		return count;
	}
	/** The image of the page (1-based); "" when the page is not listed. */
	public synchronized String getPageImage(int page) {
		if (pageTable.select("Page") && pageTable.matchField("Page", Integer.toString(page)))
			return pageTable.getField("Image");
		return "";
	}
	/** The sound (raw name) of the page; "" when none. */
	public synchronized String getPageSound(int page) {
		if (waveTable.select("Wave") && waveTable.matchField("Page", Integer.toString(page)))
			return waveTable.getField("Sound");
		return "";
	}
	/** The hotspots of the page in file order: rect in a 640 x 853 page, text, start/end ms of the page sound. */
	public synchronized int loadHots(int page, List<HOT_INFO> list) {
		list.clear();
		if (pageTable.select("Hot")) {
			String key = Integer.toString(page);
			while (!pageTable.isEof()) {
				if (pageTable.getField("Page").equals(key)) {
					HOT_INFO hot = new HOT_INFO();
					hot.x = pageTable.getValue("X");
					hot.y = pageTable.getValue("Y");
					hot.width = pageTable.getValue("Width");
					hot.height = pageTable.getValue("Height");
					hot.text = pageTable.getField("Text");
					hot.startIndex = pageTable.getValue("Start");
					hot.endIndex = pageTable.getValue("End");
					list.add(hot);
				}
				pageTable.next();
			}
		}
		return list.size();
	}
	/** The first page of the lesson or part with that index (as CategoryList hands it); -1 when unknown. */
	public synchronized int getLessonPage(int index) {
		return lessonValue(index, "StartPage");
	}
	/** The last page of the lesson or part with that index; -1 when unknown. */
	public synchronized int getLessonEndPage(int index) {
		return lessonValue(index, "EndPage");
	}
	int lessonValue(int index, String field) {
		if (bookTable.select("Lesson") && bookTable.matchField("Index", Integer.toString(index)))
			return bookTable.getValue(field);
		return -1;
	}
	/** Adds a sentence of the open book to the repeat marks (last in loadRepeatMarks' order). */
	public synchronized void addRepeatMark(String text, String sound, int startPos, int endPos) {
		// select clears pending values, so it must come before putField.
		markTable.select("RepeatMark");
		markTable.putField("BookId", bookId);
		markTable.putField("Text", text);
		markTable.putField("Sound", sound);
		markTable.putField("StartPos", startPos);
		markTable.putField("EndPos", endPos);
		// appendRecord gives the highest RecID + 1 and writes the file, so the new mark lists
		// last.
		markTable.appendRecord();
	}
	/** Fills mark with the open book's mark at that position (as loadRepeatMarks lists them); returns its sound, "" when none. */
	public synchronized String loadRepeatMark(int index, REPEAT_MARK mark) {
		int n = 0;
		markTable.select("RepeatMark");
		while (!markTable.isEof()) {
			if (markTable.getField("BookId").equals(bookId)) {
				if (n == index) {
					mark.index = index;
					mark.label = markTable.getField("Text");
					mark.startPos = markTable.getValue("StartPos");
					mark.endPos = markTable.getValue("EndPos");
					return markTable.getField("Sound");
				}
				n++;
			}
			markTable.next();
		}
		return "";
	}
	/** The switches of one section of setui.ini (ReadSet or ExamSet). */
	public List<SETUI_INFO> loadSetItems(String section) {
		List<SETUI_INFO> list = new ArrayList<SETUI_INFO>();
		CTextDB t = new CTextDB();
		t.load(dataDir+"setui.ini");
		if (t.select(section)) {
			while (!t.isEof()) {
				SETUI_INFO item = new SETUI_INFO();
				item.path = t.getField("Path");
				item.text = t.getField("Text");
				item.value = t.getField("Value");
				item.mode = t.getValue("Mode");
				list.add(item);
				t.next();
			}
		}
		return list;
	}
	public String getTestDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
	}
	// TestDialog: the ExamSet switches and questions from the open book's words and sentences
	public static final int ITEM_LISTEN_WORD = 0;
	public static final int ITEM_WORD_MEANING = 1;
	public static final int ITEM_LISTEN_PICTURE = 2;
	public static final int ITEM_SPELLING = 3;
	static final int OPTION_COUNT = 4;
	/** The switch path of a setui.ini section, its mode set to the state in the user settings; null if none. */
	public SETUI_INFO getSetItem(String section, String path) {
		List<SETUI_INFO> list = loadSetItems(section);
		for (int i = 0; i < list.size(); i++) {
			SETUI_INFO item = list.get(i);
			if (item.path.equals(path)) {
				// The user setting, keyed by the path, overrides the file's Mode.
				item.mode = settings.getInt("UserSet", path, item.mode);
				return item;
			}
		}
		return null;
	}
	/**
	 * Fills list with count questions of the test item (setui.ini [TestItem] order) from the open
	 * book: 听音选词 hear a word, pick it; 看词选义 pick the meaning of a word; 听句选图 hear a
	 * sentence (a hotspot), pick the picture of its page; 单词拼写 pick the missing letter of a word
	 * shown with its meaning. word is the word or sentence asked for, answer one of at most
	 * OPTION_COUNT options. The material goes round in a shuffled order. Returns the count.
	 */
	public synchronized int loadQuestions(int item, int count, Random random, List<QUEST_INFO> list) {
		list.clear();
		List<String[]> pool = new ArrayList<String[]>();   // {word, meaning} or {sentence, page image}
		if (item == ITEM_LISTEN_PICTURE) {
			List<String[]> sentences = loadSentences();
			for (int i = 0; i < sentences.size(); i++)
				pool.add(new String[] { sentences.get(i)[0], sentences.get(i)[1] });
		}
		else {
			List<WORD_INFO> words = new ArrayList<WORD_INFO>();
			loadWords("", words);
			for (int i = 0; i < words.size(); i++)
				pool.add(new String[] { words.get(i).spelling, words.get(i).meaning });
		}
		List<String[]> order = new ArrayList<String[]>();
		// Each round uses every entry once in a new shuffle; pool 3 and count 7 give rounds of 3,
		// 3 and 1. An empty pool yields no questions.
		while (list.size() < count && pool.size() > 0) {
			if (order.isEmpty()) {
				order.addAll(pool);
				Collections.shuffle(order, random);
			}
			String[] entry = order.remove(0);
			QUEST_INFO q = new QUEST_INFO();
			q.type = item;
			q.word = entry[0];
			q.maxScore = 1;
			List<String> choices = new ArrayList<String>();
			if (item == ITEM_SPELLING) {
				// An empty word makes nextInt throw, since its bound must be positive. For "cat"
				// with at = 1, the answer is "a" and the content is the meaning then "  c_t".
				int at = random.nextInt(entry[0].length());
				q.answer = entry[0].substring(at, at + 1);
				q.content = entry[1] + "  " + entry[0].substring(0, at) + "_" + entry[0].substring(at + 1);
				for (char c = 'a'; c <= 'z'; c++)
					choices.add(String.valueOf(c));
			}
			else {
				// Options are words for 听音选词 and meanings or page images for the other two.
				int column = item == ITEM_LISTEN_WORD ? 0 : 1;
				q.answer = entry[column];
				if (item == ITEM_WORD_MEANING)
					q.content = entry[0];
				else
					q.content = item == ITEM_LISTEN_WORD ? "听录音，选出你听到的单词" : "听录音，选出与句子相符的图片";
				// Candidates are the distinct values of the whole pool.
				for (int i = 0; i < pool.size(); i++)
					if (!choices.contains(pool.get(i)[column]))
						choices.add(pool.get(i)[column]);
			}
			// Removed so the answer is not offered twice; it is added back first below.
			choices.remove(q.answer);
			Collections.shuffle(choices, random);
			q.options.add(q.answer);
			// The answer plus at most 3 others; fewer when the pool has fewer distinct values.
			for (int i = 0; i < choices.size() && q.options.size() < OPTION_COUNT; i++)
				q.options.add(choices.get(i));
			// Shuffled so the answer's position varies.
			Collections.shuffle(q.options, random);
			list.add(q);
		}
		return list.size();
	}
	/** The stretch a listening question plays: {sound, start ms, end ms}; null for the others. */
	public synchronized String[] getQuestSound(QUEST_INFO q) {
		if (q.type == ITEM_LISTEN_WORD) {
			List<WORD_INFO> words = new ArrayList<WORD_INFO>();
			loadWords("", words);
			for (int i = 0; i < words.size(); i++)
				if (words.get(i).spelling.equals(q.word))
					return new String[] { words.get(i).text, StrCls.toText(words.get(i).startIndex), StrCls.toText(words.get(i).endIndex) };
		}
		else if (q.type == ITEM_LISTEN_PICTURE) {
			List<String[]> sentences = loadSentences();
			for (int i = 0; i < sentences.size(); i++)
				if (sentences.get(i)[0].equals(q.word))
					return new String[] { sentences.get(i)[2], sentences.get(i)[3], sentences.get(i)[4] };
		}
		return null;
	}
	/** The hotspots of the open book: {text, page image, page sound, start ms, end ms}, in page order. */
	List<String[]> loadSentences() {
		List<String[]> list = new ArrayList<String[]>();
		List<HOT_INFO> hots = new ArrayList<HOT_INFO>();
		// loadPages reloads pageTable and waveTable for the open book each time. Pages without an
		// image or sound are skipped.
		int pages = loadPages();
		for (int page = 1; page <= pages; page++) {
			String image = getPageImage(page), sound = getPageSound(page);
			if (image.length() == 0 || sound.length() == 0)
				continue;
			loadHots(page, hots);
			for (int i = 0; i < hots.size(); i++)
				list.add(new String[] { hots.get(i).text, image, sound, StrCls.toText(hots.get(i).startIndex), StrCls.toText(hots.get(i).endIndex) });
		}
		return list;
	}
	/** Keeps the letters and digits of an order number; full-width ones become ASCII. */
	public String filterSn(String sn) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sn.length(); i++) {
			char c = sn.charAt(i);
			// Full-width U+FF01..U+FF5E minus 0xFEE0 gives ASCII 0x21..0x7E: 'Ａ' (U+FF21) becomes
			// 'A'. All other characters are dropped.
			if (c >= '\uFF01' && c <= '\uFF5E')
				c = (char)(c - 0xFEE0);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
				sb.append(c);
		}
		return sb.toString();
	}
	/** Deletes the table files, user.ini, sysconfig.ini and the user settings. */
	public void clearData() {
		clearFiles();
		FileCls.deleteFile(dataDir + SETTINGS_FILE);
		config.load(dataDir+"sysconfig.ini");
		reload();
	}
	/** Empties every table. */
	public void clearRecords() {
		for (int i = 0; i < tables.size(); i++)
			clearTable(tables.get(i).name);
	}

	/** Fills out with the keys of the local records; returns how many. */
	public synchronized int listKeys(String[] out) {
		int count = 0;
		localTable.select("LocalData");
		// Stops when out is full; further keys are not listed.
		while (!localTable.isEof() && count < out.length) {
			out[count++] = localTable.getField("Key");
			localTable.next();
		}
		return count;
	}
	/**
	 * The Sync payload of a record waiting to be sent: LocalData, key, time, content, serial,
	 * user and flag joined by SEP_B; "" when the record is synced, failed or missing.
	 */
	public synchronized String getRecord(String key) {
		localTable.select("LocalData");
		// SyncState "1" marks waiting, "0" synced and "2" failed.
		if (!localTable.matchField("Key", key) || !localTable.getField("SyncState").equals("1"))
			return "";
		String[] parts = { "LocalData", key, localTable.getField("Time"), localTable.getField("Content"),
				localTable.getField("Serial"), localTable.getField("UserId"), localTable.getField("Flag") };
		return StrCls.join(parts, CTextDB.SEP_B, parts.length);
	}
	/** Stores the server's copy of a record (LocalDataCtrl), as synced. */
	public synchronized void saveRecord(String key, String content, String serverTime, String serial, String userId, String flag) {
		localTable.select("LocalData");
		// On a match, the cursor rests on that record for setModified. Otherwise appendRecord adds
		// it, and that sets Modified to "1".
		boolean found = localTable.matchField("Key", key);
		localTable.putField("Key", key);
		localTable.putField("Content", content);
		localTable.putField("Time", serverTime);
		localTable.putField("Serial", serial);
		localTable.putField("UserId", userId);
		localTable.putField("Flag", flag);
		localTable.putField("SyncState", "0");
		if (found)
			localTable.setModified(false);
		else
			localTable.appendRecord();
	}
	public synchronized void markSynced(String key, String time) {
		setSyncState(key, time, "0", null);
	}
	/** The record is not sent again until it changes. */
	public synchronized void markFailed(String key, String time) {
		setSyncState(key, time, "2", null);
	}
	/** The server merged the record: its data replaces the content. */
	public synchronized void updateMerged(String key, String time, String data) {
		setSyncState(key, time, "0", data);
	}

	void setSyncState(String key, String time, String state, String content) {
		localTable.select("LocalData");
		// Only when Time still equals the time sent; a record whose Time has changed keeps its
		// state.
		if (localTable.matchField("Key", key) && localTable.getField("Time").equals(time)) {
			if (content != null)
				localTable.putField("Content", content);
			localTable.putField("SyncState", state);
			localTable.setModified(false);
		}
	}
	CTextDB bookList() {
		if (listTable == null) {
			// A failed load is not cached, so the next call reads the file again.
			CTextDB t = new CTextDB();
			if (t.load(dataDir + "main_book.ini"))
				listTable = t;
			else
				return t;
		}
		return listTable;
	}
	static void readBook(CTextDB t, BOOK_INFO info) {
		info.bookId = t.getField("BookId");
		info.title = t.getField("Title");
		info.coverImage = t.getField("Cover");
		info.tag = t.getValue("Tag");
		info.downloaded = t.getValue("Downloaded") != 0;
	}
	static String joinColumn(CTextDB t, String table, String field, String sep) {
		StringBuilder sb = new StringBuilder();
		if (t.select(table)) {
			while (!t.isEof()) {
				if (sb.length() > 0)
					sb.append(sep);
				sb.append(t.getField(field));
				t.next();
			}
		}
		return sb.toString();
	}
	static INT_POINT toPoint(String s) {
		INT_POINT pt = new INT_POINT();
		String[] xy = StrCls.split(s, ",", 2);
		// "12,34" gives x 12 and y 34.
		pt.x = StrCls.parseInt(xy[0].trim());
		pt.y = StrCls.parseInt(xy[1].trim());
		return pt;
	}
}
