package com.elnelor.dialog;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.elnelor.AppHost;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading a lesson page by page; the free lessons' pages, marks and the repeat mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadTest {
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	/** Start, the first cover, the row of Unit 1 (free: pages 1-2 of 8). */
	ReadDialog openUnit1() {
		host.start();
		host.waitForTop(MainDialog.class);
		host.tap(200, 800);
		host.waitForTop(BookDialog.class);
		host.tap(300, 240);
		return (ReadDialog) host.waitForTop(ReadDialog.class);
	}

	static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() ? String.valueOf(org.robolectric.Shadows.shadowOf(alert).getMessage()) : "";
	}

	@Test
	public void tapPlaysTheSentencePagesTurnAndTheLimitAsksToBuy() {
		ReadDialog rd = openUnit1();
		assertEquals(1, rd.page);
		assertEquals(3, rd.hotViews.size());
		// the first hotspot (60,120 520x140 of the 640x853 page) is at y 180-389 on the screen
		host.tap(360, 280);
		host.waitFor(500);
		assertTrue(rd.subtitle.visible);
		assertEquals("Hello! I'm Sam.", rd.subtitle.text);
		int pos = rd.audio.getPosition();
		assertTrue("position " + pos, pos > 300 && pos < 1300);
		CGRect hot = rd.hotViews.get(0).frame;
		assertEquals(hot.y, rd.highlight.frame.y);
		host.waitFor(1200);
		assertFalse("the range 0-1300 ms has ended", rd.active);
		// next page
		host.tap(630, 1222);
		host.waitFor(100);
		assertEquals(2, rd.page);
		assertEquals(2, GlobalCache.database.getLastPage());
		// page 3 is past the free lesson: the purchase prompt, whose OK opens PayDialog
		host.tap(630, 1222);
		host.waitFor(200);
		assertEquals(2, rd.page);
		assertEquals("该课程需要付费，您确定现在去购买吗？", alertMessage());
		host.alert("positive");
		host.waitForTop(ScanPayDialog.class);
	}

	@Test
	public void onlyTheFreeLessonsPagesOpenFromPageButtonsAndContents() {
		host.start();
		host.waitForTop(MainDialog.class);
		GlobalCache.keyData.setFreeLesson("3");
		host.tap(200, 800);
		host.waitForTop(BookDialog.class);
		host.tap(300, 464);   // the row of Unit 3 (pages 5-6), the only one without a lock
		ReadDialog rd = (ReadDialog) host.waitForTop(ReadDialog.class);
		assertEquals(5, rd.page);
		// page 4 belongs to Unit 2, locked: the prompt, the page stays
		host.tap(90, 1222);
		host.waitFor(200);
		assertEquals(5, rd.page);
		assertEquals("该课程需要付费，您确定现在去购买吗？", alertMessage());
		host.alert("negative");
		host.tap(191, 56);   // the category button
		host.waitFor(100);
		assertTrue(rd.categoryList.visible);
		// the contents row of Unit 1 (item 0, page 1) asks the same; Unit 3's row (item 4) opens
		rd.categoryList.onItemClicked(0);
		assertEquals(5, rd.page);
		rd.gotoPage(6);
		rd.categoryList.onItemClicked(4);
		assertEquals(5, rd.page);
	}

	@Test
	public void marksAreDeletedByTheirOldPositionAndTheRepeatModeIsKept() {
		ReadDialog rd = openUnit1();
		for (int i = 0; i < 3; i++) {
			rd.playHot(i);
			rd.markAddClick.onClick(null);
		}
		RepeatMarkList list = rd.markList;
		assertEquals(3, list.marks.size());
		assertTrue(list.listView.frame.y + list.listView.frame.height <= list.deleteButton.frame.y);
		list.editModeClick.onClick(null);
		list.onMarkClicked(1);
		list.confirmDeleteClick.onClick(null);
		List<String> left = new ArrayList<String>();
		GlobalCache.database.loadRepeatMarks(left);
		assertEquals("[Hello! I'm Sam., Nice to meet you.]", left.toString());
		list.editModeClick.onClick(null);
		list.onMarkClicked(1);
		assertEquals("Nice to meet you.", rd.subtitle.text);

		// the mode button cycles 0, 1, 2 and the mode is kept in the user settings file
		list.repeatModeClick.onClick(null);
		GlobalCache.database.reload();
		assertEquals(1, GlobalCache.database.getRepeatMode());
		// mode 1: the sentence plays again when its range has ended
		rd.playHot(0);
		host.waitFor(1800);
		assertTrue(rd.current.count >= 1);
		assertTrue(rd.active);
		list.repeatModeClick.onClick(null);
		list.repeatModeClick.onClick(null);
		assertEquals(0, GlobalCache.database.getRepeatMode());
	}
}
