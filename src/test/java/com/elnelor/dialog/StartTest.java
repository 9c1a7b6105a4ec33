package com.elnelor.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elnelor.AppHost;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsCheckBox;
import com.elnelor.fsui.fsListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Start to the main screen, back twice to leave; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	@Test
	public void startReachesMainScreenAndBackTwiceExits() {
		host.start();
		MainDialog main = (MainDialog) host.waitForTop(MainDialog.class);
		assertEquals(2, main.bookCount);
		assertEquals("en3pep3a", main.bookList.get(0).bookId);
		// the about button (design 240,1086 on a 640x1136 design) opens AboutDialog, back returns
		host.tap(270, 1222);
		host.waitForTop(AboutDialog.class);
		host.back();
		host.waitForTop(MainDialog.class);
		host.back();
		host.waitFor(100);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(host.finished());
		host.back();
		host.waitFor(100);
		assertTrue(host.finished());
	}

	@Test
	public void withoutPhoneIdsOrWifiAddressTheDeviceIsUnknown() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(null);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		host.start();
		host.waitForTop(MainDialog.class);
		assertEquals("unknown", GlobalCache.appName);
	}

	@Test
	public void backAfterTwoSecondsOnlyWarnsAgain() {
		host.start();
		host.waitForTop(MainDialog.class);
		host.back();
		host.waitFor(3000);
		host.back();
		host.waitFor(100);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(host.finished());
	}

	@Test
	public void theNextGradeButtonOffersThatGradesApp() {   // the stored list starts at this app's grade 3
		host.start();
		host.waitForTop(MainDialog.class);
		GlobalCache.database.setSystemString("AllAppId", "a3,b3;a4,b4");
		host.restart();
		MainDialog main = (MainDialog) host.waitForTop(MainDialog.class);
		assertNull(main.leftBookButton);
		CGRect f = main.rightBookButton.frame;
		host.tap(f.x + f.width / 2, f.y + f.height / 2);
		host.waitFor(100);
		assertEquals("a4,b4", main.pendingDownload);
	}

	BaseDialog dialog() {
		anUtils.screenWidth = 720;
		anUtils.screenHeight = 1280;
		Context context = RuntimeEnvironment.getApplication();
		anUtils.setResources(context.getResources(), context.getPackageName(), context.getFilesDir().getPath() + "/");
		BaseDialog dlg = new BaseDialog(context, context.getResources(), new Handler(Looper.getMainLooper()),
				new CGRect(0, 0, 720, 1280));
		dlg.setDesignSize(640, 1136);
		return dlg;
	}

	@Test
	public void designRectsAreCentredAndScaledToTheScreen() {
		BaseDialog dlg = dialog();
		CGRect r = dlg.makeRect(320, 568, 640, 100);
		assertEquals(0, r.x);
		assertEquals(583, r.y);
		assertEquals(720, r.width);
		CGRect item = dlg.makeItemRect(8, 16, 96, 40);
		assertEquals(9, item.x);
		assertEquals(18, item.y);
		assertEquals(45, item.height);
		assertEquals(320, dlg.center.x);
		assertEquals(1136, dlg.screen.getBottom());
	}

	@Test
	public void touchGoesToTheTopmostVisibleChildUnderIt() {
		BaseDialog dlg = dialog();
		final List<String> clicks = new ArrayList<String>();
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) { clicks.add((String) v.getTag()); }
		};
		dlg.createButton("a", 100, 100, 100, 100, "button_n.png", "button_p.png", listener).setTag("a");
		dlg.createButton("b", 120, 100, 100, 100, "button_n.png", "button_p.png", listener).setTag("b");
		fsButton hidden = dlg.createButton("c", 300, 100, 100, 100, "button_n.png", "button_p.png", listener);
		hidden.setTag("c");
		hidden.setHidden(true);
		tap(dlg, 60, 112);   // only a is there
		tap(dlg, 140, 112);  // a and b overlap: b was added last
		tap(dlg, 337, 112);  // c is hidden
		tap(dlg, 600, 900);  // nothing
		assertEquals("[a, b]", clicks.toString());
		// a list gives back a release whose touch began outside it; a hidden checkbox draws nothing
		fsListView list = new fsListView(new CGRect(0, 400, 720, 200));
		assertFalse(list.touchDown(10, 10) || list.touchUp(300, 450));
		fsCheckBox box = new fsCheckBox(new CGRect(0, 0, 100, 40), RuntimeEnvironment.getApplication(), "check_n.png", "check_p.png", "abc", 15);
		box.setHidden(true);
		Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		box.draw(new Canvas(bitmap));
		assertEquals(0, bitmap.getPixel(20, 20));
	}

	static void tap(BaseDialog dlg, int x, int y) {
		dlg.touchDown(x, y);
		dlg.touchUp(x, y);
	}
}
