package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Surface that hosts the stack of BaseDialogs: it sets the screen size, builds the first dialog
 * with onInit(), draws the top dialog on a drawing thread, hands touches and keys to the top dialog
 * and messages to the dialogs from the top down. The stack is guarded by its own lock, since
 * dialogs are opened from worker threads.
 */
public abstract class BaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/** The surface most recently created; dialogs that were never given a surface use it. */
	static volatile BaseSurfaceView current;

	public Resources resources;
	public int screenWidth;
	public int screenHeight;

	/**
	 * Bottom first, so the top dialog is the last entry. Every access locks this list itself, not
	 * the surface.
	 */
	private final List<BaseDialog> dialogs = new ArrayList<BaseDialog>();
	private boolean initialized = false;
	/**
	 * Volatile because the drawing loop reads it without the lock it is written under.
	 */
	private volatile boolean running = false;
	private Thread drawThread;

	public BaseSurfaceView(Context context) {
		super(context);
		resources = getResources();
		getHolder().addCallback(this);
		setFocusable(true);
		// The latest surface built becomes the default for dialogs that were never given one.
		current = this;
	}

	/** Builds the first dialog; called once, after the screen size is known. */
	public abstract BaseDialog onInit();

	/** Stores the screen size (also in anUtils) and builds the first dialog on the first call. */
	void initScreen(int width, int height) {
		// A zero or negative size is ignored and does not count as the first call, so a later call
		// can still run onInit.
		if (width <= 0 || height <= 0) return;
		BaseDialog first = null;
		synchronized (this) {
			screenWidth = width;
			screenHeight = height;
			anUtils.screenWidth = width;
			anUtils.screenHeight = height;
			// The size is stored on every call, but onInit runs only on the first. The flag is set
			// under the lock, so two racing callers cannot both build a first dialog.
			if (initialized) return;
			initialized = true;
		}
		first = onInit();
		// It goes in at index 0, so dialogs that onInit already pushed stay above it.
		if (first != null) {
			if (first.surfaceView == null) first.surfaceView = this;
			synchronized (dialogs) {
				// The first dialog may already have replaced itself (openDialog from its worker
				// thread); then it is not put back.
				if (!first.closed) dialogs.add(0, first);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startDrawing();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		initScreen(width, height);
		// startDrawing returns at once while a thread is running, so calling it from both
		// callbacks starts only one thread.
		startDrawing();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread t;
		synchronized (this) {
			running = false;
			t = drawThread;
			drawThread = null;
		}
		// Joining the current thread would only wait out the timeout. The wait is capped at 500
		// ms.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(500);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	synchronized void startDrawing() {
		if (running) return;
		running = true;
		drawThread = new Thread(this, "BaseSurfaceView.draw");
		drawThread.start();
	}

	/** Drawing thread: draws the dialog stack on the surface about 30 times a second. */
	@Override
	public void run() {
		SurfaceHolder holder = getHolder();
		// Stops after the current frame once surfaceDestroyed clears running.
		while (running) {
			Canvas canvas = null;
			try {
				// A null canvas skips this frame, but the loop keeps going.
				canvas = holder.lockCanvas();
				if (canvas != null) drawFrame(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Posted in finally, so a frame that threw still releases the canvas before the
				// next lockCanvas.
				if (canvas != null) {
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				// Sleeping 33 ms gives about 30 frames a second, plus the drawing time.
				Thread.sleep(33);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Draws the top dialog on the canvas. A dialog without a background image is drawn over the
	 * background of the nearest dialog below it that has one (white when none has).
	 */
	public void drawFrame(Canvas canvas) {
		if (canvas == null) return;
		// Takes the size from the canvas when it is drawn before surfaceChanged has given one.
		if (!initialized) initScreen(canvas.getWidth(), canvas.getHeight());
		// Works on a copy, so dialogs can open or close while the frame is drawn.
		List<BaseDialog> list = getDialogs();
		if (list.isEmpty()) {
			canvas.drawColor(Color.WHITE);
			return;
		}
		BaseDialog top = list.get(list.size() - 1);
		if (!top.hasBackground()) {
			canvas.drawColor(Color.WHITE);
			// Walks down from just below the top. The first dialog that draws a background ends
			// the walk.
			for (int i = list.size() - 2; i >= 0; i--) {
				if (list.get(i).drawBackground(canvas)) break;
			}
		}
		try {
			top.draw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		BaseDialog top = getTopDialog();
		// With no dialog on the stack, the touch is still consumed.
		if (top == null) return true;
		int x = (int) event.getX();
		int y = (int) event.getY();
		try {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				top.touchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				top.touchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				top.touchUp(x, y);
				break;
			// Other actions, such as cancel or extra pointers, are dropped.
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always true, so the view keeps getting the rest of the gesture.
		return true;
	}

	/** Offers a message to the dialogs from the top down until one handles it. */
	public boolean onMessage(int what, String obj) {
		// Dialogs never see null; a null obj arrives as an empty string.
		if (obj == null) obj = "";
		List<BaseDialog> list = getDialogs();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onMessage(what, obj)) return true;
		}
		return false;
	}

	/** Hands a key to the top dialog; false when nothing took it. */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		BaseDialog top = getTopDialog();
		if (top == null) return false;
		return top.onKeyDown(keyCode, event);
	}

	// ---- dialog stack ----

	/** A copy of the stack, bottom first. */
	public List<BaseDialog> getDialogs() {
		synchronized (dialogs) {
			// Each call returns a new list, which callers may change without touching the stack.
			return new ArrayList<BaseDialog>(dialogs);
		}
	}

	public BaseDialog getTopDialog() {
		synchronized (dialogs) {
			return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
		}
	}

	boolean isBottomDialog(BaseDialog dlg) {
		synchronized (dialogs) {
			// Also true when the stack is empty.
			return dialogs.isEmpty() || dialogs.get(0) == dlg;
		}
	}

	void pushDialog(BaseDialog dlg) {
		synchronized (dialogs) {
			// Removing first means pushing a dialog that is already on the stack moves it to the
			// top instead of listing it twice.
			dialogs.remove(dlg);
			dlg.closed = false;
			dialogs.add(dlg);
		}
	}

	/** Puts dlg in the place of old; when old is not on the stack, dlg goes on top. */
	void replaceDialog(BaseDialog old, BaseDialog dlg) {
		synchronized (dialogs) {
			// Both flags change under the stack lock, so initScreen's closed check sees a replaced
			// first dialog.
			old.closed = true;
			dlg.closed = false;
			// dlg is removed before old is looked up, so dlg is never listed twice.
			dialogs.remove(dlg);
			int i = dialogs.indexOf(old);
			if (i >= 0) dialogs.set(i, dlg);
			else dialogs.add(dlg);
		}
	}

	void removeDialog(BaseDialog dlg) {
		synchronized (dialogs) {
			dlg.closed = true;
			dialogs.remove(dlg);
		}
	}
}
