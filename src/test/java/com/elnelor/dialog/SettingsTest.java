package com.elnelor.dialog;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;

import com.elnelor.AppHost;
import com.elnelor.common.BaseDB;
import com.elnelor.common.ConfigFile;
import com.elnelor.common.FileCls;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsView;
import com.elnelor.struct.SETUI_INFO;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, suggestions, background play and the safe mode of the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	AppHost host = new AppHost();

	@Before
	public void setUp() {
		host.start();
		host.waitForTop(MainDialog.class);
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	ConfigFile savedSettings() {
		ConfigFile ini = new ConfigFile();
		ini.load(BaseDB.dataDir + "userset.ini");
		return ini;
	}

	@Test
	public void settingsAreSavedReadBackAndBackgroundPlayKeepsTheAppAlive() {
		host.tap(630, 1222);
		host.waitForTop(SetDialog.class);
		host.tap(540, 203);   // 显示字幕 是 -> 否
		host.tap(540, 383);   // 后台播放 否 -> 是
		host.tap(360, 55);    // the tab: 练习设置
		host.tap(540, 383);   // 题目数量 20 -> 30
		host.tap(360, 1055);  // 保存
		host.waitForTop(MainDialog.class);
		host.waitFor(100);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ConfigFile ini = savedSettings();
		assertEquals(0, ini.getInt("UserSet", "ShowText", -1));
		assertEquals(1, ini.getInt("UserSet", "BackPlay", -1));
		assertEquals(2, ini.getInt("UserSet", "QuestionCount", -1));
		assertTrue(GlobalCache.backgroundPlay);

		host.tap(630, 1222);
		SetDialog set = (SetDialog) host.waitForTop(SetDialog.class);
		assertEquals(0, set.readSwitches[0].getState());
		assertEquals(1, set.readSwitches[2].getState());
		assertEquals(2, set.examSwitches[2].getState());
		assertTrue(set.readPanel.visible && !set.examPanel.visible);
		host.pause();
		assertFalse(host.finished());
	}

	@Test
	public void eachSwitchIsSavedUnderItsPathFromSetui() {
		host.tap(630, 1222);
		SetDialog set = (SetDialog) host.waitForTop(SetDialog.class);
		host.tap(360, 1055);
		host.waitForTop(MainDialog.class);
		ConfigFile ini = savedSettings();
		List<SETUI_INFO> items = GlobalCache.database.loadSetItems("ReadSet");
		items.addAll(GlobalCache.database.loadSetItems("ExamSet"));
		assertEquals(6, set.readCount + set.examCount);
		for (SETUI_INFO item : items)
			assertEquals(item.path, item.mode, ini.getInt("UserSet", item.path, -1));
		assertEquals(0, ini.getInt("UserSet", "BackPlay", -1));
		host.pause();
		assertTrue(host.finished());
	}

	SuggestDialog openSuggest() {
		host.tap(90, 1222);
		return (SuggestDialog) host.waitForTop(SuggestDialog.class);
	}

	@Test
	public void aSuggestionIsStoredAndAnEmptyOneIsNot() {
		SuggestDialog dlg = openSuggest();
		host.tap(495, 943);   // 提交 with nothing typed
		host.waitFor(1200);
		assertSame(dlg, host.surface().getTopDialog());
		host.tap(360, 500);   // the field: the keyboard comes up
		host.tap(430, 1032);  // h
		host.tap(534, 937);   // i
		assertEquals("hi", dlg.inputEdit.getText());
		host.tap(360, 500);   // the field again: its button now copies
		host.tap(610, 300);   // 复制
		host.tap(645, 1228);  // 确定 hides the keyboard
		host.tap(495, 943);
		assertEquals("留言成功", dlg.messageLabel.text);
		host.waitForTop(MainDialog.class);
		assertTrue(FileCls.readFile(BaseDB.dataDir + "Suggest.ini").contains("hi"));
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi", clip.getPrimaryClip().getItemAt(0).getText().toString());
		dlg = openSuggest();
		host.tap(360, 500);
		host.tap(610, 300);   // 粘贴
		host.waitFor(300);
		assertEquals("hi", dlg.inputEdit.getText());
	}

	void submit(SuggestDialog dlg, String text) {
		dlg.inputEdit.setText(text);
		dlg.submitListener.onClick(null);
	}

	@Test
	public void maintenanceCommandsAreParsedFromTheFirstWord() {
		SuggestDialog dlg = openSuggest();
		submit(dlg, "debug");
		assertEquals("1", GlobalCache.database.getSystemString("DEBUG_VER", ""));
		assertEquals("none", GlobalCache.database.getSystemString("DirectIP", "none"));
		submit(dlg, "dev 10.0.0.5");
		assertEquals("1", GlobalCache.database.getSystemString("DEV_VER", ""));
		assertEquals("10.0.0.5", GlobalCache.database.getSystemString("DirectIP", ""));
		submit(dlg, "set hwp8");
		assertEquals("hwp8", GlobalCache.database.getSystemString("termctrl", ""));
		submit(dlg, "activedns DNS2");
		assertEquals("DNS2", GlobalCache.syncClient.getActiveDns());
		assertFalse(FileCls.readFile(BaseDB.dataDir + "Suggest.ini").contains("DNS2"));
		submit(dlg, "settle the bill");   // not a command: stored as a suggestion
		assertTrue(FileCls.readFile(BaseDB.dataDir + "Suggest.ini").contains("settle the bill"));
	}

	static boolean shows(BaseDialog dlg, String text) {
		for (int i = 0; i < dlg.children.size(); i++) {
			fsView v = dlg.children.get(i);
			if (v instanceof fsLabel && text.equals(((fsLabel) v).text)) return true;
		}
		return false;
	}

	@Test
	public void threeUnfinishedStartsEnterSafeModeAndLeavingClearsTheLog() {
		host.crash();
		host.crash();
		assertEquals(2, FileCls.readIni(GlobalCache.imageRoot + "start.log", "StartLog", "crashCount", 0));
		host.crash();
		host.restart();
		MainDialog main = (MainDialog) host.waitForTop(MainDialog.class);
		assertTrue(GlobalCache.startLog.safeMode);
		assertTrue(shows(main, "安全模式"));
		SuggestDialog dlg = openSuggest();
		assertTrue(dlg.inputEdit.getText().contains("crashCount=3"));
		host.tap(495, 943);   // 退出安全模式
		assertTrue(host.finished());
		assertFalse(FileCls.exists(GlobalCache.imageRoot + "start.log"));
		host.restart();
		main = (MainDialog) host.waitForTop(MainDialog.class);
		assertFalse(GlobalCache.startLog.safeMode);
		assertFalse(shows(main, "安全模式"));
	}
}
