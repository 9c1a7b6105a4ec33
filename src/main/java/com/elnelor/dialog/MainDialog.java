/*
 * Builds the app's home screen and starts the app's shared services. The constructor copies
 * bundled config files, creates the key data, local database and sync client, and publishes each
 * of them through GlobalCache for other dialogs. It then loads the book list and lays out covers,
 * download buttons, grade pager buttons, ads and the keyboard. Click listeners work from the tags
 * set during layout: book indexes, book ids or grade numbers. They open child dialogs, start
 * downloads or open URLs through the handler. pendingDownload carries a pair of market ids from
 * the pager or ad listeners to showDownloadDialog.
 */
package com.elnelor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.common.BaseClient;
import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StartLog;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsAnimateLabel;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsTimer;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.UI_INFO;

import java.util.ArrayList;
import java.util.List;

/**
 * Most fields are set once in the constructor and then read by the click listeners and the
 * one-second timer.
 */
class MainDialog extends BaseDialog{
	LocalDatabase database;
	fsAnimateLabel animateLabel;
	fsButton leftBookButton;
	fsButton rightBookButton;
	fsButton backButton=null;
	/**
	 * Stays null unless the Word download button is created; the timer checks for null before
	 * updating the connection light.
	 */
	fsImage lightImage=null;
	FSAdView adView;
	/**
	 * Number of entries loadBookList put into bookList; it decides which cover layout is drawn.
	 */
	int bookCount;
	List<BOOK_INFO> bookList=new ArrayList<BOOK_INFO>();
	DebugCls debugCls;
	StartLog startLog;
	KeyData keyData;
	SyncClient syncClient;
	HttpUpdate httpUpdate;
	/**
	 * Set from the ForceUpdateInfo system string and read when the user confirms the update
	 * dialog.
	 */
	String forceUpdateUrl;

	/**
	 * Registered as httpUpdate.onSuccess; it starts the update only when the check found at least
	 * one file to update.
	 */
	View.OnClickListener updateListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				if (httpUpdate.updateCount>0){
					httpUpdate.start();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}};

		/**
		 * The order of steps matters. KeyData must exist before the database is initialized,
		 * because initialize takes keyData.bundleId and keyData.key. The database must exist
		 * before the SyncClient that receives it. Field initializers such as timerListener have
		 * already run by the time this body executes.
		 */
		public MainDialog(Context context, Resources resources, Handler handler, CGRect rect) {
			super(context, resources, handler, rect);
			database=new LocalDatabase();
			GlobalCache.startLog.writeLog("MainDialog start");
			// Design height by screen class: 853 when not tall, 1136 when tall, otherwise 960, all
			// at width 640. The ui suffix chosen further down follows the same three cases.
			if (anUtils.isNotTallScreen()){
				setDesignSize(640,853);
			}else if (anUtils.isTallScreen()){
				setDesignSize(640,1136);
			}else{
				setDesignSize(640,960);
			}
			debugCls=new DebugCls(null);
			GlobalCache.debug=debugCls;
			startLog=GlobalCache.startLog;
			// The bundled ini files are written into the base directory before the database opens
			// the "main" book and reads the UI info.
			anUtils.writeRawToBaseDir("main_book.ini");
			anUtils.writeRawToBaseDir("product.ini");
			anUtils.writeRawToBaseDir("shop.ini");
			anUtils.writeRawToBaseDir("setui.ini");
			anUtils.writeRawToBaseDir("word.ini");
			anUtils.writeRawToBaseDir("word_wave.ini");
			anUtils.writeRawToBaseDir("myad.ini");
			//初始化密钥
			GlobalCache.startLog.writeLog("KeyData");
			keyData=new KeyData(GlobalCache.imageRoot,GlobalCache.appName);
			GlobalCache.keyData=keyData;
			//初始化全局数据库
			GlobalCache.database=database;
			database.initialize(GlobalCache.imageRoot,keyData.bundleId,keyData.key,keyData.key,
					GlobalCache.sdkVersion+","+GlobalCache.osVersion,GlobalCache.appKey,GlobalCache.majorVersion,null);
			database.ready=true;
			//构造同步类
			GlobalCache.startLog.writeLog("new SyncClient");
			syncClient=new SyncClient(GlobalCache.imageRoot,keyData.key,keyData.bundleId,GlobalCache.majorVersion,
					GlobalCache.sdkVersion+","+GlobalCache.osVersion,GlobalCache.appKey,database,startLog.safeMode);
			// The sync client runs on its own thread from here on. It is then stored on
			// GlobalCache and on database.client so other code can reach it.
			new Thread(syncClient).start();
			GlobalCache.syncClient=syncClient;
			database.client=syncClient;
			//记录首次运行时间
			int firstRunTime=keyData.getFirstRunTime();
			// A stored value of 0 means no first run was recorded, so the current time is saved
			// once and kept on later starts.
			if (firstRunTime==0){
				firstRunTime=StrCls.currentTime();
				keyData.setFirstRunTime(firstRunTime);
			}
			setBackgroundImage("main.jpg");
			//非安全模式下发送登录
			if (!GlobalCache.startLog.safeMode){
				syncClient.sendLogin();
			}
			//读取课本封面图片和文字说明
			startLog.writeLog("openBookConfig");
			String bookId="main";
			database.setBookId(bookId);
			database.openBook(bookId);
			String suffix;
			if (anUtils.isNotTallScreen()){
				suffix="ipad";
			}else if (anUtils.isTallScreen()){
				suffix="iphone5";
			}else{
				suffix="iphone4s";
			}
			database.loadUiInfo(suffix);
			UI_INFO uiInfo=database.uiInfo;
			int x=uiInfo.size.x;
			int y=uiInfo.size.y;
			String caption=uiInfo.caption;
			// A locked database on the Tx channel gets a plain text title. Every other case draws
			// the title images and the caption from the UI info.
			if (database.isLocked() && GlobalCache.isTxChannel()){
				addText(GlobalCache.appTitle,makeRect(x,y,400,100),Color.BLACK,titleSize,0);
			}
			else{
				addImage("ch_youle_title.png",x,y,400,100);
				addImage("subtitle.png",x,y+60,500,60);
				addLabel(caption,x,y+100,300,30);
			}
			//添加广告滚动文字
			int adLabelTop=y+(anUtils.isTallScreen()?150:125);
			animateLabel=new fsAnimateLabel(this.scaleRect(50,adLabelTop,600,30));
			animateLabel.textSize=animateTextSize;
			addChild(animateLabel);
			//设置定时器
			new fsTimer(1000,true,timerListener);
			//前2本显示封面
			startLog.writeLog("getBookList");
			// Fills bookList and returns how many books it added.
			bookCount=database.loadBookList(bookList);
			String listBackImage="list_back.png";
			// Covers and download buttons are drawn only for one or two books; an empty list draws
			// none.
			if (bookCount<=2){
				if (bookCount==2){
					// The two covers sit at center.x−140 and center.x+140. Their tags "0" and "1"
					// are indexes into bookList, which bookClickListener parses.
					addImage(listBackImage,uiInfo.position.x,uiInfo.position.y,uiInfo.marginLeft+28,anUtils.isTallScreen()?500:440);
					String imageName,bookName;
					imageName=bookList.get(0).coverImage;
					bookName=bookList.get(0).title;
					fsButton imageButton=createButton("",center.x-140,uiInfo.position.y,240,360,imageName,imageName,bookClickListener);
					imageButton.setTag("0");
					addText(bookName,makeRect(center.x-140,uiInfo.position.y-50,200,50),Color.BLACK,20,0);
					imageName=bookList.get(1).coverImage;
					bookName=bookList.get(1).title;
					imageButton=createButton("",center.x+140,uiInfo.position.y,240,360,imageName,imageName,bookClickListener);
					imageButton.setTag("1");
					addText(bookName,makeRect(center.x+140,uiInfo.position.y-50,200,50),Color.BLACK,20,0);
					//下载上下册
					if (GlobalCache.enableAds){
						// These download buttons are tagged with the book id, not the index,
						// because downloadListener builds file names from the tag.
						fsButton upperDownloadButton=createButton("上册下载",150,center.y-200,160,80,"button_n.png","button_p.png",downloadListener);
						upperDownloadButton.setTag(bookList.get(0).bookId);
						fsButton lowerDownloadButton=createButton("下册下载",350,center.y-200,160,80,"button_n.png","button_p.png",downloadListener);
						lowerDownloadButton.setTag(bookList.get(1).bookId);
					}
				}else if (bookCount==1){ //当只有一本时的处理
					addImage(listBackImage,uiInfo.position.x,uiInfo.position.y,uiInfo.marginLeft+50,anUtils.isTallScreen()?500:440);
					String imageName=bookList.get(0).coverImage;
					String bookName=bookList.get(0).title;
					fsButton imageButton=createButton("",center.x,uiInfo.position.y,240,360,imageName,imageName,bookClickListener);
					imageButton.setTag("0");
					addText(bookName,makeRect(center.x,uiInfo.position.y-40,200,50),Color.BLACK,20,0);
					if (GlobalCache.enableAds){
						fsButton downloadButton=createButton("下载",center.x-140,center.y-200,210,80,"button_n.png","button_p.png",downloadListener);
						downloadButton.setTag(bookList.get(0).bookId);
					}
				}
			}
			//底部按钮
			if (!database.isLocked()){
				createButton("",screen.getWidth()-80,screen.getHeight()-50,100,100,"btn_set.png","btn_set.png",setListener);
				createButton("",center.x+80,screen.getHeight()-50,60,60,"btn_shop.png","btn_shop.png",payListener);
				createButton("",center.x-80,screen.getHeight()-50,60,60,"btn_hand.png","btn_hand.png",aboutListener);
				createButton("",screen.getLeft()+80,screen.getHeight()-50,60,60,"btn_suggest.png","btn_suggest.png",suggestListener);
			}
			//添加输入法键盘
			fsKeyBoard keyBoard=new fsKeyBoard(context,"key_n.png","key_p.png","keysp_n.png","keysp_p.png",
					scaleRect(0.0f,screen.bottom-(screen.unit*0.55f),screen.unit,screen.unit*0.55f));
			keyBoard.enabled=true;
			addChild(keyBoard);
			GlobalCache.keyBoard=keyBoard;
			//安全模式提示
			if (startLog.safeMode){
				showVersionInfo(false);
				addText("安全模式",makeRect(center.x,50,300,50),Color.RED,20,0);
				addText("由于APP启动连续三次闪退，现在进入安全模式，部分功能可能不可用。"
						,makeRect(center.x,80,450,50),Color.BLACK,10,-1);
				addText("您可以把问题反映给QQ客服:12345678"
						,makeRect(center.x,95,450,50),Color.BLACK,10,-1);
			}else{
				if (!database.isLocked()){
					startLog.writeLog("btn_morebook");
					if (bookCount==2){
						//获取所有appid
						String allAppIds=database.getSystemString("AllAppId","");
						if (allAppIds.length()>0){
							int firstIndex,lastIndex,currentIndex;
							String[] parts=StrCls.split(allAppIds,";");
							firstIndex=database.getFirstIndex();
							currentIndex=database.getCurrentIndex();
							lastIndex=firstIndex+parts.length-1;
							//上一年级
							if (currentIndex>firstIndex){
								String btnText=StrCls.toChineseNumber(currentIndex-1);
								btnText+=",年,级";
								leftBookButton=createButton(btnText,25,uiInfo.position.y,50,256,"btn_leftbook.png","btn_leftbook.png",bookPagerListener);
								leftBookButton.setTag(""+(currentIndex-1));
								leftBookButton.textColor=Color.BLACK;
								leftBookButton.textSize=10;
								leftBookButton.lineCount=3;
							}
							//下一年级
							if (currentIndex<lastIndex){
								String btnText=StrCls.toChineseNumber(currentIndex+1);
								btnText+=",年,级";
								rightBookButton=createButton(btnText,screen.getWidth()-25,uiInfo.position.y,50,256,"btn_rightbook.png","btn_rightbook.png",bookPagerListener);
								rightBookButton.setTag(""+(currentIndex+1));
								rightBookButton.textColor=Color.BLACK;
								rightBookButton.textSize=10;
								rightBookButton.lineCount=3;
							}
						}else{
							// With no stored list yet, the sync client is asked for it, so the
							// pager buttons can only appear on a later start.
							syncClient.sendAllAppId(database.getBookIds());
						}
					}
					// hasAd becomes true only when the ad file exists and its icons are already
					// downloaded. It moves the version text from y 10 down to 120.
					boolean hasAd=false;
					if (bookCount<=2){
						syncClient.sendAdBook(database.getBookIds());
						if (FileCls.exists(GlobalCache.imageRoot+"adbook.ini")){
							startLog.writeLog("showAdBookWindow");
							hasAd=showAdWindow("adbook.ini",makeRect(center.x,53,640,107));
						}
					}
					//显示版本号
					showVersionInfo(hasAd);
					//下方加更多课本按钮
					createButton("",uiInfo.position.x,uiInfo.position.y+(anUtils.isTallScreen()?500:440)/2+10
							,256,50,"btn_morebook.png","btn_morebook.png",moreBooksListener);
					// The caption uses the same y as the "more books" button, half the list height
					// (500 or 440) plus 10 below the list position.
					addText("更多课本",makeRect(uiInfo.position.x,uiInfo.position.y+(anUtils.isTallScreen()?500:440)/2+10,200,50)
							,Color.BLACK,10,0);
				}
				// This button reads the first book, so it is made only when there is one; its
				// listener reads the second book when there is one.
				if (GlobalCache.enableAds && bookCount>0){
					fsButton wordButton=createButton("Word下载",550,center.y-200,160,80,"button_n.png","button_p.png",wordDownloadListener);
					wordButton.setTag(bookList.get(0).bookId);
					wordEnabled=true;
					lightImage=addImage("light_garay.png",25,center.y-200,39,39);
				}
				//检查强制更新
				String forceInfo=database.getSystemString("ForceUpdateInfo","");
				if (!"".equals(forceInfo)){
					String[] parts=StrCls.split(forceInfo,",",10);
					int forceFlag=StrCls.parseInt(parts[0]);
					forceUpdateUrl=parts[1];
					String forceInfoString=parts[2];
					showForceUpdate(StrCls.intToBool(forceFlag),forceInfoString);
				}
				String bookRoot=database.getSystemString("BookRoot","http://203.0.113.1:37090/book");
				// root.ini under the book root is checked against BaseDB.dataDir; a successful
				// check calls updateListener.
				httpUpdate =new HttpUpdate(bookRoot,BaseDB.dataDir,"/root.ini");
				httpUpdate.onSuccess=updateListener;
				httpUpdate.checkAndUpdate(0);
				// Background play follows the user's BackPlay setting, with a default of 0, which means
				// off.
				GlobalCache.backgroundPlay=StrCls.intToBool(database.settings.getInt("UserSet","BackPlay",0));
				startLog.writeLog("MainDialog end");
				startLog.finish();
			}
		}
		//显示版本号和终端控制信息
		void showVersionInfo(boolean hasAd){
			String directIp=database.getSystemString("DirectIP","");
			int offset=hasAd?120:10;
			if (anUtils.isTallScreen()){
				addText(String.format("正式版 V%s(android%s)%s",GlobalCache.getVersionName(),GlobalCache.osVersion,directIp),makeRect(205,offset,400,20)
						,Color.BLACK,10,-1);
			}else{
				addText(String.format("正式版 V%s %s",GlobalCache.getVersionName(),directIp),makeRect(205,offset,400,20)
						,Color.BLACK,10,-1);
			}
			//终端控制信息
			String termCtrl=database.getSystemString("termctrl","");
			if (termCtrl.length()>0){
				addText(termCtrl,makeRect(205,offset+15,400,20),Color.BLACK,10,-1);
			}
		}
		/**
		 * Each non-blank line of the ad file is split on ";". Part 0 names the cached icon (with
		 * ".png" added), and parts 1 and 2 go to addAd around it. Downloads start first. The list
		 * is rebuilt, and true returned, only if everything is already downloaded at that moment.
		 */
		boolean showAdWindow(String fileName,CGRect rect){
			adView=new FSAdView(rect,context);
			addChild(adView);
			adView.setCacheDir(GlobalCache.imageRoot);
			// Ad icons are fetched from an "icon/" path under the sync client's web URL.
			String baseUrl=syncClient.webUrl+"icon/";
			adView.setBaseUrl(baseUrl);
			adView.clickListener=adClickListener;
			List<String> lines=new ArrayList<String>();
			String fullName=GlobalCache.imageRoot+fileName;
			FileCls.readLines(fullName,lines);
			for (int i=0;i<lines.size();i++){
				if (!lines.get(i).trim().equals("")){
					String[] parts=StrCls.split(lines.get(i),";",10);
					String iconName=parts[0]+".png";
					adView.addAd(parts[1], iconName, parts[2]);
				}
			}
			adView.startDownload();
			adView.downloaded=adView.isDownloaded();
			if (adView.downloaded){
				adView.rebuildList();
			}
			return adView.downloaded;
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key is consumed here and routed through sendMessage with the timeout message
			// instead of closing the dialog.
			if (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
				// The message sent is GlobalCache.msgExit with an empty payload. Returning true
				// marks the key as handled; every other key returns false.
				sendMessage(handler,GlobalCache.msgExit,"");
				return true;
			}
			return false;
		}
		@Override
		public boolean onMessage(int wParam,String lParam){
			// The return value tells the caller whether this dialog handled the message.
			boolean result=true;
			switch (wParam) {
			// A DownFile reply hides the wait indicator and shows the text sent with it; every other
			// code is reported as unhandled.
			case BaseClient.CODE_DOWNFILE:
				hideProgress();
				showMessage(lParam);
				break;
			default:
				result=false;
			}
			return result;
		}
		android.view.View.OnClickListener aboutListener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					BaseDialog dialog=new AboutDialog(context,resources,handler,dialogRect);
					showDialog(dialog,true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}};
			android.view.View.OnClickListener suggestListener=new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						BaseDialog dialog=new SuggestDialog(context,resources,handler,dialogRect);
						showDialog(dialog,true);
					}catch(Exception e){
						e.printStackTrace();
					}
				}};
				android.view.View.OnClickListener payListener=new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							// The wait indicator covers the time taken to build the pay dialog.
							showWait("请等待...");
							BaseDialog dialog=new ScanPayDialog(context,resources,handler,dialogRect);
							showDialog(dialog,true);
						}catch(Exception e){
							e.printStackTrace();
						}
						// hideProgress runs even if building the dialog throws.
						hideProgress();
					}};
					//课本单击事件
					android.view.View.OnClickListener bookClickListener=new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								showWait("请等待...");
									// The tag is the index set on the cover button, "0" or "1",
									// and selects the entry in bookList.
									int bookIndex=StrCls.parseInt(v.getTag().toString());
									database.setBookId(bookList.get(bookIndex).bookId);
									database.setBookTitle(bookList.get(bookIndex).title);
									// A book that is not downloaded opens the download dialog and
									// returns early; hideProgress is called first because the return
									// skips the call at the end.
									if (bookList.get(bookIndex).downloaded==false){
										BaseDialog dialog=new BookDialog(context,resources,handler,dialogRect);
										showDialog(dialog,true);
										hideProgress();
										return;
									}else{
										// File names use getBookCode, not the list entry's bookId.
										// The four ini files for that code are copied out before
										// openBook reads them.
										String bookId=database.getBookCode();
										//版本处理
										String[] files=new String[]{"book","page","wave","wordlessoninfo"};
										for (int i=0;i<files.length;i++){
											String fileName=bookId+"_"+files[i]+".ini";
											anUtils.writeRawToBaseDir(fileName);
										}
										database.openBook(bookId);
										String suffix;
										if (anUtils.isNotTallScreen()){
											suffix="ipad";
										}else if (anUtils.isTallScreen()){
											suffix="iphone5";
										}else{
											suffix="iphone4s";
										}
										database.loadUiInfo(suffix);
										//检查课本使用权限
										boolean hasRight=keyData.checkServiceRight(bookList.get(bookIndex).tag);
										if (!hasRight){
											int useful=keyData.getExpireTimePart(bookList.get(bookIndex).tag);
											int currentTime=syncClient.getServerTime();
											if (currentTime>useful){
												hasRight=false;
											}else{
												hasRight=true;
											}
										}
										int startPage;
										// -1 means no page limit; otherwise reading is limited to
										// the pages of the free lessons (ReadDialog.loadFreePages).
										if (hasRight || database.isLocked()){
											startPage=-1;
											database.endPage=-1;
										}else{
											// Without rights, the start page comes from the UI
											// info hint of the book just opened. endPage is reset
											// to −1 only in the branch above.
											startPage=StrCls.parseInt(database.uiInfo.hint); 
										}
										database.startPage=startPage;
										database.offset=0;
										// Reads the stored last page and writes it back unchanged
										// before ReadDialog opens.
										int pageNo=database.getLastPage();
										database.setLastPage(pageNo);
										BaseDialog dialog=new ReadDialog(context,resources,handler,dialogRect);
										showDialog(dialog,true);
									}
							}catch(Exception e){
								e.printStackTrace();
							}
							hideProgress();
						}};
						android.view.View.OnClickListener setListener=new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								try {
									BaseDialog dialog=new SetDialog(context,resources,handler,dialogRect);
									showDialog(dialog,true);
								}catch(Exception e){
									e.printStackTrace();
								}
							}};
							android.view.View.OnClickListener moreBooksListener=new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										// Builds the client query URL on the sync server and asks
										// the handler to open it.
										String url=syncClient.webUrl+"user/queryappclient.php?termtype=android";
										sendMessage(handler,GlobalCache.msgOpenUrl,url);
									}catch(Exception e){
										e.printStackTrace();
									}
								}};
								//定时刷新滚动文字和连接状态指示灯
								android.view.View.OnClickListener timerListener=new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										try {
											//引用比较，仅在同步类换了新的公告文字时重新开始滚动
											if (animateLabel.text!=syncClient.serverMessage && !database.isLocked()){
												animateLabel.text=syncClient.serverMessage;
												// Scroll speed scales with the screen scale: 4 units
												// per step at scale 1.
												float speed=4.0f*scale;
												animateLabel.start(speed);
											}
											if (lightImage!=null){
												// Green while the sync client reports connected,
												// grey otherwise, checked once a second.
												if (syncClient.connected){
													lightImage.show(resources,"light_green.png");
												}else{
													lightImage.show(resources,"light_garay.png");
												}
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}};
				android.view.View.OnClickListener downloadListener=new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							showWait("正在下载...");
							// The tag is a book id set by the cover-layout download buttons. Each
							// of the three files is saved under a ".down" name, and the handler is
							// passed along to each download.
							String bookId = v.getTag().toString();
							syncClient.downloadFile(bookId+"_pageinfo.txt",bookId+"_pageinfo.txt.down",0,handler);
							syncClient.downloadFile(bookId+"_waveinfo.txt",bookId+"_waveinfo.txt.down",0,handler);
							syncClient.downloadFile(bookId+"_txt.txt",bookId+"_txtinfo.txt.down",0,handler);
					    }catch(Exception e){
					    }
					   }};
					   android.view.View.OnClickListener wordDownloadListener=new View.OnClickListener(){
						   @Override
						   public void onClick(View v) {
							   try {
								   // Unlike downloadListener, these files keep their own names
								   // when saved, and the shared word files are fetched once after
								   // the per-book lists.
								   showWait("正在下载...");
								   // The second book's list is fetched only when there is a second book.
								   String bookId=bookList.get(0).bookId;
								   syncClient.downloadFile(bookId+"_wordlessoninfo.txt",bookId+"_wordlessoninfo.txt",0,handler);
								   if (bookList.size()>1){
									   bookId=bookList.get(1).bookId;
									   syncClient.downloadFile(bookId+"_wordlessoninfo.txt",bookId+"_wordlessoninfo.txt",0,handler);
								   }
								   syncClient.downloadFile("word_waveinfo.txt","word_waveinfo.txt",0,handler);
								   syncClient.downloadFile("wordinfo.txt","wordinfo.txt",0,handler);
							   }catch(Exception e){
							   }
						   }};
						   android.view.View.OnClickListener bookPagerListener=new View.OnClickListener(){
							   @Override
							   public void onClick(View v) {
								   try {
									 // firstIndex is read again at click time, so the offset into
									 // AllAppId matches the current database state.
									 int firstIndex=database.getFirstIndex();
									 int btnIndex=StrCls.parseInt(v.getTag().toString());
									 String grade=StrCls.toChineseNumber(btnIndex);
									 String allApps=database.getSystemString("AllAppId","");
									 String[] parts=StrCls.split(allApps,";",10);
									 // The tag holds the neighbouring grade number; for example
									 // tag 3 with firstIndex 1 reads parts[2]. A grade outside the
									 // stored list throws and is swallowed by the catch.
									 String currentApp=parts[btnIndex-firstIndex];
									 // Entry format is "id0,id1", one id per market. The dialog is
									 // shown only if at least one id is non-empty, and
									 // pendingDownload keeps the whole entry for the dialog
									 // buttons.
									 String[] marketIds=StrCls.split(currentApp,",");
									 if (!marketIds[0].equals("") || !marketIds[1].equals("")){
										 pendingDownload=currentApp;
										 showDownloadDialog("您想去哪里下载"+grade+"年级APP？");
									 }
								   }
								   catch(Exception e){
									   e.printStackTrace();
								   }
							   }};
								   android.view.View.OnClickListener adClickListener=new View.OnClickListener(){
									   @Override
									   public void onClick(View v) {
										   try {
										       // The tag is the ad's index in adView. Its link is
										       // split into at most three parts, and parts 1 and 2
										       // become the market id pair.
										       int adIndex=StrCls.parseInt(v.getTag().toString());
										       String adTitle=adView.getTitle(adIndex);
										       String[] parts=StrCls.split(adView.getLink(adIndex),",",3);
										    	   pendingDownload=parts[1]+","+parts[2];
										    	   showDownloadDialog("您想去哪里下载"+adTitle+"？");
										   }catch(Exception e){
											   e.printStackTrace();  
										   }
									   }};
	/**
	 * Holds "id0,id1" and is written just before each showDownloadDialog call. The dialog buttons
	 * read it when pressed, not when the dialog is built.
	 */
	String pendingDownload;
										 
	/**
	 * Offers two market buttons and a cancel button. Each market button splits pendingDownload and
	 * opens that market's URL prefix plus the id plus ".html", and does nothing if its id is
	 * empty. For example, "abc,def" makes the first button open GlobalCache.anzhiUrl+"abc.html".
	 */
	public void showDownloadDialog(String title){
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage("您必须安装安智市场或百度市场APP才能直接下载。");
		builder.setPositiveButton("去安智市场下载",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				String[] parts=StrCls.split(pendingDownload,",");
				if (!parts[0].equals("")){
					String adUrl=GlobalCache.anzhiUrl+parts[0]+".html";
					sendMessage(handler,GlobalCache.msgOpenUrl,adUrl);
				}
			}
		});
		builder.setNeutralButton("去百度市场下载",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				String[] parts=StrCls.split(pendingDownload,",");
				if (!parts[1].equals("")){
					String adUrl=GlobalCache.baiduUrl+parts[1]+".html";
					sendMessage(handler,GlobalCache.msgOpenUrl,adUrl);
				}
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
			}
		});
		builder.show();
	}
	/**
	 * The confirm button opens forceUpdateUrl through the handler. A cancel button is added only
	 * when cancelable is true. The builder is shown through a handler on the main looper, and the
	 * method returns true whatever happens.
	 */
	boolean showForceUpdate(boolean cancelable,String info){
		final AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("更新");
		builder.setMessage(info);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				sendMessage(handler,GlobalCache.msgOpenUrl,forceUpdateUrl);
			}
		});
		if (cancelable){
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
				}
			});
		}
		// MainDialog is built on the splash's worker thread: the dialog is shown on the main thread.
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				builder.show();
			}
		});
		return true;
	}
}
