package com.elnelor.dialog;

import static org.junit.Assert.*;

import com.elnelor.AppHost;
import com.elnelor.common.BaseDB;
import com.elnelor.common.LocalDatabase;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.WORD_INFO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** WordDialog from a lesson row's word zone and from "单词点读"; the rule that picks a lesson's words. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	static String spellings(List<WORD_INFO> words) {
		StringBuilder sb = new StringBuilder();
		for (WORD_INFO w : words)
			sb.append(sb.length() > 0 ? "," : "").append(w.spelling);
		return sb.toString();
	}

	@Test
	public void lessonWordZoneShowsItsWordsAndATapPlaysTheWord() {
		host.start();
		host.waitForTop(MainDialog.class);
		host.tap(200, 800);
		host.waitForTop(BookDialog.class);
		// the word icon of the first row (Unit 1, the free lesson)
		host.tap(630, 250);
		WordDialog dlg = (WordDialog) host.waitForTop(WordDialog.class);
		assertEquals("Unit 1", dlg.lesson);
		assertEquals("hello,bye,name", spellings(dlg.words));
		assertEquals(3, dlg.wordList.getItemCount());
		fsItemView row = dlg.wordList.getItem(1);
		String shown = "";
		for (int i = 0; i < 4; i++)
			shown += ((fsLabel) row.children.get(i)).text + "|";
		assertEquals("bye|baɪ|再见|Bye, Tom!|", shown);
		// the second row (design y 220..330) plays bye's stretch of the book's word sound
		host.tap(300, 309);
		assertEquals("word_3a70", dlg.words.get(1).text);
		assertEquals(1200, dlg.audio.startPosition);
		assertEquals(2400, dlg.audio.endPosition);

		host.back();
		host.waitForTop(BookDialog.class);
		// "单词点读" (design 170,1050) shows the whole book
		host.tap(191, 1181);
		dlg = (WordDialog) host.waitForTop(WordDialog.class);
		assertEquals("", dlg.lesson);
		assertEquals(10, dlg.words.size());
	}

	@Test
	public void aLessonGetsItsListedWordsOnceInOrderAndTheLessonIsTakenOnce() throws Exception {
		File dir = tmp.getRoot();
		for (String f : new String[] { "en3pep3b_book.ini", "en3pep3b_wordlessoninfo.ini", "word.ini", "word_wave.ini" })
			Files.copy(new File("src/main/res/raw/" + f).toPath(), new File(dir, f).toPath());
		// a word listed twice shows once; one missing from word.ini is left out
		Files.write(new File(dir, "en3pep3b_wordlessoninfo.ini").toPath(),
				"Unit 3|father\nUnit 3|zebra\nUnit 3|tiger\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		BaseDB.dataDir = dir.getPath() + "/";
		LocalDatabase db = new LocalDatabase();
		db.openBook("en3pep3b");
		db.loadLessons(new ArrayList<LESSON_INFO>());
		assertEquals("", db.takeWordLesson());

		assertTrue(db.hasWords("Unit 2"));
		assertFalse(db.hasWords("Recycle 1"));
		assertEquals("Unit 2", db.takeWordLesson());
		assertEquals("", db.takeWordLesson());

		List<WORD_INFO> words = new ArrayList<WORD_INFO>();
		assertEquals(3, db.loadWords("Unit 2", words));
		assertEquals("father,mother,sister", spellings(words));
		WORD_INFO w = words.get(2);
		assertEquals("ˈsɪstə|姐妹|This is my sister.|word_3b70|6000|7200",
				w.phonetic + "|" + w.meaning + "|" + w.example + "|" + w.text + "|" + w.startIndex + "|" + w.endIndex);
		assertEquals("tiger,panda,monkey,father", spellings(wordsOf(db, "Unit 3")));
		assertEquals(9, db.loadWords("", words));
		assertEquals(0, db.loadWords("Recycle 1", words));
	}

	static List<WORD_INFO> wordsOf(LocalDatabase db, String lesson) {
		List<WORD_INFO> words = new ArrayList<WORD_INFO>();
		db.loadWords(lesson, words);
		return words;
	}
}
