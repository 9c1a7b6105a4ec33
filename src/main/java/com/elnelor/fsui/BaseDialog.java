package com.elnelor.fsui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * A full-screen screen of the app, stacked on a BaseSurfaceView. Layout is given in a design
 * space 640 wide (setDesignSize); makeRect and the add/create helpers take design units with
 * (x,y) the centre and give views pixel frames. The dialog draws its background and children
 * itself and hands touches to its children, last added first.
 */
public class BaseDialog extends fsItemView {
	private static final String TAG = "BaseDialog";

	public Resources resources;
	public Handler handler;
	/** The surface hosting the stack; passed on to the dialogs this one opens. */
	public BaseSurfaceView surfaceView;
	/** The rect this dialog was given; handed on to the dialogs it opens. */
	public CGRect dialogRect;
	/** Design space: CGRect(0,0,width,height) with unit = design width. */
	public CGRect screen;
	/** Centre of the design space. */
	public CGPoint center;
	/** Pixels per design unit. */
	public float scale;
	public int designWidth;
	public int designHeight;

	// text sizes in the units of fsLabel/fsButton.textSize (scaled to the screen when drawn)
	public int titleSize = 24;
	public int fontSize = 20;
	public int descSize = 14;
	public int animateTextSize = 16;
	public int bigTextSize = 18;
	public int smallTextSize = 14;
	public boolean wordEnabled = false;
	public String buttonFontName;

	/** Set once the dialog has left the stack (closed or replaced). */
	volatile boolean closed = false;

	Bitmap backgroundImage;
	String backgroundName;
	/** While set (setItemView), the add/create helpers put their views into it. */
	fsItemView itemView;
	/** The wait sign drawn over everything; null when hidden. */
	volatile fsLabel waitLabel;
	private int waitSerial = 0;

	public BaseDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		// A null rect means the whole screen.
		super(rect != null ? rect : new CGRect(0.0f, 0.0f, anUtils.screenWidth, anUtils.screenHeight), context);
		this.resources = resources;
		this.handler = handler;
		// Taken before a subclass's setDesignSize replaces the frame.
		this.dialogRect = frame;
		// Until a subclass picks its design size, the design height follows the screen's shape.
		int height = 960;
		if (anUtils.screenWidth > 0)
			height = (int) (640.0f * anUtils.screenHeight / anUtils.screenWidth);
		setDesignSpace(640, height);
	}

	/** Sets the design space (e.g. 640 x 853/1136/960); the dialog's frame becomes its centre. */
	public void setDesignSize(int width, int height) {
		setDesignSpace(width, height);
		setFrame(new CGRect(width / 2, height / 2, width, height));
	}

	private void setDesignSpace(int width, int height) {
		designWidth = width;
		designHeight = height;
		// A screen width of 0 gives scale 1.
		scale = anUtils.screenWidth > 0 ? anUtils.screenWidth / width : 1.0f;
		screen = new CGRect(0, 0, width, height);
		screen.unit = width;
		center = new CGPoint(width / 2, height / 2);
	}

	/** Loads a drawable, scaled to the whole screen, as the background. */
	public void setBackgroundImage(String fileName) {
		backgroundName = fileName;
		backgroundImage = anUtils.loadScaledDrawable(fileName, anUtils.screenWidth, anUtils.screenHeight);
	}

	boolean hasBackground() {
		return backgroundImage != null;
	}

	/** Draws the background image; false when there is none. */
	boolean drawBackground(Canvas canvas) {
		Bitmap bitmap = backgroundImage;
		if (bitmap == null) return false;
		canvas.drawBitmap(bitmap, 0, 0, null);
		return true;
	}

	// ---- geometry ----

	/** Design rect with (x,y) the centre -> pixel rect (left, top, width, height). */
	public CGRect makeRect(int x, int y, int width, int height) {
		// With scale 2, makeRect(320, 50, 400, 60) gives (240, 40, 800, 120).
		return new CGRect((x - width / 2.0f) * scale, (y - height / 2.0f) * scale, width * scale, height * scale);
	}

	/** Design rect with (x,y) the left/top, for views inside list rows. */
	public CGRect makeItemRect(int x, int y, int width, int height) {
		return scaleRect((float) x, (float) y, (float) width, (float) height);
	}

	public CGRect scaleRect(int x, int y, int width, int height) {
		return scaleRect((float) x, (float) y, (float) width, (float) height);
	}

	public CGRect scaleRect(float x, float y, float width, float height) {
		return new CGRect(x * scale, y * scale, width * scale, height * scale);
	}

	/** Design units -> pixels. */
	public float dp(int value) {
		return value * scale;
	}

	/** Pixel point -> design point. */
	public CGPoint toLocalPoint(int x, int y) {
		// Truncates toward zero.
		return new CGPoint((int) (x / scale), (int) (y / scale));
	}

	// ---- views ----

	/** Adds a view to the current item view (setItemView) or to the dialog. */
	void addView(fsView view) {
		fsItemView parent = itemView;
		if (parent != null) parent.addChild(view);
		else addChild(view);
	}

	public fsButton createButton(String text, int x, int y, int width, int height,
			String normalImage, String pressedImage, View.OnClickListener onClick) {
		fsButton button = new fsButton(makeRect(x, y, width, height), context);
		button.text = text;
		button.textSize = fontSize;
		if (normalImage != null && normalImage.length() > 0) button.setNormalImage(normalImage);
		if (pressedImage != null && pressedImage.length() > 0) button.setPressedImage(pressedImage);
		button.onClick = onClick;
		addView(button);
		return button;
	}

	public void addButtonFontName(String fontName) {
		buttonFontName = fontName;
	}

	public fsImage addImage(String imageName, int x, int y, int width, int height) {
		fsImage image = new fsImage(makeRect(x, y, width, height));
		image.show(resources, imageName);
		addView(image);
		return image;
	}

	/** A label whose design rect has (x,y) at its left/top, as the notes at x=30, width 600 need. */
	public fsLabel addLabel(String text, int x, int y, int width, int height) {
		fsLabel label = new fsLabel(scaleRect(x, y, width, height));
		label.text = text;
		addView(label);
		return label;
	}

	public fsLabel addText(String text, CGRect rect, int color, int size, int align) {
		fsLabel label = newLabel(text, rect, color, size, align);
		addView(label);
		return label;
	}

	public fsLabel addText(String text, CGRect rect, int color, int size, int align, fsItemView parent) {
		fsLabel label = newLabel(text, rect, color, size, align);
		parent.addChild(label);
		return label;
	}

	fsLabel newLabel(String text, CGRect rect, int color, int size, int align) {
		fsLabel label = new fsLabel(rect);
		label.text = text;
		label.textColor = color;
		label.textSize = size;
		label.align = align;
		return label;
	}

	/** From now on the add/create helpers put their views into itemView. */
	public void setItemView(fsItemView view) {
		itemView = view;
	}

	/** Ends setItemView: the helpers add to the dialog again. */
	public void refreshItemView() {
		itemView = null;
	}

	// ---- drawing and touches ----

	@Override
	public void draw(Canvas canvas) {
		drawBackground(canvas);
		// Indexed with a catch so a list that shrinks mid-frame ends the loop; a child that throws
		// is logged and the rest still draw.
		for (int i = 0; i < children.size(); i++) {
			fsView child;
			try {
				child = children.get(i);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			try {
				child.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Read once, so a hide between the test and the draw can't hand draw a null.
		fsLabel wait = waitLabel;
		if (wait != null) wait.draw(canvas);
	}

	@Override
	public boolean touchDown(int x, int y) {
		// Last added is drawn on top, so it gets the touch first; hidden or disabled children are
		// skipped and the first that handles it ends the search.
		for (int i = children.size() - 1; i >= 0; i--) {
			fsView child = children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(x, y) && child.touchDown(x, y)) return true;
		}
		return false;
	}

	@Override
	public boolean touchMove(int x, int y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			fsView child = children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(x, y) && child.touchMove(x, y)) return true;
		}
		return false;
	}

	@Override
	public boolean touchUp(int x, int y) {
		boolean handled = false;
		// Only the first child that handles the release gets it.
		for (int i = children.size() - 1; i >= 0 && !handled; i--) {
			fsView child = children.get(i);
			if (!child.visible || !child.enabled) continue;
			if (child.frame.contains(x, y) && child.touchUp(x, y)) handled = true;
		}
		// A button pressed and released elsewhere goes back to normal.
		for (int i = children.size() - 1; i >= 0; i--) {
			fsView child = children.get(i);
			if (child instanceof fsButton && child.getState() == STATE_PRESSED)
				child.setState(STATE_NORMAL);
		}
		return handled;
	}

	/** Back closes this dialog; on the bottom dialog it is left to the activity (false). */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BaseSurfaceView host = host();
			// Without a host, or on the bottom dialog, false leaves Back to the activity.
			if (host == null || host.isBottomDialog(this)) return false;
			closeDialog();
			return true;
		}
		return false;
	}

	/** A message from the activity handler; true when handled. */
	public boolean onMessage(int what, String obj) {
		return false;
	}

	// ---- the dialog stack ----

	BaseSurfaceView host() {
		// Falls back to BaseSurfaceView.current for a dialog not opened through showDialog.
		return surfaceView != null ? surfaceView : BaseSurfaceView.current;
	}

	/**
	 * Opens dlg over this dialog; with keepThis false, dlg takes this dialog's place (as
	 * openDialog does).
	 */
	public void showDialog(BaseDialog dlg, boolean keepThis) {
		BaseSurfaceView host = host();
		if (host == null || dlg == null) return;
		// dlg keeps this host, so its own showDialog and closeDialog use the same stack.
		dlg.surfaceView = host;
		if (keepThis) host.pushDialog(dlg);
		else host.replaceDialog(this, dlg);
	}

	/** Replaces this dialog by dlg (e.g. SplashDialog -> MainDialog). */
	public void openDialog(BaseDialog dlg) {
		showDialog(dlg, false);
	}

	/** Takes this dialog off the stack. */
	public void closeDialog() {
		// The wait sign is hidden before the dialog leaves the stack.
		hideProgress();
		BaseSurfaceView host = host();
		if (host != null) host.removeDialog(this);
		else closed = true;
	}

	// ---- wait sign ----

	public void showWait(String text) {
		showProgress(text, 0, makeRect(center.x, center.y, 300, 80));
	}

	/** Shows the wait sign in rect; with seconds > 0 it hides itself after that time. */
	public void showProgress(String text, int seconds, CGRect rect) {
		fsLabel label = newLabel(text, rect, Color.WHITE, fontSize, 0);
		label.backgroundColor = 0xC0000000;
		final int serial;
		synchronized (this) {
			// Each show takes a new serial, so the timer of an earlier show cannot hide a newer
			// sign.
			serial = ++waitSerial;
			waitLabel = label;
		}
		if (seconds > 0) {
			new fsTimer(seconds * 1000, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (BaseDialog.this) {
						// Hides only if no show or hide happened since this timer was set.
						if (waitSerial == serial) waitLabel = null;
					}
				}
			});
		}
	}

	public void hideProgress() {
		synchronized (this) {
			// Bumping the serial cancels any pending auto-hide as well.
			waitSerial++;
			waitLabel = null;
		}
	}

	// ---- Android dialogs, built on the main thread ----

	void runOnMain(Runnable r) {
		// Android dialogs and toasts must be built on the main thread; these helpers may be called
		// from any thread.
		new Handler(Looper.getMainLooper()).post(r);
	}

	static DialogInterface.OnClickListener wrap(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Listeners get a null view; a null listener only dismisses.
				if (listener != null) listener.onClick(null);
			}
		};
	}

	public void showMessage(String text) {
		showMessage(text, null);
	}

	/** A message with an OK button; onClose is called (with a null view) on OK. */
	public void showMessage(final String text, final View.OnClickListener onClose) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage(text);
				// With onClose set the message can't be cancelled, so onClose always runs before
				// it goes away.
				builder.setCancelable(onClose == null);
				builder.setPositiveButton("确定", wrap(onClose));
				builder.show();
			}
		});
	}

	public void showMessage(String title, String text, View.OnClickListener onOk, View.OnClickListener onCancel) {
		showConfirm(title, text, "确定", onOk, "取消", onCancel);
	}

	public void showConfirm(final String title, final String text, final String okText, final View.OnClickListener onOk,
			final String cancelText, final View.OnClickListener onCancel) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setPositiveButton(okText, wrap(onOk));
				builder.setNegativeButton(cancelText, wrap(onCancel));
				builder.show();
			}
		});
	}

	public void showPayInstruction(final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("付款说明");
				builder.setMessage(text);
				builder.setPositiveButton("确定", wrap(null));
				builder.show();
			}
		});
	}

	public void showToast(final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void log(String text) {
		Log.d(TAG, text);
	}
}
