/*
 * Runs the app as one fullscreen activity that hosts a MainSurfaceView and serves its platform
 * requests. onCreate gathers device details into GlobalCache, starts the start-up log, and only
 * then builds the view with the shared handler. The view posts messages to that handler to exit,
 * open a URL, copy text, or load the clipboard into GlobalCache.userId; any other code is passed
 * back to the view. Key presses reach the view first, and leaving the foreground ends the process
 * unless GlobalCache.backgroundPlay is set.
 */
package com.elnelor.en3pep3_android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.elnelor.dialog.GlobalCache;
import com.elnelor.dialog.MainSurfaceView;
import com.elnelor.fsui.anUtils;

public class MainActivity extends Activity {
	
	MainSurfaceView surfaceView;
	private long lastBackPressTime = 0;
	
	/**
	 * The Handler is created while the activity is built on the main thread, so messages run there
	 * and may touch the UI. The catch keeps one bad message, such as a non-String obj hitting a
	 * cast, from escaping handleMessage.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			try {
				
		    if (msg.what == GlobalCache.msgExit) {
		    	// Exit only on a second request within two seconds
		    	handleExit();
            }else if (msg.what == GlobalCache.msgOpenUrl){
            	String url =(String)(msg.obj);
            	openUrl(url);
            }else if (msg.what == GlobalCache.msgCopyText){
            	String uid =(String)(msg.obj);
            	copyToClipboard(uid);
            }else if (msg.what == GlobalCache.msgReadClipboard){
            	// An empty clipboard stores an empty string, not null.
            	GlobalCache.userId = getClipboardText();
            }else{
				// Unknown codes go back to the view with obj cast to String, so senders of those
				// codes must pass a String or null.
				surfaceView.onMessage(msg.what, (String)msg.obj);
		    }
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};;
	 
	String getFilesDirPath(){
		// The trailing slash lets callers append a bare file name, as onCreate does with
		// "start.log".
		return this.getFilesDir().getPath() + "/"; 
	}
	
	String getDeviceModel(){
		return android.os.Build.MODEL;	
	}
	
	String getSdkVersion(){
		return  android.os.Build.VERSION.SDK ;	
	}
	
	String getReleaseVersion(){
		return android.os.Build.VERSION.RELEASE ;	
	}
	
	void openUrl(String url){
		try{
			//开启其他Activity 
			android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW); 
			intent.setData(Uri.parse(url)); 
			startActivity(intent); 
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	String getDeviceIdent() {
	    TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
	    String id = mTelephonyMgr.getDeviceId();	
	    // Null, empty or fifteen-zero values count as missing. The code falls back to the
	    // subscriber id, then to the Wi-Fi MAC with ':' and '.' removed ("aa:bb:cc:dd:ee:ff"
	    // becomes "aabbccddeeff"), and finally to "unknown".
	    if (id == null || id.length()<=0 || id.equals("000000000000000"))
	    {
	    	id = mTelephonyMgr.getSubscriberId();
			if (id == null || id.length()<=0 || id.equals("000000000000000"))
			{
				WifiManager wifiManager = (WifiManager)getSystemService(android.content.Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				id = wifiInfo.getMacAddress();
				if (id != null)
					id = id.replaceAll(":", "").replaceAll("\\.", "");
						
				if (id == null || id.length()<=0 || id.equals("000000000000000"))
					id = "unknown";
			}	
	    }
	    return id;
	}
	
	String[] getRequestedPermissions(){
		String [] permissions = null;
	    PackageManager pm = this.getPackageManager();
	    try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			permissions = pi.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    // Returns null when the package lookup fails.
	    return permissions;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);   
	  //使应用程序全屏 
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
	  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
	  /* 隐藏窗体头 */
	  requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
	  // GlobalCache is filled before anUtils.setResources and the log start because both read
	  // imageRoot. appKey receives the device model and appName the device id.
	  GlobalCache.imageRoot = getFilesDirPath();
	  GlobalCache.appKey = getDeviceModel();
	  GlobalCache.osVersion = getReleaseVersion();
	  GlobalCache.sdkVersion = getSdkVersion();
	  GlobalCache.appName = getDeviceIdent();
	  
	  anUtils.setResources(this.getResources(), this.getPackageName(), GlobalCache.imageRoot);
	  
	  GlobalCache.appTitle = getString(R.string.app_name);
	   
	  //开始写日志
	  GlobalCache.startLog.start(GlobalCache.imageRoot+"start.log");
	  GlobalCache.startLog.writeLog("------------------------------");
	  GlobalCache.startLog.writeLog("AppVersion:"+ GlobalCache.getVersionName());
	  GlobalCache.startLog.writeLog("TermType:"+ GlobalCache.appKey);
	  GlobalCache.startLog.writeLog("OsVer:"+ GlobalCache.osVersion);
	  GlobalCache.startLog.writeLog("------------------------------");
	  GlobalCache.startLog.writeLog("start");
	  
	  // The view is built last so that it sees a filled GlobalCache, and it gets the handler so it
	  // can post requests back.
	  surfaceView= new MainSurfaceView(this, handler) ;  
	  setContentView(surfaceView);
	}

	@Override
	protected void onPause() {
		// Unless background play is on, leaving the foreground ends the whole process rather than
		// pausing.
		if (GlobalCache.backgroundPlay)
			super.onPause();
		else
			System.exit(0);
	}

	// The back key is always consumed and handed to the surface view
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// A back key the view declines is passed to it a second time and then consumed anyway;
		// other declined keys fall through to the default handling.
		if (surfaceView.handleKeyDown(keyCode, event)) 
			return true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			surfaceView.handleKeyDown(keyCode, event) ;
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	} 
 
	void handleExit(){
		// lastBackPressTime starts at 0, so the first call always shows the toast. With calls at
		// t=10000 and t=11500 the app exits, but a second call at t=12500 only shows the toast
		// again and resets the time.
		if ((System.currentTimeMillis() - lastBackPressTime) > 2000) { 
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
			Toast.LENGTH_SHORT).show(); lastBackPressTime = System.currentTimeMillis(); 
		}
		else { 
			finish();					 
		    System.exit(0);
		}
	}
	
	void copyToClipboard(String txt){
		// The older text-only clipboard API is used for both writing and reading here.
		android.text.ClipboardManager clip = (android.text.ClipboardManager)this.getSystemService(this.CLIPBOARD_SERVICE);
		clip.setText(txt);
		return ;
	}
	
	String getClipboardText(){
		android.text.ClipboardManager clip = (android.text.ClipboardManager)this.getSystemService(this.CLIPBOARD_SERVICE);
		if (clip.hasText())
			return clip.getText().toString();;
		return "";
	}
}
