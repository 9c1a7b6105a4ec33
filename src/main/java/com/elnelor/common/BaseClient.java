package com.elnelor.common;

import android.os.Handler;

import com.elnelor.dialog.GlobalCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the network client. The constructor restores the persisted announcement counters,
 * control rights and preferred DNS slot from user.ini, so dir must end with a path separator.
 */
public abstract class BaseClient implements Runnable {
	BaseClient(String dir, String host, String appName, String minCmdVer, String version) {
		dataDir = dir;
		defaultHost = host;
		clientVersion = "1.0.0";
		this.appName = appName;
		this.version = minCmdVer;
		this.appVersion = version;
		minVersion = minCmdVer;
		setHost(host);
		// Message ids survive restarts, so announcements already shown are not shown again.
		announceSys.index = FileCls.readIni(dataDir+"user.ini", "Announce", "SysMsgId", 0);
		announceUser.index = FileCls.readIni(dataDir+"user.ini", "Announce", "UserMsgId", 0);	
		userLevel = 0;
		state = CLIENT_STATE_100;		
		pendingMsg = "";
		failCount = 0;
		paused = false;
		connected = false;
		connState = 0;
		timeout = 300;
		resetSysMsg();
		resetUserMsg();
		ctrlRight = FileCls.readIni(dataDir+"user.ini", "System", "CtrlRight", 0);
		activeDns = FileCls.readIni(dataDir+"user.ini", "System", "activeDDNS", "");		
		ready = true;
		running = true;
	}
    void setHost(String host) {
    	this.host = host;
    }
    String getHost() {
    	return this.host;
    }
    public String getActiveDns() {
    	if (activeDns.equals(""))
    		return "DNS1";
    	return activeDns;
    }
    public void setActiveDns(String val) {
    	activeDns = val;
    	FileCls.writeIni(dataDir+"user.ini", "System", "activeDDNS", val);
    }
    /**
     * Tries the cached host, then the DNS slot last known to work, then DNS1, DNS2 and DNS3 in
     * order. It returns "" if none answers the Check request.
     */
    protected String resolveHost() {
    	String     host = "";
    	if (cachedHost.length() > 0) {
    		host = cachedHost;
    		// A cached host is taken as connected without a Check round trip.
    		connState = 1;
    	}
    	else {
    		if (!activeDns.equals("")) {
    			String ddns = dns1;
    			if (activeDns.equalsIgnoreCase("DNS1"))
    				ddns = dns1;
    			if (activeDns.equalsIgnoreCase("DNS2"))
    				ddns = dns2;    				
    			if (activeDns.equalsIgnoreCase("DNS3"))
    				ddns = dns3;
    			host = resolveAddress(ddns);
    			if (host.length() > 0) {
    				// The port must be set before checkHost, because sendRequest sends to the
    				// current port field.
    				parsePort(ddns);
    				if (checkHost(host))
    					return host;
    			}
    		}
    		host = resolveAddress(dns1);
    		if (host.length() > 0) {
    			parsePort(dns1);
    			if (checkHost(host)) {
    				// Remembers the slot that answered, so the next start tries it first.
    				setActiveDns("DNS1");    				
    				return host;
    			}
    		}
    		host = resolveAddress(dns2);
    		if (host.length() > 0) {
    			parsePort(dns2);
    			if (checkHost(host)) {
    				setActiveDns("DNS2");    				
    				return host;
    			}
    		}
    		host = resolveAddress(dns3);
    		if (host.length() > 0) {
    			parsePort(dns3);
    			if (checkHost(host)) {
    				setActiveDns("DNS3");        				
    				return host;
    			}
    		}    
    		host = "";
    	}
    	return host;
    }
    /**
     * A host counts as reachable only if its reply is non-empty and its first field is "success".
     * Exceptions are swallowed and count as unreachable.
     */
    private boolean checkHost(String host) {
		boolean isOK = false;		
		try {
			String sResult = sendRequest(host, "Check", "0");
			String[] arr = StrCls.split(sResult, CTextDB.SPLIT_CHAR, 4);
    		if (sResult.length() != 0 && arr[0].equals("success")) {
    			isOK = true;
    		}    	     
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;    	
    }
    /**
     * Drops any ":port" suffix before the lookup, e.g. "a.b:5000" is looked up as "a.b". A colon
     * at index 0 is kept.
     */
    String resolveAddress(String ddns) {
    	String host = ddns;
    	int pos = ddns.indexOf(":");
    	if (pos > 0)
    		host = ddns.substring(0, pos);
		return FileCls.lookupHost(host);    	
    }
    /**
     * Without a ":port" suffix the port falls back to defaultPort. The suffix is parsed with
     * StrCls.parseInt.
     */
    void parsePort(String ddns) {
    	int pos = ddns.indexOf(":");
    	if (pos > 0) {
    		String s = ddns.substring(pos+1, ddns.length()); 
    		port = StrCls.parseInt(s);
    	}
    	else
    		port = defaultPort;
    }
    String sendRequest(final String host, final String code, final String[] params, int paramCount) {
    	String   dataStr = StrCls.join(params, CTextDB.SPLIT_CHAR, paramCount);
    	return sendRequest(host, code, dataStr);    	    	
    }
    String sendRequest(final String host, final String code, final String dataStr) {
    	String   result = "";
    	lastTime = StrCls.currentTime();
    	// Wire header: code, version, an empty field, the configured host, level, app name, minor
    	// version, then "r2:" and the payload. The configured host is sent even when the request
    	// goes to a resolved address.
    	String cmdStr = String.format("%s,%s,%s,%s,%d,%s,%s,r2:%s", code, this.version, "", this.host, userLevel, appName, GlobalCache.minorVersion, dataStr);
    	CFSCP cli = new CFSCP();
    	cli.bind(0, this.localPort);
    	cli.setKeys(cryptKey1, cryptKey2);
    	// Every request uses a new CFSCP bound to localPort, with a 5000 ms timeout.
    	result = cli.request(host, port, cmdStr, 5000);

    	if (result.equals("")) {
    		failCount++;
    		// After three empty replies in a row the resolved host is cleared, and a connected state
    		// (1) drops to 2. Any non-empty reply resets the count.
    		if (failCount >= 3) {
    			resolvedHost = "";
    			if (connState == 1)
    				connState = 2;
    		}
    		result = "";
    	}
    	else {
    		failCount = 0;
    		connState = 1;
    	}
    	return result;
    }
    byte[] sendBytes(final String host, final String code, final String dataStr) {
    	byte[]   result;
    	lastTime = StrCls.currentTime();
    	String cmdStr = String.format("%s,%s,%s,%s,%d,%s,%s,r2:%s", code, this.version, "", this.host, userLevel, appName, GlobalCache.minorVersion, dataStr);
    	CFSCP cli = new CFSCP();
    	cli.bind(0, this.localPort);
    	cli.setKeys(cryptKey1, cryptKey2);
    	result = cli.requestBytes(host, port, cmdStr, 5000);

    	if (result == null) {
    		failCount++;
    		// Byte requests share failCount with string requests, but they clear the resolved host only
    		// after 100 consecutive failures.
    		if (failCount >= 100) {
    			resolvedHost = "";
    			if (connState == 1)
    				connState = 2;
    		}
    		result = null;
    	}
    	else {
    		failCount = 0;
    		connState = 1;
    	}
    	return result;
    }
	private void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
    /**
     * Sleeps times*10 steps of 100 ms, about times seconds (times=3 gives about 3 s). With
     * startWork, it returns false as soon as the state leaves 100/101.
     */
    protected boolean waitFor(int times, boolean startWork) {
    	for (int i = 0; i < times * 10; i++) {
    		if (startWork) {
	    		if (this.state != CLIENT_STATE_100 && this.state != CLIENT_STATE_101)
	    			return false;
    		}
			sleepMs(100);    		
    	}
    	return true;
    }
    // pending request
    void enqueueRequest(final String cmd, String[] params, int paramCount, int msgCode, Handler handler) {
    	HandlerRecord rec = new HandlerRecord();
    	rec.command = cmd;
    	rec.params = StrCls.join(params, CTextDB.SPLIT_CHAR, paramCount);
    	rec.code = msgCode;
    	rec.handler = handler;
    	requestQueue.add(rec);
    	setState(CLIENT_STATE_103);    	
    }
    public void setSyncInterval(int interval) {
    	// A sync interval is ignored while no host is resolved.
    	if (!this.resolvedHost.equals(""))
    		syncInterval = interval;
    }
    void setState(int value) {
    	state = value;
    }
    void markPending() {
    	setState(CLIENT_STATE_103);
    }
    void queueSync(final String record) {
    	final String cmd = "Sync";
    	final String params[] = new String[10];
    	params[0] = record;
    	final int paramCount = 1;
    	enqueueRequest(cmd, params, paramCount, 0, null);    	
    }
    public boolean isUpToDate() {
    	// Versions are compared as strings, character by character, not numerically.
    	return minVersion.compareTo(version) <= 0;
    }  
	/**
	 * Per call, at most one announcement is retired: system first, then user. The bumped id is
	 * persisted. Returns false only when neither has content.
	 */
	boolean pollMessages(FileInfo state) {
		boolean isDisplayed = true;
		announceSys.offset = StrCls.currentTime();
		if (announceSys.length > 0) {
			resetSysMsg();			
			announceSys.index++;
			FileCls.writeIni(dataDir+"user.ini", "Announce", "SysMsgId", announceSys.index);
		}
		else {
			announceUser.offset = StrCls.currentTime();
			if (announceUser.length > 0) {
				resetUserMsg();				
				announceUser.index++;
				FileCls.writeIni(dataDir+"user.ini", "Announce", "UserMsgId", announceUser.index);				
			}	
			else
				isDisplayed = false;
		}
		return isDisplayed;  
	}
	void resetUserMsg() {
		announceUser.name = "";
		announceUser.offset = 0;
		announceUser.length = 0;
		announceUser.path = "";		
	}  
	void resetSysMsg() {
		announceSys.name = "";
		announceSys.offset = 0;
		announceSys.length = 0;
		announceSys.path = "";		
	}	
	
	@Override
	public abstract void run();
	public void downloadFile(final String path, final String fileName, final int fileSize, Handler handler) {
    	final String cmd = "DownFile";
    	final String params[] = new String[10];
    	params[0] = path;
    	params[1] = fileName;
    	params[2] = StrCls.toText(fileSize);
    	final int paramCount = 3;
    	enqueueRequest(cmd, params, paramCount, CODE_DOWNFILE, handler);    	
	}
	public void reportOperate(final String op, final String memo) {
		// An empty allowedOps allows every op. Otherwise it must hold the op wrapped in commas,
		// e.g. ",login,".
		if (allowedOps.length() <=0 || allowedOps.indexOf("," + op + ",") >= 0) {
	    	final String cmd = "UserOperate";
	    	final String params[] = new String[10];
	    	params[0] = op;
	    	params[1] = memo;
	    	final int paramCount = 2;
	    	enqueueRequest(cmd, params, paramCount, CODE_OPERATE, null);    	
		}
	}
	public void sendSuggest(final String suggest, Handler handler) {
    	final String cmd = "Suggest";
    	final String params[] = new String[10];
    	params[0] = suggest;
    	final int paramCount = 1;
    	enqueueRequest(cmd, params, paramCount, CODE_OPERATE, handler);		
	}
	/**
	 * Never returns earlier than the last server time seen, even if the local clock is behind.
	 */
	public int getServerTime() {
		int tm = (int)(System.currentTimeMillis()/1000);
		if (serverTime > tm)
			tm = serverTime;
		return tm;
	}
    static String cryptKey1 = "Nw7TVrZN]Du7LOr]Z(Q";
    static String cryptKey2 = "7IWSJDlQfFA)JDDcG8e[zDHBSK8ze";
	
	static int defaultPort = 42430;
	
	public static final int CODE_203 = 203;
	public static final int CODE_204 = 204;
	public static final int CODE_205 = 205;
	public static final int CODE_OPERATE = 206;
	public static final int CODE_207 = 207;
	public static final int CODE_208 = 208;
	public static final int CODE_DOWNFILE = 209;
	public static final int CODE_210 = 210;
	public static final int CODE_211 = 211;
	public static final int CODE_212 = 212;
	public static final int CODE_213 = 213;
	public static final int CODE_214 = 214;
	public static final int CODE_215 = 215;
	public static final int CODE_216 = 216;
	public static final int CODE_217 = 217;
	public static final int CODE_218 = 218;
	public static final int CODE_219 = 219;
	public static final int CODE_220 = 220;
	public static final int CODE_221 = 221;
	public static final int CODE_222 = 222;
	public static final int CODE_223 = 223;
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_2 = 2;
	public static final int STATUS_3 = 3;
	public static final int STATUS_4 = 4;
	public static final int STATUS_10 = 10;
	public static final int STATUS_11 = 11; 
	public static final int STATUS_12 = 12;	
	public static final int LEVEL_0 = 0;	  
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	// client state
	public static final int CLIENT_STATE_100 = 100;
	public static final int CLIENT_STATE_101 = 101;
	public static final int CLIENT_STATE_102 = 102;
	public static final int CLIENT_STATE_103 = 103;
	public static final int CLIENT_STATE_104 = 104;
	public static final int CLIENT_STATE_105 = 105;
	
	DebugCls     debug = new DebugCls(null);	
	
	public String  resolvedHost = "";
	String  dataDir;
	String  defaultHost;

	String  host;
	
	int     serverTime;
	int     localPort;
	int     syncInterval;
	
	String  pendingMsg;
	
	String  dns1, dns2, dns3;

	String appName;
	String cachedHost = "";
	String allowedOps = "";
	FileInfo     announceUser = new FileInfo();
	FileInfo     announceSys = new FileInfo();
	String appVersion;
	public int  port;
	List<HandlerRecord> requestQueue = new ArrayList<HandlerRecord>();
	String   serviceContact;
	public String  webUrl;
	String     tempKey;
	String  version;
	String  clientVersion;
	String  minVersion;
	int     userLevel;
	int     state;
	int     failCount;
	boolean paused;
	public boolean connected;
	int     timeout;
	int     connState;
	int adHideTime;
	int adInterval;
	int     lastTime;
	int     ctrlRight;
	String     activeDns;

	boolean ready;
	boolean running;	
}
