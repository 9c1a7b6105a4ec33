package com.elnelor.dialog;

import static org.junit.Assert.*;

import com.elnelor.AppHost;
import com.elnelor.common.LocalDatabase;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsView;
import com.elnelor.struct.QUEST_INFO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The practice buttons lead to questions, answers are marked on the card and scored; question building. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PracticeTest {
	AppHost host = new AppHost();
	MainDialog main;

	@Before
	public void setUp() {
		host.start();
		main = (MainDialog) host.waitForTop(MainDialog.class);
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	void tap(fsView v) {
		host.tap(v.position.x, v.position.y);
	}

	@Test
	public void itemOpensQuestionsAnswersAreMarkedOnTheCardAndScored() {
		main.database.settings.setInt("UserSet", "QuestionCount", 0);   // 10 questions
		host.tap(200, 800);
		host.waitForTop(BookDialog.class);
		host.tap(191, 1057);   // 综合随机练习
		TestReadyDialog ready = (TestReadyDialog) host.waitForTop(TestReadyDialog.class);
		List<String> items = new ArrayList<String>();
		for (fsView v : ready.children)
			if (v instanceof fsButton && ((fsButton) v).text.length() > 0)
				items.add(((fsButton) v).text);
		assertEquals("[听音选词, 看词选义, 听句选图, 单词拼写]", items.toString());
		host.tap(360, 529);   // the second item, 看词选义
		TestDialog test = (TestDialog) host.waitForTop(TestDialog.class);
		assertEquals(10, test.questions.size());
		assertEquals(LocalDatabase.ITEM_WORD_MEANING, test.questions.get(0).type);

		for (int i = 0; i < 10; i++) {
			float cell = test.card.cellWidth();
			host.tap((int) (test.card.frame.x + test.card.margin + cell * i + cell / 2), test.card.position.y);
			assertEquals(i, test.current);
			QUEST_INFO q = test.questions.get(i);
			int right = q.options.indexOf(q.answer);
			tap(test.textOptions[i == 1 ? (right + 1) % q.options.size() : right]);
			if (i == 1) {
				assertTrue(test.textMarks[right].visible);
				assertEquals("answer_error.png", test.textMarks[(right + 1) % q.options.size()].imageName);
			}
			assertEquals(i == 1 ? 2 : 1, test.card.cellStates[i]);
		}
		assertTrue(test.finished);
		assertEquals("得分：90 分", test.scoreLabel.text);
		assertEquals("答对 9 题，答错 1 题", test.detailLabel.text);

		host.back();
		host.waitForTop(TestReadyDialog.class);
		host.back();
		host.waitForTop(BookDialog.class);
		// ExamSet as SetDialog saves it: 30 questions, timed
		main.database.settings.setInt("UserSet", "QuestionCount", 2);
		main.database.settings.setInt("UserSet", "TestMode", LocalDatabase.MODE_TIMED);
		main.database.settings.save();
		main.database.reload();
		host.tap(529, 1057);   // 重点难点练习: every item in turn
		test = (TestDialog) host.waitForTop(TestDialog.class);
		assertEquals(LocalDatabase.STATE_TEST, main.database.pendingState);
		assertEquals(30, test.questions.size());
		for (int i = 0; i < 4; i++)
			assertEquals(i, test.questions.get(i).type);
		host.waitFor(300);
		assertEquals("用时 00:00", test.timeLabel.text);
		assertTrue("the first, a listening question, plays its word", test.audio.getPosition() > 0);
	}

	@Test
	public void questionsComeFromTheOpenBooksWordsAndSentences() {
		LocalDatabase db = main.database;
		db.setBookId("en3pep3a");
		for (String f : new String[] { "book", "page", "wave", "wordlessoninfo" })
			anUtils.writeRawToBaseDir("en3pep3a_" + f + ".ini");
		db.openBook("en3pep3a");
		List<QUEST_INFO> list = new ArrayList<QUEST_INFO>();
		for (int item = 0; item <= LocalDatabase.MAX_ITEM_INDEX; item++) {
			assertEquals(25, db.loadQuestions(item, 25, new Random(item), list));
			HashSet<String> round = new HashSet<String>();
			for (int i = 0; i < list.size(); i++) {
				QUEST_INFO q = list.get(i);
				assertTrue(q.options.contains(q.answer));
				assertEquals(4, new HashSet<String>(q.options).size());
				if (i < 10)
					round.add(q.word);
				if (item == LocalDatabase.ITEM_WORD_MEANING && q.word.equals("red"))
					assertEquals("红色", q.answer);
				if (item == LocalDatabase.ITEM_LISTEN_WORD && q.word.equals("ear"))
					assertArrayEquals(new String[] { "word_3a70", "9600", "10800" }, db.getQuestSound(q));
				if (item == LocalDatabase.ITEM_SPELLING)
					assertEquals(q.word, q.content.substring(q.content.indexOf("  ") + 2).replace("_", q.answer));
				if (item == LocalDatabase.ITEM_LISTEN_PICTURE && q.word.equals("I see red.")) {
					assertEquals("img0f19cea80edd99c09b2cdc670dcacc53.png", q.answer);
					assertArrayEquals(new String[] { "soundb0ffa899b68dc78c22df48f7726faa", "0", "1300" }, db.getQuestSound(q));
				}
			}
			assertEquals("each word or sentence once before any comes again", 10, round.size());
		}
		assertNull(db.getQuestSound(list.get(0)));   // spelling plays nothing
	}

	@Test
	public void scoreIsTheShareOfPointsWon() {
		List<QUEST_INFO> list = new ArrayList<QUEST_INFO>();
		assertEquals(0, TestDialog.scoreOf(list));
		for (int i = 0; i < 3; i++) {
			QUEST_INFO q = new QUEST_INFO();
			q.maxScore = 1;
			q.score = i < 2 ? 1 : 0;
			list.add(q);
		}
		assertEquals(67, TestDialog.scoreOf(list));
	}
}
