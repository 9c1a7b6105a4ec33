/*
 * Start-up screen that shows a channel-dependent background image and at once starts a thread that
 * builds MainDialog with the same context, resources, handler and frame, then opens it.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;

class SplashDialog extends BaseDialog {
	public SplashDialog(Context ctx, Resources res, Handler handler, CGRect rect) {
		super(ctx,res,handler,rect);
		if (GlobalCache.isTxChannel()) {
			setBackgroundImage("word_back.png");
		}
		else {
			setBackgroundImage("start.png");	
		}
		
		// The constructor returns before MainDialog exists; if building it fails, the exception is
		// only printed and the splash stays open.
		LoadTask loadTask = new LoadTask();
		new Thread(loadTask).start();
	}
	
	class LoadTask implements Runnable {
		
		public LoadTask() {
		}

		@Override
		public void run() {
			try {
				BaseDialog dlg = new MainDialog(context,resources,handler,frame);
				openDialog(dlg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
