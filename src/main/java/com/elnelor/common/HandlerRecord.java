package com.elnelor.common;

import android.os.Handler;

class HandlerRecord{
	    String params;  // 参数
	    Handler handler;  // 处理句柄
	    int code;  // 消息值(int)
	    String command;  // 命令
	/**
	 * Fields start null or zero and are assigned directly.
	 */
	HandlerRecord(){
		
	}
}
