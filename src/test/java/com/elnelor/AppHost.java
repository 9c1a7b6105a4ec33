package com.elnelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elnelor.common.FileCls;
import com.elnelor.en3pep3_android.MainActivity;
import com.elnelor.en3pep3_android.R;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.BaseSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The host: plays the device's part for the app under Robolectric, run by hand
 * (mvn -q test -Dtest=AppHost -Dscript=FILE). It builds MainActivity on a 720x1280 screen, calls the
 * surface callbacks the way the system would, keeps the main looper in step with real time and
 * reads commands from the script: tap X Y, back, wait MS, shot FILE.png, alert positive|negative|neutral,
 * crash (a start that dies before the main screen), restart, pause (the app leaves the foreground).
 * It prints what the app hands to the system: toasts, alert dialogs, started intents, the clipboard
 * and whether the activity finished. It is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	/**
	 * 720x1280 is the xhdpi (2x) size of the w360dp-h640dp configuration.
	 */
	public static final int WIDTH = 720, HEIGHT = 1280;

	MainActivity activity;
	BaseSurfaceView surface;
	int toasts;
	AlertDialog lastAlert;
	String clip = "";
	boolean finished;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script", "src/test/resources/scripts/start.txt");
		start();
		// Made after start, so no refresh frame is drawn while the app starts up.
		display = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		try {
		for (String line : Files.readAllLines(new File(script).toPath())) {
			// A blank line splits into one empty word and is skipped with the comments.
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			switch (w[0]) {
			case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "back": back(); break;
			case "wait": waitFor(Integer.parseInt(w[1])); break;
			case "shot": shot(w[1]); break;
			case "alert": alert(w[1]); break;
			case "crash": crash(); break; // [settings]
			case "restart": restart(); break; // [settings]
			case "pause": pause(); break; // [settings]
			default: System.out.println("unknown command: " + w[0]);
			}
			// Each command gets 50 ms of looper time, so its effects print before the next line.
			waitFor(50);
		}
		} finally {
			// Removes the exit guard once the script ends, even when a command threw.
			System.setSecurityManager(null);
		}
	}

	/** Starts the app as the launcher would and gives its surface the screen. */
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The exit guard, the data folder and the sounds are set up before the activity is built,
		// since its start may exit, read the config or play a sound.
		blockExit();
		seed(); // [server]
		registerSounds(); // [read]
		// setup runs create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = (BaseSurfaceView) content;
		// Robolectric calls no holder callbacks, so they are called here: created, then changed
		// with the screen size, which runs onInit.
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), 0, WIDTH, HEIGHT);
		waitFor(100);
	}

	/** System.exit would end the host too: it only marks the app as ended. */
	void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			// Every other check passes, so only exit is blocked.
			@Override public void checkPermission(java.security.Permission p) { }
			@Override public void checkExit(int status) {
				finished = true;
				// Throwing stops the exit and unwinds the app code that called it.
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
	}

	/** Runs the main looper for ms of real time, printing what the app hands to the system. */
	public void waitFor(long ms) {
		// Sleeps in 10 ms steps and advances the main looper by the real time that passed, so
		// posted tasks run about when they would on a device.
		long end = System.nanoTime() + ms * 1000000L;
		long last = System.nanoTime();
		do {
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			// 33 ms in nanoseconds: about 30 frames a second, like the drawing thread.
			if (display != null && now - lastFrame > 33000000L) {
				// the display refresh: Robolectric's surface gives the app's drawing thread no canvas
				lastFrame = now;
				surface.drawFrame(display);
			}
			// Reported on every step, so the output keeps the order things happened in.
			report();
		} while (System.nanoTime() < end);
	}

	void report() {
		// Only the newest toast is printed; several toasts within one step show as one line.
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Each alert is printed once, and only while it is showing.
		if (alert != null && alert != lastAlert && alert.isShowing()) {
			lastAlert = alert;
			ShadowAlertDialog s = shadowOf(alert);
			StringBuilder b = new StringBuilder("alert: title=\"" + s.getTitle() + "\" message=\"" + s.getMessage() + "\" buttons=");
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				// Buttons that are absent or not visible are left out.
				if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE)
					b.append("[").append(alert.getButton(which).getText()).append("]");
			}
			System.out.println(b);
		}
		Intent intent;
		// Drains the started-activity queue, so each intent prints once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			System.out.println("intent: " + intent.getAction() + " " + intent.getDataString());
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// No clip reads as an empty string, so clearing a copied text prints an empty clipboard
		// line.
		String text = cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : "";
		if (!text.equals(clip)) {
			clip = text;
			System.out.println("clipboard: " + text);
		}
		// finished is set by a blocked exit or by finish(). It is printed once until restart
		// clears it.
		if (!finished && activity.isFinishing()) finished = true;
		if (finished && !reportedEnd) {
			reportedEnd = true;
			System.out.println("activity finished");
		}
	}
	boolean reportedEnd;
	Canvas display;
	long lastFrame;

	// [settings] starts that die before the main screen (safe mode), a new start, leaving the app
	ActivityController<MainActivity> controller;

	/** A start that dies before the main screen, as a crash would: the activity is created, its surface never comes. */
	public void crash() {
		// The new activity is only created; the host still drives the earlier activity and
		// surface.
		Robolectric.buildActivity(MainActivity.class).create();
		waitFor(100);
	}

	/** The app is started again: the old surface stops drawing, a new activity gets the screen. */
	public void restart() {
		// The old drawing thread is stopped before start replaces surface. The old activity is
		// left as it is.
		surface.surfaceDestroyed(surface.getHolder());
		finished = false;
		reportedEnd = false;
		start();
	}

	/** The app leaves the foreground (home key): the activity is paused. */
	public void pause() {
		try {
			controller.pause();
		} catch (RuntimeException e) {
			// Pausing after an exit may throw; the exception is passed on only when the app did
			// not exit.
			if (!finished) throw e;
		}
		waitFor(100);
	}

	/**
	 * [server] Seeds the data folder before start, as a device push would: sysconfig.ini gets DDNS1-3,
	 * the upload host, BookRoot and WebURL on 127.0.0.1 (the sync server stand-in's port with
	 * -Dserver=PORT, else a closed port; DEV_VER=1 with -Ddev=1), so no fixed address of the code is called.
	 */
	void seed() {
		// without a stand-in, a closed port of this machine: the app finds no server
		String port = System.getProperty("server", "1");
		String ini = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/sysconfig.ini";
		String[][] values = { { "DDNS1", "127.0.0.1:" + port }, { "DDNS2", "127.0.0.1:" + port }, { "DDNS3", "127.0.0.1:" + port },
				{ "UploadHost", "127.0.0.1" }, { "UploadPort", port }, { "BookRoot", "http://127.0.0.1:" + port + "/book" },
				{ "WebURL", "http://127.0.0.1:" + port + "/web/" } };
		for (String[] kv : values)   // what the folder holds already stays
			if (FileCls.readIni(ini, "System", kv[0], "").isEmpty()) FileCls.writeIni(ini, "System", kv[0], kv[1]);
		// DEV_VER is written whenever -Ddev is set, whatever its value.
		if (System.getProperty("dev") != null) FileCls.writeIni(ini, "System", "DEV_VER", "1");
	}

	/**
	 * [read] The device's player: registers each raw WAV sound with its length under the source that
	 * MediaPlayer.create(context, resId) opens, so that playing, positions and completion happen.
	 */
	void registerSounds() {
		Context app = RuntimeEnvironment.getApplication();
		for (java.lang.reflect.Field f : R.raw.class.getFields()) {
			try (InputStream in = app.getResources().openRawResource(f.getInt(null))) {
				byte[] head = new byte[44];
				// Files shorter than 44 bytes or not starting with RIFF are skipped.
				if (in.read(head) < 44 || !new String(head, 0, 4, "US-ASCII").equals("RIFF")) continue;
				java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				int byteRate = b.getInt(28);
				// Length is data bytes × 1000 / byte rate: 352800 bytes at 176400 bytes a second
				// give 2000 ms. A zero byte rate throws and lands in the catch.
				int ms = (int) (b.getInt(40) * 1000L / byteRate); // the data chunk of the 44-byte header
				// The 0 is the preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)),
						new ShadowMediaPlayer.MediaInfo(ms, 0));
			} catch (Exception e) {
				System.out.println("sound " + f.getName() + ": " + e);
			}
		}
	}

	public BaseSurfaceView surface() { return surface; }

	/** Lets time pass until a dialog of the type is on top (5 s at most); fails otherwise. */
	public BaseDialog waitForTop(Class<?> type) {
		// 100 checks 50 ms apart make the 5 s.
		for (int i = 0; i < 100 && !type.isInstance(surface.getTopDialog()); i++)
			waitFor(50);
		org.junit.Assert.assertTrue("top dialog is " + surface.getTopDialog(), type.isInstance(surface.getTopDialog()));
		return surface.getTopDialog();
	}
	/**
	 * Reports first, so an exit or finish since the last step counts.
	 */
	public boolean finished() { report(); return finished; }

	public void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time, with 30 ms of looper time between them.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		waitFor(30);
		surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	public void back() {
		// Sent through the activity, as the system sends the back key, both down and up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Draws one frame with the app's own drawing code into a PNG file. */
	public Bitmap shot(String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// Drawn on the calling thread into its own bitmap, apart from the refresh canvas.
		surface.drawFrame(new Canvas(bitmap));
		if (file != null) {
			File f = new File(file);
			if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// PNG is lossless, so the quality value has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("shot: " + f.getPath());
		}
		return bitmap;
	}

	public void alert(String button) {
		if (lastAlert == null || !lastAlert.isShowing()) {
			System.out.println("no alert on screen");
			return;
		}
		int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		lastAlert.getButton(which).performClick();
	}
}
