/*
 * Holds process-wide static settings and shared objects: app identity strings, shared service
 * instances such as the database and message center, store URLs, feature switches and the version
 * string. Other classes read these fields directly, e.g. CategoryList takes its database from
 * here, so such fields must be assigned before their users are created.
 */
package com.elnelor.dialog;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.MsgCenter;
import com.elnelor.common.StartLog;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.fsKeyBoard;

public class GlobalCache {
	public static String appKey;
	
	public static String appName;
	public static String userId;
	public static String appTitle, imageRoot, osVersion, sdkVersion;
	public static fsKeyBoard keyBoard;
	public static KeyData keyData;
	public static int defaultSize = 200;
	public static int pageSize = 4;
	public static int msgExit = 10*1000;
	/**
	 * Message ids that MainActivity's handler acts on; they must stay distinct from each other.
	 */
	public static int msgOpenUrl = 10001;
	public static int msgCopyText = 10002;
	public static int msgReadClipboard = 10003;
	public static DebugCls debug;
	/**
	 * msgCenter and startLog are created when the class loads; the other object fields stay null
	 * until assigned.
	 */
	public static MsgCenter msgCenter  = new MsgCenter();
	public static SyncClient syncClient;
	public static StartLog startLog = new StartLog();
	public static LocalDatabase database;
	public static String shopUrl = "http://shop.example/";
	public static String weidianUrl = "http://weidian.example/?userid=000000";
	public static String anzhiUrl = "http://www.anzhi.com/soft_";
	public static String baiduUrl 	= "http://shouji.baidu.com/software/";

	public static int launchCount = 0;
	public static boolean enableLog = false;
	public static boolean enableAds = false;  
	public static boolean enableSync = true;  
	public static boolean backgroundPlay =false;
		
	static String majorVersion="4.8";
	public static String minorVersion = "73";
	public static String channel = "acme";
	public static String buildDate = "2019-10-1";
	/**
	 * Joins the two parts with a dot, e.g. "4.8" and "73" give "4.8.73".
	 */
	public static String getVersionName() {
		return String.format("%s.%s", majorVersion, minorVersion);
	}
	
	/**
	 * Exact, case-sensitive match; SplashDialog picks its background image by this result.
	 */
	public static boolean isTxChannel() {
		return channel.equals("tx");
	}
}
