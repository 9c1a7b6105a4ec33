/*
 * Keeps an app's local data and account state in step with a remote server, working through one
 * request queue. The constructor reads server addresses, intervals and flags from sysconfig.ini.
 * Each run pass resolves a host, retries any register or payment request saved in user.ini, and
 * then drains requestQueue. The send methods build '|'-joined parameter lists and queue them;
 * Order2 and PayComplete are also written to user.ini. Replies go to localDb, keyData, the "pay"
 * message queue or the caller's Android Handler, chosen by command name, while connState, paused
 * and resolvedHost decide when draining stops.
 */
package com.elnelor.common;

import android.os.Handler;
import android.os.Message;

import com.elnelor.dialog.GlobalCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncClient extends BaseClient{
	public LocalDatabase localDb;
	KeyData keyData;
	/**
	 * When true, run never resolves a host or sends anything; it only waits between passes.
	 */
	boolean offlineMode;
	public int lastLoginTime;
	String deviceTag;
	/**
	 * Holds field 8 of a successful Login reply; empty until then.
	 */
	public String serverMessage;
	/**
	 * Sent as the first Login field; comes from WebSite, falling back to UpgradeURL.
	 */
	String serverUrl;
	/**
	 * Target of Upload requests; when empty, resolvedHost is used instead, with serverPort as the
	 * port.
	 */
	String serverHost;
	int serverPort;

	public SyncClient(String dataDir, String updateHost, String appName,
					  String version, String deviceTag, String appVersion, LocalDatabase localDb,
					  boolean offlineMode){
		super(dataDir, updateHost, appName, version, appVersion);
		this.clientVersion = GlobalCache.minorVersion;
		this.deviceTag = deviceTag;
		this.localDb = localDb;
		this.offlineMode = offlineMode;
		keyData = GlobalCache.keyData;
		// This 30 is replaced a few lines below by SyncInterval from the config, which defaults to
		// 60.
		this.syncInterval = 30;
		this.lastTime = StrCls.currentTime();
		this.connState = 0;
		this.serverMessage = "";
		this.serverTime = keyData.getCurTime();
		
		ConfigFile cfgFile = new ConfigFile();
		cfgFile.load(dataDir+"sysconfig.ini");
		this.defaultHost = cfgFile.getString("System", "UpdateWebURL", "");
		this.serverUrl = cfgFile.getString("System", "UpgradeURL", "");
		this.serviceContact = cfgFile.getString("System", "QQService", "QQ客服:100000001");
		// A WebSite entry overrides the UpgradeURL value read above; without one, UpgradeURL
		// stays.
		this.serverUrl = cfgFile.getString("System", "WebSite", this.serverUrl);
		this.dns1 = cfgFile.getString("System", "DDNS1", "sync1.example:15115");
		this.dns2 = cfgFile.getString("System", "DDNS2", "203.0.113.10:2430");
		this.dns3 = cfgFile.getString("System", "DDNS3", "sync3.example:39256");
		this.webUrl = cfgFile.getString("System", "WebURL", "http://sync1.example:13784/web/");
		this.timeout = cfgFile.getInt("System", "FindSvrInterval", 300);
		this.syncInterval = cfgFile.getInt("System", "SyncInterval", 60);
		this.adInterval = cfgFile.getInt("System", "ADInterval", 10);
		this.adHideTime = cfgFile.getInt("System", "ADHideTime", 0);
		this.allowedOps = cfgFile.getString("System", "OperateFilter", "");
		this.serverHost = cfgFile.getString("System", "UploadHost", "");
		this.serverPort = cfgFile.getInt("System", "UploadPort", 42420);
		
		GlobalCache.enableLog = StrCls.parseBool(cfgFile.getString("System", "DEBUG_VER", "0"));
		GlobalCache.enableAds = StrCls.parseBool(cfgFile.getString("System", "DEV_VER", "0"));
		// With debugging on, a fixed direct address and port are set. A non-empty cachedHost also
		// keeps processRequestQueue looping while connState is 0.
		if (GlobalCache.enableLog){
			this.cachedHost = cfgFile.getString("System", "DirectIP", "192.168.1.100");
			this.port = 2432;
		}
	}
	@Override
	public void run(){
		// The loop ends only when paused is set after a full pass. An exception is printed and
		// followed by a longer wait, and then the loop goes on.
		while (true){
			try{
				if (!this.offlineMode){
					// find server
					this.resolvedHost = this.resolveHost();
					// An empty result means no server was found, so neither pending nor queued
					// requests are sent on this pass.
					if (this.resolvedHost.length()>0){
						// resume pending register
						this.resumePendingRegister(this.resolvedHost);
						
						// process queue: handle request and response
						this.processRequestQueue();
					}
				}
				if (this.paused)
					break;
				this.waitFor(this.syncInterval, false);
			}
			catch(Exception ex){
				ex.printStackTrace();
				this.waitFor(100, false);
			}
		}
	}
	
	/**
	 * Resends at most one stored record per call: the first key whose content is non-empty is
	 * queued, followed by a short wait. Returning false tells the caller that nothing was pending,
	 * so it can wait a full interval.
	 */
	boolean sendStoredData(){
		String key, content;
		String[] keys = new String[100];
		int count = this.localDb.listKeys(keys);
		for (int i=0;i<count;i++){
			key = keys[i];
			content = this.localDb.getRecord(key);
			if (!content.equals("")){
				// resend unsynced request
				this.queueSync(content);
				this.waitFor(3, false);
				return true;
			}
		}
		return false;
	}
	
	void processRequestQueue() {
		HandlerRecord rec;
		String text;
		String[] dat;
		
		// Keeps draining while not paused and either a connection state is set or a direct host is
		// configured.
		while (!this.paused && (this.connState != 0 || this.cachedHost.length()!=0)) {
			// connState 2 discards every queued request without sending it and ends draining for
			// this pass.
			if (this.connState == 2){
				// drop all queued requests and stop
				while(this.requestQueue.size()!=0){
					rec = this.requestQueue.get(0);
					this.requestQueue.remove(0);
					// reset timer
					this.state = CLIENT_STATE_101;
				}
				break;
			}
			this.waitFor(1, false);
			while(this.requestQueue.size()!=0){
				rec = this.requestQueue.get(0);
				this.requestQueue.remove(0);
				
				// Params hold a relative path in field 1. The file is fetched and written under
				// dataDir only when that path stays inside dataDir; otherwise the handler gets
				// "fail|path".
				if (rec.command.equals("DownFile")){
					// reply text is "success|path" or "fail|path"
					dat = StrCls.split(rec.params, CTextDB.SEP_A, 20);
					byte[] res = null;
					if (this.isInsideDataDir(dat[1]))
						res = this.sendBytes(this.resolvedHost, rec.command, rec.params);
					if (res != null){
						FileCls.writeBytes(this.dataDir+dat[1], res);
						text = String.format("success|%s", dat[1]);
					}
					else
						text = String.format("fail|%s", dat[1]);
					this.sendMessage(rec.handler, rec.code, text);
				}
				else{
					// process remote request
					String resp = this.sendRequest(this.resolvedHost, rec.command, rec.params);
					
					// Params split on SEP_B give the record key in field 1 and its time in field
					// 2. Success marks the record synced; any status other than the three handled
					// here marks it failed.
					if (rec.command.equals("Sync")){
						String[] resps= StrCls.split(resp, CTextDB.SEP_A, 50);
						String[] fields= StrCls.split(rec.params, CTextDB.SEP_B, 20);
						String recordKey =fields[1], recordTime=fields[2];
						if (resps[0].equals("success"))
							this.localDb.markSynced(recordKey, recordTime);
						else if (resps[0].equals("RecordExists") || resps[0].equals("RecordTooOlder")){
							this.localDb.markSynced(recordKey, recordTime);
							
							// Shifts the reply left by one to drop the status word, then joins the
							// first length-1 items. For a reply "RecordExists", a, b this yields a
							// SEP_A b, which is stored as the merged record.
							for(int i=0;i<resps.length-1;i++){
								resps[i] = resps[i+1];
							}
							String merged = StrCls.join(resps, CTextDB.SEP_A, resps.length-1);
							this.localDb.updateMerged(recordKey, recordTime, merged);
						}
						else{
							this.localDb.markFailed(recordKey, recordTime);
						}
					}
					if(rec.command.equals("Upload")){
						dat = StrCls.split(rec.params, CTextDB.SEP_B, 20);
						// Params split on SEP_B give the two file arguments; the upload runs with
						// a 5000 timeout.
						FileCls.upload(this.serverHost.equals("")?this.resolvedHost:this.serverHost, this.serverPort, dat[0], dat[1], 5000);
					}
					// process response
					this.handleResponse(rec.command, rec, resp);
				}

				// reset timer
				this.state = CLIENT_STATE_101;
				// The short pause after each request spaces requests out, and state is reset to
				// CLIENT_STATE_101 before the next one.
				this.waitFor(1, false);
			}
			// Once the queue is empty and connState is 1, an unsynced stored record is resent; if
			// none is left, the client waits one sync interval.
			if (this.connState == 1){
				if (!this.sendStoredData())
					this.waitFor(this.syncInterval, true);
			}
		}
	}
	
	/**
	 * Resolves both paths canonically, removing ".." and links, before the prefix test. For
	 * example, with dataDir "/d/app/" and name "../etc/f", the target becomes "/d/etc/f", which
	 * does not start with "/d/app/", so the result is false. Null or unresolvable names also give
	 * false.
	 */
	private boolean isInsideDataDir(String name){
		if (name == null)
			return false;
		try{
			// Appending "x" and taking the parent yields the directory that dataDir names, whether
			// or not it ends with a separator.
			File base = new File(this.dataDir + "x").getCanonicalFile().getParentFile();
			File target = new File(this.dataDir + name).getCanonicalFile();
			if (base == null)
				return false;
			String prefix = base.getPath();
			// The trailing separator stops a sibling such as "/d/app2" from matching the prefix
			// "/d/app".
			if (!prefix.endsWith(File.separator))
				prefix = prefix + File.separator;
			return target.getPath().startsWith(prefix);
		}
		catch(IOException ex){
			return false;
		}
	}
	
	/**
	 * Fields 1 and 2 are optional system and user announcements of the form
	 * index::name::length::path, with the read offset reset to 0. When field 3 is "LocalDataCtrl",
	 * fields 4 to 9 are stored as one local record.
	 */
	void applyServerResponse(String resp){
		String[] dat = StrCls.split(resp, CTextDB.SEP_A, 50);
		if (!dat[1].equals("")){
			String[] dat2 = StrCls.split(dat[1], "::", 10);
			this.announceSys.index = StrCls.parseInt(dat2[0]);
			this.announceSys.name = dat2[1];
			this.announceSys.offset = 0;
			this.announceSys.length = StrCls.parseInt(dat2[2]);
			this.announceSys.path = dat2[3];
		}
		if (!dat[2].equals("")){
			String[] dat2 = StrCls.split(dat[2], "::", 10);
			this.announceUser.index = StrCls.parseInt(dat2[0]);
			this.announceUser.name = dat2[1];
			this.announceUser.offset = 0;
			this.announceUser.length = StrCls.parseInt(dat2[2]);
			this.announceUser.path = dat2[3];
		}
		
		if (dat[3].equals("LocalDataCtrl")){
			String key, content, serverTime, serial, userId, flag;
			key = dat[4];
			content = dat[5];
			serverTime = dat[6];
			serial = dat[7];
			userId = dat[8];
			int fl = StrCls.parseInt(dat[9]);
			flag = StrCls.toFlag(fl);
			this.localDb.saveRecord(key, content, serverTime, serial, userId, flag);
		}
	}
	
	/**
	 * Sends 11 fields with a null handler; the Login branch of handleResponse never posts to a
	 * handler, so the reply only updates client state.
	 */
	public void sendLogin(){
		int code = 211;
		String text ="Login";
		String[] dat = new String[20];
		dat[0] = this.serverUrl;
		dat[1] = "android"+this.deviceTag;
		dat[2] = this.appVersion;
		dat[3] = this.clientVersion;
		dat[4] = this.pendingMsg;
		dat[5] = StrCls.toText(this.keyData.getServiceRight());
		dat[6] = Integer.toString(this.keyData.getFirstRunTime());
		dat[7] = GlobalCache.channel;
		dat[8] = StrCls.toText(this.keyData.getPayType());
		dat[9] = this.keyData.getTransId();
		dat[10] = "";
		
		int cnt =11;
		this.enqueueRequest(text, dat, cnt, code, null);
	}
	
	/**
	 * On success the handler receives reply field 1 under code 212; otherwise it receives an empty
	 * string.
	 */
	public void sendRegister(String keyCode, Handler handler){
		int code = 212;
		String text ="Register";
		String[] dat = new String[10];
		dat[0] = keyCode;
		
		int cnt =1;
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	
	/**
	 * The request is saved to user.ini before it is queued. resumePendingRegister sends that saved
	 * copy on a run pass and clears it once any non-empty reply arrives.
	 */
	public void sendOrder2(String userId, int serviceRight, int payType, Handler handler){
		int code = 215;
		String text ="Order2";
		String[] dat = new String[10];
		dat[0] = userId;
		dat[1] = StrCls.toText(serviceRight);
		dat[2] = StrCls.toText(payType);
		
		int cnt =3;
		this.saveRegisterRequest(text, dat, cnt);
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	
	/**
	 * Sent as "ScanReady3"; the handler receives the raw reply under code 218.
	 */
	public void sendScanReady(String user, int level, Handler handler){
		int code = 218;
		String text ="ScanReady3";
		String[] dat = new String[10];
		dat[0] = user;
		dat[1] = StrCls.toText(level);
		
		int cnt =2;
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	/**
	 * handleResponse has no CancelScan branch, so the handler receives no message for this
	 * request.
	 */
	public void sendCancelScan(String user, Handler handler){
		int code = 222;
		String text ="CancelScan";
		String[] dat = new String[10];
		dat[0] = user;
		
		int cnt =1;
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	/**
	 * Saved to user.ini like Order2; the live reply reaches the handler under code 219.
	 */
	public void sendPayComplete(String userId, int serviceLevel, String strippedCardSn, String signature, int serviceRight, int payType, Handler handler){
		int code = 219;
		String text ="PayComplete";
		String[] dat = new String[10];
		dat[0] = userId;
		dat[1] = StrCls.toText(serviceLevel);
		dat[2] = strippedCardSn;
		dat[3] = signature;
		dat[4] = StrCls.toText(serviceRight);
		dat[5] = StrCls.toText(payType);
		
		int cnt =6;
		this.saveRegisterRequest(text, dat, cnt);
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	public void sendUnbindPay(String appKey, String cloudCdkey, Handler handler){
		int code = 220;
		String text ="UnbindPay";
		String[] dat = new String[10];
		dat[0] = appKey;
		dat[1] = cloudCdkey;
		
		int cnt =2;
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	public void sendRestorePay(String appKey, String cloudSn, Handler handler){
		int code = 221;
		String text ="RestorePay";
		String[] dat = new String[10];
		dat[0] = appKey;
		dat[1] = cloudSn;
		
		int cnt =2;
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}
	
	/**
	 * Sends StrCls.countOf for each of three stored hint strings. The reply is posted to the
	 * global "pay" message queue instead of the handler.
	 */
	public void sendPayInfo(Handler handler) {
		int code = 223;
		String text = "PayInfo";
		String[] dat = new String[10];
		String appKey = this.localDb.getSystemString("PayHint", "");
		String hashCode = this.localDb.getSystemString("AliPayHint", "");
		String cdkey = this.localDb.getSystemString("SpecPayHint", "");
		int hash = StrCls.countOf(appKey);
		int aliHash = StrCls.countOf(hashCode);
		int specHash = StrCls.countOf(cdkey);
		
		dat[0] = StrCls.toText(hash);
		dat[1] = StrCls.toText(aliHash);
		dat[2] = StrCls.toText(specHash);
		int cnt = 3;
		
		this.enqueueRequest(text, dat, cnt, code, handler);
	}

	/**
	 * A successful reply stores field 1 as the system string "AllAppId".
	 */
	public void sendAllAppId(String serial){
		int code = 216;
		String text ="AllAppId";
		String[] dat = new String[10];
		dat[0] = serial;
		dat[1] = "android";
		
		int cnt =2;
		this.enqueueRequest(text, dat, cnt, code, null);
	}
	/**
	 * A successful, non-empty field 1 is split on "#" and written line by line to adbook.ini.
	 */
	public void sendAdBook(String serial){
		int code = 217;
		String text ="AdBook";
		String[] dat = new String[10];
		dat[0] = serial;
		dat[1] = "android";
		dat[2] = this.localDb.appKey;
		
		int cnt =3;
		this.enqueueRequest(text, dat, cnt, code, null);
	}
	
	@Override
	public int getServerTime(){
		// the later of local time and last server time
		int ret = StrCls.currentTime();
		if (this.serverTime>ret)
			ret = this.serverTime;
		return ret;
	}
	
	void setOperateFilter(String operateValue){
		// Wraps the value in commas, turning "3,7" into ",3,7,", so every entry, including the
		// first and last, sits between commas. An empty value clears the filter both in memory and
		// in localDb.
		if (!operateValue.equals("")){
			this.allowedOps = String.format(",%s,", operateValue);
			
			this.localDb.setSystemString("OperateFilter", this.allowedOps);
		}
		else{
			this.allowedOps = "";
			this.localDb.setSystemString("OperateFilter", "");
		}
	}
	/**
	 * Only one pending request is kept: a later Order2 or PayComplete overwrites the Cmd and Param
	 * of an earlier one.
	 */
	void saveRegisterRequest(String cmd, String[] dat, int cnt){
		String param = StrCls.join(dat, "|", cnt);
		FileCls.writeIni(this.dataDir+"user.ini", "Register", "Cmd", cmd);
		FileCls.writeIni(this.dataDir+"user.ini", "Register", "Param", param);
	}
	void clearRegisterRequest(){
		FileCls.writeIni(this.dataDir+"user.ini", "Register", "Cmd", "");
		FileCls.writeIni(this.dataDir+"user.ini", "Register", "Param", "");
	}
	void resumePendingRegister(String resolvedHost){
		String cmd = FileCls.readIni(this.dataDir+"user.ini", "Register", "Cmd", "");
		if (resolvedHost.equals("") || cmd.equals(""))
			return;
		String pm = FileCls.readIni(this.dataDir+"user.ini", "Register", "Param", "");
		String[] dat, dat2;
		// An empty reply leaves the saved request in place, so it is retried on the next pass.
		String resp = this.sendRequest(resolvedHost, cmd, pm);
		if (!resp.equals(""))
			this.clearRegisterRequest();
		else
			return;
		// A successful Order2 reply with pay type 3 saves an order of type 1 for the saved userId
		// and records that id as SN.
		if (cmd.equals("Order2")){
			String userId;
			dat = StrCls.split(pm, "|", 10);
			userId = dat[0];
			dat2 = StrCls.split(resp, "|", 10);
			if (dat2[0].equals("success")){
				int payType = StrCls.parseInt(dat2[1]);
				int serviceRight = StrCls.parseInt(dat2[2]);
				if (payType == 3){
					this.keyData.saveOrder(1, serviceRight, userId);
					this.localDb.setSystemString("SN", userId);
				}
			}
		}
		else if (cmd.equals("PayComplete")){
			// For PayComplete the user id comes from reply field 3, not from the saved params, and
			// the order is saved with type 3.
			String userId;
			dat2 = StrCls.split(resp, "|", 10);
			if (dat2[0].equals("success")){
				int payType = StrCls.parseInt(dat2[1]);
				int serviceRight = StrCls.parseInt(dat2[2]);
				userId = dat2[3];
				if (payType == 3){
					this.keyData.saveOrder(3, serviceRight, userId);
					this.localDb.setSystemString("SN", userId);
				}
			}
		}
	}
	
	void handleResponse(String command, HandlerRecord rec, String resp){
		String[] c_dat = StrCls.split(resp, CTextDB.SEP_A, 20);
		String c_command = c_dat[0];
		String message="", time1;
		// Login reply fields: 1 interval, 2 server time, 3 minimum version, 4 control right, 5 to
		// 7 order level, ad type and free lesson, 8 message, 9 expiry, 10 review time, 11 filter,
		// 13 extra settings, 14 web URL, 15 and 16 order type and card, 17 update info.
		if (command.equals("Login")){
			if (c_command.equals("success")){
				this.connected = true;
				this.syncInterval =StrCls.parseInt(c_dat[1]);
				// save time
				this.serverTime = StrCls.parseInt(c_dat[2]);
				this.keyData.setCurTime(this.serverTime);
				this.minVersion = c_dat[3];
				
				this.ctrlRight = StrCls.parseInt(c_dat[4]);
				this.localDb.setSystemInt("CtrlRight", this.ctrlRight);
				
				// save cloud order
				int type = StrCls.parseInt(c_dat[15]);
				String cardSn = c_dat[16];
				// The cloud order is saved only when the level field is non-empty.
				if (!c_dat[5].equals("")){
					int level = StrCls.parseInt(c_dat[5]);
					this.keyData.saveOrder(type, level, cardSn);
				}
				
				// save ad type
				int adType = StrCls.parseInt(c_dat[6]);
				this.keyData.setAdType(adType);
				if (!c_dat[7].equals("")){
					this.keyData.setFreeLesson(c_dat[7]);
				}
				this.serverMessage = c_dat[8];
				// The expiry is written only when it differs from the stored value.
				if (!this.keyData.getExpireTime().equals(c_dat[9]))
					this.keyData.setExpireTime(c_dat[9]);
				time1 = c_dat[10];
				int reviewTime = StrCls.parseInt(time1, 0);
				if (reviewTime>0)
					this.localDb.setSystemInt("reviewTime", reviewTime);
				// save operate filter
				this.setOperateFilter(c_dat[11]);
				
				// save extra key=value configs
				String text = c_dat[13];
				// Parses "k=v;k=v" pairs into system strings; a piece without "=" is skipped, so
				// "A=1;B" stores only A.
				if (!StrCls.isEmpty(text)){
					String[] pairs = StrCls.split(text, ";");
					for(int i=0;i<pairs.length;i++){
						String[] pair = StrCls.split(pairs[i], "=");
						if(pair.length>=2)
							this.localDb.setSystemString(pair[0], pair[1]);
					}
				}
				// save web URL
				this.webUrl = c_dat[14];
				this.localDb.setSystemString("WebURL", this.webUrl);

				String forceUpdateInfo = c_dat[17];
				this.localDb.setSystemString("ForceUpdateInfo", forceUpdateInfo);

			}
			else{
				// A failed login clears connected and sets userLevel back to 0.
				this.connected = false;
				this.userLevel = 0;
			}
		}
		else if (command.equals("Register")){
			message = "";
			if (c_command.equals("success"))
				message = c_dat[1];
			this.sendMessage(rec.handler, 212, message);
		}
		else if (command.equals("Order")){
			this.sendMessage(rec.handler, 213, resp);
		}
		else if (command.equals("Order2")){
			this.sendMessage(rec.handler, 215, resp);
		}
		else if (command.equals("ScanReady") || command.equals("ScanReady3") || command.equals("PayComplete")
				|| command.equals("UnbindPay") || command.equals("RestorePay")){
			this.sendMessage(rec.handler, rec.code, resp);
		}
		else if (command.equals("PayInfo")){
			MsgQueue msgQueue = GlobalCache.msgCenter.getQueue("pay");
			msgQueue.sendMessage(command, resp);
		}
		else if (command.equals("BuyUrl")){
			this.sendMessage(rec.handler, 214, resp);
		}
		else if (command.equals("Suggest")){
			if (c_command.equals("success")){
			}
		}
		else if (command.equals("AllAppId")){
			if (c_command.equals("success")){
				this.localDb.setSystemString("AllAppId", c_dat[1]);
			}
		}
		else if (command.equals("AdBook")){
			if (c_command.equals("success")){
				if (c_dat[1].length()>0){
					List<String> adBooks = new ArrayList<>();
					StrCls.splitInto(c_dat[1], "#", adBooks);
					FileCls.writeLines(this.dataDir+"adbook.ini", adBooks);
				}
			}
		}
	}
	
	/**
	 * The handler must not be null; the requests queued with a null handler (Login, AllAppId,
	 * AdBook) only reach branches that never call this method.
	 */
	void sendMessage(Handler handler, int code, String value){
		Message msg =new Message();
		msg.what = code;
		msg.obj =value;
		handler.sendMessage(msg);
	}
}
