package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;

public class TestDialog extends BaseDialog {
	public TestDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		super(context, resources, handler, rect);
	}
}
