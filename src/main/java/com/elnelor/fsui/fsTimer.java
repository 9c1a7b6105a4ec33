package com.elnelor.fsui;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts on construction and calls listener.onClick(null) after ms, then every ms when repeat is
 * set. Runs on its own daemon thread; a one-shot timer ends its thread after firing.
 */
public class fsTimer {
	Timer timer;
	View.OnClickListener listener;

	public fsTimer(int ms, final boolean repeat, View.OnClickListener listener) {
		this.listener = listener;
		// A daemon timer thread does not keep the JVM alive.
		timer = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					if (fsTimer.this.listener != null)
						fsTimer.this.listener.onClick(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!repeat)
					timer.cancel();
			}
		};
		if (repeat)
			timer.schedule(task, ms, ms);
		else
			timer.schedule(task, ms);
	}
}
