package com.elnelor.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.elnelor.AppHost;
import com.elnelor.StandIn;
import com.elnelor.common.BaseDB;
import com.elnelor.common.FileCls;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsCheckBox;
import com.elnelor.struct.SCAN_PAY_INFO;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration (AboutDialog) and payment (ScanPayDialog) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayTest {
	/**
	 * One StandIn server serves the whole class.
	 */
	static StandIn server;
	AppHost host = new AppHost();
	AlertDialog seen;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandIn();
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	@After
	public void tearDown() {
		System.clearProperty("server");
		System.setSecurityManager(null);
	}

	/**
	 * open starts the host; show only taps, so it can reopen a dialog on a running host.
	 */
	BaseDialog open(int x, Class<?> type) {
		host.start();
		return show(x, type);
	}

	BaseDialog show(int x, Class<?> type) {   // a main screen button: about x=270, shop x=450
		host.waitForTop(MainDialog.class);
		// y = 1222 is the button row near the bottom of the 1280-pixel screen.
		host.tap(x, 1222);
		return host.waitForTop(type);
	}

	/** The message of the next alert dialog (closed with its first button), or null within ms. */
	String alert(int ms) {
		// getLatestAlertDialog keeps returning the last dialog, so seen stops the same alert from
		// being reported twice.
		for (int i = 0; i < ms / 50; i++) {
			host.waitFor(50);
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			if (a != null && a != seen && a.isShowing()) {
				seen = a;
				a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				return shadowOf(a).getMessage().toString();
			}
		}
		return null;
	}

	void type(String digits) {   // the keyboard in symbol mode: 1..9, 0 on the first row
		for (char c : digits.toCharArray())
			host.tap((int) (40.5 + 70.5 * ((c - '0' + 9) % 10)), 938);
		host.tap(645, 1228);      // 确定 hides the keyboard
	}

	String stored(String name) throws Exception {
		File f = new File(server.store, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void registerWithARefusedOrderShowsTheRefusalAndSavesNoRight() {
		System.setProperty("server", server.port);
		AboutDialog about = (AboutDialog) open(270, AboutDialog.class);
		host.tap(360, 583);       // the order field
		type("2019");
		assertEquals("2019", about.snEdit.getText());
		ClipboardManager clip = (ClipboardManager) host.surface().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Pasting replaces the typed "2019" with the clipboard text.
		clip.setPrimaryClip(ClipData.newPlainText("", "20190930"));
		host.tap(652, 583);       // 粘贴
		host.waitFor(300);
		assertEquals("20190930", about.snEdit.getText());
		host.tap(360, 695);       // 注册
		// The expected refusal text is read from the server's own ini file.
		assertEquals(FileCls.readIni("stubs/server/server.ini", "Server", "RefuseText", ""), alert(15000));
		assertEquals(0, GlobalCache.keyData.getServiceRight());
		assertFalse(GlobalCache.database.isBookPurchased("en3pep3a"));
	}

	@Test
	public void serialLengthRules() {
		AboutDialog about = (AboutDialog) open(270, AboutDialog.class);
		String[] inputs = { "１２３-45", "123456789012345678901234567890123",
				"0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef" };
		// The first two inputs get the same message; the 64-character code gets the other.
		String[] said = { "输入有误", "输入有误", "注册失败" };
		for (int i = 0; i < inputs.length; i++) {
			about.snEdit.setText(inputs[i]);
			about.registerListener.onClick(null);
			assertEquals(inputs[i], said[i], alert(2000));
		}
		assertEquals(0, GlobalCache.keyData.getServiceRight());
		// A failed registration stores no SN.
		assertEquals("", GlobalCache.database.getSystemString("SN", ""));
	}

	@Test
	public void aBadContactIsRefusedBeforeAnyRequest() throws Exception {
		System.setProperty("server", server.port);
		ScanPayDialog pay = (ScanPayDialog) open(450, ScanPayDialog.class);
		host.tap(664, 56);        // restore purchase opens the contact panel
		assertTrue(pay.restorePanel.enabled);
		host.tap(360, 571);       // the contact field, QQ checked
		type("123");
		host.tap(495, 886);       // 确定
		assertEquals("您填写的联系信息存在非法字符", alert(2000));
		assertTrue(pay.restorePanel.enabled);
		// Gives any request time to reach the log before checking that none did.
		host.waitFor(1000);
		assertFalse(stored("licence.log").contains("RestorePay"));
		// The field keeps its earlier text, so the new digits are appended to it.
		host.tap(360, 571);       // the field keeps "123": two more digits make a QQ number
		type("45");
		host.tap(495, 886);
		assertEquals("恢复购买失败", alert(15000));
		assertTrue(stored("licence.log"), stored("licence.log").contains("RestorePay QQ|12345"));
	}

	/** Opens the panel, taps a contact box (QQ x=191, phone 360, email 529), confirms: true when it asked the server. */
	boolean confirm(ScanPayDialog pay, int x, fsCheckBox box, String contact) {
		pay.restoreClick.onClick(null);
		host.tap(x, 459);
		assertTrue(box.checked);
		// Exactly one contact box is checked at a time.
		assertEquals(1, (pay.qqCheckBox.checked ? 1 : 0) + (pay.phoneCheckBox.checked ? 1 : 0) + (pay.emailCheckBox.checked ? 1 : 0));
		pay.contactEdit.setText(contact);
		pay.confirmClick.onClick(null);
		// The panel closes only when a request was sent; a panel still open means the contact was
		// refused.
		boolean sent = !pay.restorePanel.enabled;
		assertEquals(contact, sent ? null : "您填写的联系信息存在非法字符", alert(1000));
		// Hidden so the next round starts from a closed panel.
		pay.restorePanel.setHidden(true);
		return sent;
	}

	@Test
	public void contactFormatRules() {
		ScanPayDialog pay = (ScanPayDialog) open(450, ScanPayDialog.class);
		assertTrue(confirm(pay, 191, pay.qqCheckBox, "12345"));
		assertFalse(confirm(pay, 191, pay.qqCheckBox, "1234"));
		assertFalse(confirm(pay, 191, pay.qqCheckBox, "01234567"));
		assertTrue(confirm(pay, 360, pay.phoneCheckBox, "13800138000"));
		assertFalse(confirm(pay, 360, pay.phoneCheckBox, "a@b.cn"));
		assertTrue(confirm(pay, 529, pay.emailCheckBox, "a@b.cn"));
		assertFalse(confirm(pay, 529, pay.emailCheckBox, "13800138000"));
	}

	@Test
	public void anUnpaidCompletionLeavesTheServiceRightZero() throws Exception {
		System.setProperty("server", server.port);
		ScanPayDialog pay = (ScanPayDialog) open(450, ScanPayDialog.class);
		host.tap(360, 473);       // the QR code: a new order for both books at 25
		for (int i = 0; i < 300 && pay.timeoutSeconds <= 0; i++) host.waitFor(50);
		assertEquals(1200, pay.timeoutSeconds);
		// The new order is logged in this class's store.
		assertTrue(stored("orders.txt").contains("|open|ab 25"));
		// the named image comes with the file request and is drawn; reopening shows it again
		File image = new File(BaseDB.dataDir + GlobalCache.keyData.getScanPayInfo().name);
		for (int i = 0; i < 300 && !image.exists(); i++) host.waitFor(50);
		assertTrue(alert(1000).startsWith("使用支付宝扫码"));   // the instruction, no "获取二维码失败"
		// The pixel at the code's centre is the dark colour of the drawn image.
		assertEquals(0xFF202020, host.shot(null).getPixel(360, 473));
		host.back();
		pay = (ScanPayDialog) show(450, ScanPayDialog.class);
		// On reopening, the existing image is shown without the instruction alert.
		assertNull(alert(500));
		assertEquals(0xFF202020, host.shot(null).getPixel(360, 473));
		host.tap(495, 1188);      // 完成支付
		assertEquals("完成支付", pay.actionLabel.text);
		host.tap(360, 571);
		type("12345");
		host.tap(495, 886);
		for (int i = 0; i < 300 && pay.pollCount == 0; i++) host.waitFor(50);
		// One poll answered "wait", so the order is still unpaid.
		assertEquals(1, pay.pollCount);   // "wait": not paid
		assertTrue(stored("orders.txt").contains("|unpaid|QQ 12345"));
		assertEquals(0, GlobalCache.keyData.getServiceRight());
		assertEquals(0, GlobalCache.keyData.getScanPayInfo().id);
	}

	@Test
	public void priceFollowsTheSelectionAndOneBookStaysChecked() throws Exception {
		ScanPayDialog pay = (ScanPayDialog) open(450, ScanPayDialog.class);
		assertEquals(25, pay.price);
		// With "18,20,1", the entries are the first book alone, the second alone and both
		// together.
		GlobalCache.database.setSystemString("priceList", "18,20,1");
		pay.updatePrice();
		assertEquals("原价：1元  (扫码购买随机立减)", pay.priceLabel.text);
		pay.firstProductClick.onClick(null);
		assertEquals("优惠价：20元  (扫码购买随机立减)", pay.priceLabel.text);
		// Unchecking the only checked book is refused.
		pay.secondProductClick.onClick(null);    // the last checked book stays checked
		assertTrue(pay.secondProductBox.checked);
		pay.firstProductClick.onClick(null);
		pay.secondProductClick.onClick(null);
		assertEquals(18, pay.price);
		// A non-zero id marks a finished scan.
		SCAN_PAY_INFO done = new SCAN_PAY_INFO();   // a finished scan record: the next dialog still prices both books
		done.id = 10;
		GlobalCache.keyData.saveScanPayInfo(done);
		host.back();
		pay = (ScanPayDialog) show(450, ScanPayDialog.class);
		assertEquals(1, pay.price);
		// with only the second book for sale, the first box is off and only the second is priced
		String one = BaseDB.dataDir + "one.ini";
		FileCls.writeText(one, "[Product]\r\nProductId|Title|Image|URL|ServiceRight\r\nen3pep3b|三年级英语下册|b.png||2\r\n");
		// The product table is private, so reflection swaps in a table that lists only the second
		// book.
		java.lang.reflect.Field products = BaseDB.class.getDeclaredField("productTable");
		products.setAccessible(true);
		((com.elnelor.common.CTextDB) products.get(GlobalCache.database)).load(one);
		host.back();
		pay = (ScanPayDialog) show(450, ScanPayDialog.class);
		assertFalse(pay.firstProductBox.checked);
		// The second book alone takes the second entry of "18,20,1".
		assertEquals(20, pay.price);
	}
}
