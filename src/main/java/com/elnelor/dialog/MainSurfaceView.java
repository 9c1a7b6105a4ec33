/*
 * Surface view that keeps the handler given at construction. When the base class asks for its
 * first dialog through onInit, it returns a full-screen SplashDialog built with that handler and
 * linked back to this view.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.BaseSurfaceView;
import com.elnelor.fsui.CGRect;

public class MainSurfaceView extends BaseSurfaceView implements SurfaceHolder.Callback, Runnable 	 {  
	String title;
	Handler handler = null;
	int counter=0; 

	public MainSurfaceView(Context context, Handler handler) {  
		super(context);
	    this.handler = handler;
	} 

	@Override
	public BaseDialog onInit() {
		BaseDialog dlg = new SplashDialog(getContext(),resources,handler,new CGRect(0.0f,0.0f,screenWidth,screenHeight));
		dlg.surfaceView = this;
		return dlg;
	}
}
