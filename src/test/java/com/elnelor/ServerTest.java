package com.elnelor;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnelor.common.BaseDB;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.SyncClient;
import com.elnelor.dialog.GlobalCache;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Content update, and the server half of registration, payment and suggestions, against the stand-in stubs/SyncServer.java, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {
	/**
	 * One StandIn process serves every test in the class; it is started once and stopped after the
	 * last test.
	 */
	static StandIn server;
	AppHost host = new AppHost();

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
		// Cleared after each test so the next test connects to the default address unless it sets
		// the property again.
		System.clearProperty("server");
		// Reset after every test so no security manager carries over into the next one.
		System.setSecurityManager(null);
	}

	/**
	 * Polls up to 300 × 50 ms = 15 s. The null check comes first because the global client may not
	 * exist yet when polling starts.
	 */
	SyncClient startConnected() {
		for (int i = 0; i < 300 && (GlobalCache.syncClient == null || !GlobalCache.syncClient.connected); i++)
			host.waitFor(50);
		assertTrue("login at start", GlobalCache.syncClient.connected);
		return GlobalCache.syncClient;
	}

	/**
	 * Polls up to 200 × 50 ms = 10 s. A file that does not exist yet reads as "", so polling
	 * simply continues.
	 */
	String waitForStore(String name, String text) throws Exception {
		File f = new File(server.store, name);
		for (int i = 0; i < 200; i++) {
			String s = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
			if (s.contains(text)) return s;
			host.waitFor(50);
		}
		fail(name + " lacks " + text);
		return null;
	}

	@Test
	public void loginAtStartBringsTheAnnouncementAndASuggestionReachesTheStore() throws Exception {
		// Set before host.start so the client connects to this class's server port.
		System.setProperty("server", server.port);
		host.start();
		SyncClient client = startConnected();
		String announcement = FileCls.readIni("stubs/server/server.ini", "Server", "Announcement", "");
		assertFalse(announcement.isEmpty());
		for (int i = 0; i < 200 && client.serverMessage.isEmpty(); i++)   // the login's answer follows the check
			host.waitFor(50);
		assertEquals(announcement, client.serverMessage);
		// The WebURL is expected to be built from the same port the test connected to.
		assertEquals("http://127.0.0.1:" + server.port + "/web/", GlobalCache.database.getSystemString("WebURL", ""));
		// The nanoTime suffix makes the text unique, so a match can only come from this write.
		String text = "建议 " + System.nanoTime();
		GlobalCache.database.addSuggest(text);
		waitForStore("suggest.txt", text);
	}

	@Test
	public void licenceCallsAreRefusedAndBillingStaysUnpaid() throws Exception {
		System.setProperty("server", server.port);
		host.start();
		SyncClient client = startConnected();
		// Keyed by msg.what: each of the five requests below answers with its own code, so the
		// loop waits until five distinct codes have arrived.
		Map<Integer, String> replies = new HashMap<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { replies.put(msg.what, (String) msg.obj); }
		};
		client.sendRegister("12345678", handler);
		client.sendOrder2("12345678", 1, 0, handler);
		client.sendRestorePay("QQ", "10001", handler);
		client.sendUnbindPay("QQ", "10001", handler);
		client.sendScanReady("ab", 25, handler);
		for (int i = 0; i < 200 && replies.size() < 5; i++) host.waitFor(50);
		assertEquals("", replies.get(212));
		assertTrue(replies.get(215), replies.get(215).startsWith("fail|"));
		assertTrue(replies.get(220).startsWith("fail"));
		assertTrue(replies.get(221).startsWith("fail"));
		// The order reply is "success|<id>"; that id is passed to sendPayComplete below.
		String[] order = replies.get(218).split("\\|");
		assertEquals("success", order[0]);
		client.sendPayComplete(order[1], 3, "QQ", "10001", 0, 0, handler);
		for (int i = 0; i < 200 && !replies.containsKey(219); i++) host.waitFor(50);
		// "wait|" means not paid, so no right, purchase or full access may be recorded.
		assertTrue(replies.get(219), replies.get(219).startsWith("wait|"));
		assertEquals(0, GlobalCache.keyData.getServiceRight());
		assertFalse(GlobalCache.database.isBookPurchased("en3pep3a") || GlobalCache.database.isBookPurchased("en3pep3b"));
		assertFalse(GlobalCache.database.isFullAccess());
	}

	@Test
	public void downFileSendsTheBytesAndRefusesNamesOutsideTheDataFolder() throws Exception {
		System.setProperty("server", server.port);
		host.start();
		SyncClient client = startConnected();
		List<String> replies = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { replies.add((String) msg.obj); }
		};
		client.downloadFile("en3pep3a_txt.txt", "got.txt", 0, handler);
		// The same file is requested under a name that climbs out of the data folder. It must be
		// answered with "fail|" and nothing may be written.
		client.downloadFile("en3pep3a_txt.txt", "../evil.txt", 0, handler);
		for (int i = 0; i < 200 && replies.size() < 2; i++) host.waitFor(50);
		// The replies arrive in the order the requests were sent.
		assertEquals("[success|got.txt, fail|../evil.txt]", replies.toString());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/book/en3pep3a_txt.txt").toPath()),
				Files.readAllBytes(new File(BaseDB.dataDir + "got.txt").toPath()));
		assertFalse(new File(BaseDB.dataDir + "../evil.txt").exists());
	}

	@Test
	public void contentUpdateGetsTheListedFilesAndAFailedListIsAFailure() throws Exception {
		host.start();
		String[] dirs = { Files.createTempDirectory("book").toString() + "/", Files.createTempDirectory("none").toString() + "/" };
		// Takes a free port and closes it at once, so nothing listens there and the second root
		// cannot be reached.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		String[] roots = { "http://127.0.0.1:" + server.port + "/book", "http://127.0.0.1:" + free.getLocalPort() + "/book" };
		free.close();
		for (int k = 0; k < 2; k++) {
			List<String> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
			HttpUpdate update = new HttpUpdate(roots[k], dirs[k], "/root.ini");
			// The first success follows the check. When it reports files to fetch, start downloads
			// them and a second success follows, so the working root expects two successes.
			update.onSuccess = v -> { reports.add("success"); if (update.updateCount > 0) update.start(); };
			update.onFailure = v -> reports.add("failure");
			update.checkAndUpdate(0);
			// The loop waits for two reports from the working root and one from the unreachable
			// one.
			for (int i = 0; i < 200 && reports.size() < 2 - k; i++) host.waitFor(50);
			assertEquals(k == 0 ? "[success, success]" : "[failure]", reports.toString());
		}
		for (File f : new File("stubs/server/book").listFiles())
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dirs[0] + f.getName()).toPath()));
	}

	@Test
	public void threeEmptyRepliesDropTheSession() throws Exception {
		// This test kills its server, so it uses its own StandIn; killing the shared one would
		// break the other tests.
		StandIn own = new StandIn();
		System.setProperty("server", own.port);
		host.start();
		SyncClient client = startConnected();
		assertFalse(client.resolvedHost.isEmpty());
		own.process.destroy();
		// Waits for the process to exit, so all three sends below go unanswered.
		own.process.waitFor();
		for (int i = 0; i < 3; i++) client.sendSuggest("x" + i, null);
		for (int i = 0; i < 300 && !client.resolvedHost.isEmpty(); i++) host.waitFor(50);
		assertEquals("", client.resolvedHost);
	}

	@Test
	public void aDeadFirstSlotFallsBackToDns2AndTheSlotIsRemembered() throws Exception {
		// sysconfig.ini and user.ini live in the app files folder. They are written before
		// host.start so that startup reads them.
		String ini = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/";
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int dead = free.getLocalPort();
		free.close();
		String[][] set = { { "DDNS1", "127.0.0.1:" + dead }, { "DDNS2", "127.0.0.1:" + server.port }, { "DDNS3", "127.0.0.1:" + dead },
				{ "BookRoot", "http://127.0.0.1:" + server.port + "/book" }, { "WebURL", "http://127.0.0.1:" + server.port + "/web/" } };
		for (String[] kv : set)
			FileCls.writeIni(ini + "sysconfig.ini", "System", kv[0], kv[1]);
		host.start();
		startConnected();
		// Only the second slot points at a live server, so that is the slot recorded as active.
		assertEquals("DNS2", FileCls.readIni(ini + "user.ini", "System", "activeDDNS", ""));
	}
}
