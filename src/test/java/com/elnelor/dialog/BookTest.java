package com.elnelor.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elnelor.AppHost;
import com.elnelor.fsui.BaseDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A cover opens the lesson list; locks, the purchase prompt and the free-lesson rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTest {
	AppHost host = new AppHost();
	MainDialog main;

	@Before
	public void setUp() {
		host.start();
		// Taps below assume the main dialog is on top.
		main = (MainDialog) host.waitForTop(MainDialog.class);
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	/**
	 * The book id is set before the dialog is built, so the dialog lists that book.
	 */
	BookDialog openBook(String id) {
		main.database.setBookId(id);
		return new BookDialog(org.robolectric.RuntimeEnvironment.getApplication(), main.resources, main.handler, main.dialogRect);
	}

	@Test
	public void coverListsLessonsLockedOnePromptsOpenOneReads() {
		// Taps are in pixels: w360dp by h640dp at xhdpi is 720 × 1280.
		host.tap(200, 800);
		BookDialog book = (BookDialog) host.waitForTop(BookDialog.class);
		assertEquals("en3pep3a", main.database.getBookCode());
		assertTrue(book.lessonCount >= 3);
		// In these tests finished is true on the locked row and false on the free one.
		assertFalse(book.lessons.get(0).finished);
		assertTrue(book.lessons.get(1).finished);
		host.tap(400, 352);   // the second row: locked
		host.waitFor(200);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该课程需要付费，您确定现在去购买吗？", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitForTop(ScanPayDialog.class);
		host.back();
		host.waitForTop(BookDialog.class);
		host.tap(400, 240);   // the first row: free
		host.waitForTop(ReadDialog.class);
	}

	@Test
	public void downloadedBookOpensStraightInReadDialog() {
		// Marking the second book downloaded makes its cover skip the lesson list.
		main.bookList.get(1).downloaded = true;
		host.tap(515, 800);
		host.waitForTop(ReadDialog.class);
		assertEquals("en3pep3b", main.database.getBookCode());
	}

	@Test
	public void serverFreeListOverridesTheHintAndAPurchaseOpensAll() {
		BookDialog book = openBook("en3pep3a");
		assertFalse(book.lessons.get(0).finished);
		assertTrue(book.lessons.get(1).finished);

		// "2,3" frees lessons 2 and 3 counted from 1 (indexes 1 and 2) and locks lesson 1.
		main.keyData.setFreeLesson("2,3");
		book = openBook("en3pep3a");
		assertTrue(book.lessons.get(0).finished);
		assertFalse(book.lessons.get(1).finished);
		assertFalse(book.lessons.get(2).finished);

		// a right for the other volume (tag 2) leaves this one (tag 1) locked; its own opens all
		main.keyData.saveOrder(3, 1 << 2, "");
		assertTrue(openBook("en3pep3a").lessons.get(0).finished);
		main.keyData.saveOrder(3, 1 << 1, "");
		book = openBook("en3pep3a");
		for (int i = 0; i < book.lessonCount; i++)
			assertFalse(book.lessons.get(i).finished);
	}
}
