package com.elnelor.common;

import android.os.Handler;

class HandlerRecord{
	    String tag;  // 标识
	    Handler handler;  // 处理句柄
	    int code;  // 消息值(int)
	    String text;  // 消息文本
	HandlerRecord(){
		
	}
}
