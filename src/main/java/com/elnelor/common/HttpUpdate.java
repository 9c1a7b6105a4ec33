/*
 * Keeps local files in step with a remote list. It fetches a config file of names and sizes,
 * compares each entry with the local copy by size, and then downloads the files that differ one at
 * a time. checkAndUpdate either parses a config that is already current or downloads a new one.
 * onFileDownloaded then drives the chain: it reloads the list once the config arrives and calls
 * downloadNext after each data file. start needs a loaded list, since it walks fileList from
 * currentIndex. Listener callbacks after a download run on that download's thread.
 */
package com.elnelor.common;

import android.view.View;

import com.elnelor.fsui.anUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class HttpUpdate {
    
	/**
	 * A new task is made for each file, and getProgress reads the downloaded bytes of the newest
	 * one.
	 */
	private UpdateDownloadTask task;
    
	String baseUrl;
	String localDir;
	String configName;
    
	public View.OnClickListener onSuccess=null;
	public View.OnClickListener onFailure=null;

	public int totalSize;  // 需更新总量
	public int updateCount;  // 需更新文件个数
	
	List<RemoteFile> fileList=new ArrayList<RemoteFile>();
	/**
	 * Index in fileList of the file being downloaded. start sets it to -1 before searching, and it
	 * equals fileCount once the list is used up.
	 */
	int currentIndex;
	int fileCount;
	
	int progress;
	int doneBytes;
	long startTime;
	
	boolean checkEnabled;
	int maxRetries;
	/**
	 * Counts how often the end of the list has been reached since the last checkAndUpdate, and is
	 * compared with maxRetries in downloadNext.
	 */
	int retryCount;
	
	public HttpUpdate(String baseUrl,String localDir,String configName){
		this.baseUrl=baseUrl;
		this.localDir=localDir;
		this.configName=configName;
		
		currentIndex=0;
		doneBytes=0;
		fileCount=0;
		progress=0;
		checkEnabled=true;
		
		maxRetries=3;
		retryCount=0;
	}
	
	// 获取本地路径
	String localPath(String text){
		// Only the file name is kept, so "data/a.txt" maps to localDir+"a.txt". localDir is joined
		// directly, so it needs its trailing separator.
		String fname=FileCls.extractFileName(text);
		return this.localDir+fname;
	}
	
	// 检查更新，返回更新字节总数
	public int checkAndUpdate(int knowFileSize){
		retryCount=0; // 清除重试次数
		String url=this.baseUrl+this.configName;
		String savename=localPath(this.configName);
		int result=0;
		
		int fileSize=FileCls.getFileSize(savename);  // 取得本地文件大小
		
		// knowFileSize is the expected size of the current config. A local copy of exactly that
		// size is parsed here, and the update size is returned at once. Otherwise the config is
		// downloaded, -1 is returned, and onSuccess fires later from the download thread.
		if (fileSize>0 && fileSize==knowFileSize){
			// 加载并分析列表文件
			this.loadFileList();  	
			// 计算更新部分的总字节数
			result=this.computeUpdateSize();
			// 通知
			if (onSuccess!=null) onSuccess.onClick(null);
		}else{
		    // 下载config文件
			download(url,savename);
			result=-1;
		}
		return result;
	}
	
	// 检查更新，返回更新字节总数
	public int checkAndUpdate(String baseUrl,String localDir,String configName,int knowFileSize){
		this.baseUrl=baseUrl;
		this.localDir=localDir;
		this.configName=configName;
		return checkAndUpdate(knowFileSize);
	}
	

	// 执行下载
	void download(String url,String savePath){
		// Each file gets its own thread. Completion comes back through onFileDownloaded, which
		// starts the next file, so the chain runs its transfers one after another.
		task = new UpdateDownloadTask(url, savePath);
		new Thread(task).start();
    }
	
	// 加载配置文件并分析列表
	int loadFileList()
	{
		String listPath=localPath(this.configName);
		this.fileList.clear();
		List<String> list=new ArrayList<String>();
        FileCls.readLines(listPath,list);
        RemoteFile fileRec;
        String line;
        int lineCount=list.size();
        
        // Lines take the form "path|size". Lines shorter than two characters are skipped, lines
        // starting with // are ignored, and the first line starting with [ ends the list. For
        // example, "img/a.png|2048" gives fileName a.png, subDir img/ and size 2048.
        for(int i=0;i<lineCount;i++){
        	  line=list.get(i).trim();
        	  if (line.length()<2) continue;
        	  char prefix1=line.charAt(0);
        	  if (prefix1=='['){
        		  break; // 文件列表结束
        	  }
        	  
        	  // 注释
        	  if (line.length()>=2){
        		  char prefix2=line.charAt(1);
        		  if (prefix1=='/' && prefix2=='/') continue;
        	  }
        	  
        	  fileRec=new RemoteFile();
      		  String[] items=StrCls.split(line,"|",10);
      		  fileRec.fileName=FileCls.extractFileName(items[0]);  // 文件名
      		  fileRec.size=StrCls.parseInt(items[1]);  // 大小
      		  
      		  // 先从路径取子目录
      		  fileRec.subDir=FileCls.extractFilePath(items[0]);
      		  fileList.add(fileRec);
        }
        // fileCount is the bound used by the loops in computeUpdateSize, findNextIndex and
        // downloadNext.
        fileCount=fileList.size();
        return fileList.size();
	}

	// 计算待更新总字节
	int computeUpdateSize(){
		int localSize=0;
		// The totals restart from zero because downloadNext calls this again after each pass.
		totalSize=0;
		updateCount=0;
		RemoteFile fileRec;
		String localName="";
		String fileExt;
		for (int i=0;i<fileCount;i++){
			fileRec=fileList.get(i);
			localName=localDir+fileRec.fileName;
			fileExt=FileCls.getFileExt(fileRec.fileName);  // 取得文件后缀
			localSize=FileCls.getFileSize(localName);
			if (fileExt.equals("mp3") || fileExt.equals("mp4") || fileExt.equals("png") || fileExt.equals("jpg")){
				// 二进制文件，执行特殊策略
				if (localSize>fileRec.size*9/10){ // 大于远程文件90%时
					 // 视作与远程文件相同
					localSize=fileRec.size;
				}else{ // 小于远程文件90%时
					   // apk中可能有该资源
					localSize=anUtils.getDrawableResourceSize(fileRec.fileName); // 先从apk中取
					if (localSize>0) {
						localSize=fileRec.size;  // 如果apk提供则视为与远程文件相同
					}
				}
			}else{
				// 不是bin，下面就判断文本文件是否是系统资源
				if (localSize<=0){ // 如果本地不存在该文件，则考虑从系统中取
					if (fileExt.equals("ini") || fileExt.equals("txt")){
							anUtils.writeRawNameToFile(fileRec.fileName,localName); // 先从res/raw中取
							localSize=FileCls.getFileSize(localName); // 进行重新测量
					}
				}
			}
			// 根据测量的结果作对比
			if (fileRec.size==localSize){
				fileRec.needUpdate=false;  // 与远程大小一样，无需更新
			}else{
				fileRec.needUpdate=true;  // 大小不一样，需要更新
				updateCount++;  // 待更新个数加1
				totalSize=totalSize+fileRec.size;  // 待更新总量累加
			}
		}
		
		return totalSize;
	}

	// 单个文件下载失败或成功时，给出通知
	void onFileDownloaded(String savepath,boolean result){
        String fname=FileCls.extractFileName(savepath); // 根据本地保存路径取得文件名
        String configName=FileCls.extractFileName(this.configName); //  取得配置名
        // For data files the result flag is ignored: the local size against the listed size sets
        // status. Files are matched by bare name, the first match wins, and a name that matches no
        // entry does not call downloadNext, so the chain stops there.
        if (!fname.equals(configName)){ // 当前下载的不是配置文件时
	        for (int i=0;i<fileList.size();i++){
	        	RemoteFile fileRec=fileList.get(i);  // 根据列表查到文件记录
	        	if (fileRec.fileName.equals(fname)){
	        		// 再用本地文件大小进行校验
	        		int fsize=FileCls.getFileSize(localDir+fileRec.fileName);
	        		if (fsize==fileRec.size){
	        			fileRec.status=2;  // 更新成功
	        		}else{
	        			fileRec.status=3;  // 更新失败
	        		}
	        		downloadNext(); // 然后更新下一个
	        		break;
	        	}
	        }
        }else if (result){ // 当前下载的是配置文件时
        	loadFileList();  // 加载文件列表
        	computeUpdateSize();  // 重计算大小
        	if (onSuccess!=null) onSuccess.onClick(null);  // 获取文件列表成功后通知结果
        }else if (onFailure!=null) onFailure.onClick(null);  // 文件列表下载失败
	}
	
	// 从下标开始定位下一需更新
	int findNextIndex(){
		// The search begins after currentIndex, which is why start sets it to -1 so that entry 0
		// is included.
		int result=this.fileCount; // 表示列表结束
		for (int i=this.currentIndex+1;i<this.fileCount;i++){
			if (this.fileList.get(i).needUpdate){
				result=i;
				break;
			}
		}
		return result;
	}
	
	// 更新下一文件
	void downloadNext(){
		this.currentIndex=this.findNextIndex();
		if (this.currentIndex>=this.fileCount){  // 表示文件列表结束
			// With maxRetries at 3, the first two times the list ends the sizes are recomputed,
			// and a new pass starts if bytes remain. The third time, onFailure is called without
			// recomputing.
			retryCount++;
			// The return value is not used; the call refreshes the doneBytes and progress fields.
			this.getProgress();
		    if (this.retryCount<maxRetries){
		    	// 检查未更新总量
		    	int notUpdSize=this.computeUpdateSize();
		    	if (notUpdSize==0){
		    		if (onSuccess!=null) onSuccess.onClick(null);
		    	}else{ // 重新更新
		    		// start relies on the needUpdate flags that computeUpdateSize has just reset.
		    		this.start();
		    	}	
		    }else{
		    	if (onFailure!=null) onFailure.onClick(null);
		    }
		}else{
			
			// 取得文件记录
			RemoteFile fileRec=this.fileList.get(this.currentIndex);  // 取得文件对象
			String remote=baseUrl+fileRec.subDir+fileRec.fileName;
			String local=localDir+fileRec.fileName;
			download(remote,local);
		}
	}
	

	// 开始更新
	public void start(){
		this.currentIndex=-1;
	
		// 取一个需更新
		this.currentIndex=this.findNextIndex();
		// When no entry needs an update, nothing is downloaded and no listener is called.
		if (this.currentIndex<this.fileCount){
	    	// 取得要下载文件对象
		    RemoteFile fileRec=this.fileList.get(this.currentIndex);  // 取得文件对象
			String remote=baseUrl+fileRec.subDir+fileRec.fileName;
			String local=localDir+fileRec.fileName;		
		    download(remote,local);
		    this.startTime = StrCls.getTime();
		}
	}
	
	// 取得更新进度
	public int getProgress(){
		  // Progress adds the full sizes of entries before currentIndex that need an update to the
		  // current task's bytes, then divides by totalSize. For example, 3000 finished bytes plus
		  // 1000 in progress out of 8000 gives 50. task must already have been created by a
		  // download.
		  doneBytes=0;
		  // 先用已更新列表，累加总字节
		  for (int i=0;i<this.currentIndex;i++){
			  if (this.fileList.get(i).needUpdate){
				  doneBytes+=this.fileList.get(i).size;
			  }
		  }
		  // 再累加当前更新的下载字节
		  doneBytes+=task.downloaded;
		  
		  progress=(int)(100f*((float)doneBytes/this.totalSize));
		  
		  // 把进度值限制在100以内
		  if (progress>100){
			  progress=100;
		  }
		  
		  return progress;
	}
	
	class UpdateDownloadTask implements Runnable {
	    
	    private String url;
	    private String savePath;   
		/**
		 * fetch never resets this counter; each task is built fresh for one file, so it starts at
		 * 0.
		 */
		public int downloaded=0;  // 已下载字节
		
	    public UpdateDownloadTask(String url,String savePath) {
	        this.url = url;
	        this.savePath=savePath;
	    }
	       
	    @Override
	    public void run() {
	    	try{
	    	  int ret;
		      ret=fetch(url,savePath,30);
		      if (ret>0){
		    	  String fileExt=FileCls.getFileExt(savePath);  // 取得文件后缀
		    	  if (fileExt.equals("txt") || fileExt.equals("ini")){ // 检查是否为404
		    		  if (ret<4096){
		    			  String content=FileCls.readFile(savePath);
		    			  if (content.indexOf("404 Not Found")>=0 || content.indexOf("<!DOCTYPE HTML PUBLIC")>=0){
		    				  FileCls.deleteFile(savePath); // 如果是服务器返回的网页，这里就删除掉
		    				  ret=0;
		    			  }
		    		  }
		    	  }
		      }
		      boolean ok=StrCls.intToBool(ret);
		      
		      // 发送通知
		      onFileDownloaded(savePath,ok);
	    	
	    	}catch(Exception e){// 错误时发送失败通知
               // An exception reports failure, but for data files onFileDownloaded still checks
               // the size and moves on.
               onFileDownloaded(savePath,false);
               e.printStackTrace();
            }
	    }
	    
			int fetch(String url, String savePath, int timeout) {
				try {
					java.net.URL Url = new java.net.URL(url);
					java.net.URLConnection conn = Url.openConnection();
					conn.setConnectTimeout(timeout*1000);
					conn.setReadTimeout(timeout*1000);
					conn.connect();

					// 下载网络文件
					int byteread = 0;

					java.io.InputStream inStream = new BufferedInputStream(conn.getInputStream());
					java.io.FileOutputStream fs = new FileOutputStream(savePath);

					byte[] buffer = new byte[1024];
					while ((byteread = inStream.read(buffer)) != -1) {
						downloaded += byteread;
						fs.write(buffer, 0, byteread);
					}
					fs.flush();
					fs.close();
					inStream.close();
					return downloaded;
				} catch (Exception e) {
				}
				// Any exception during the fetch returns 0, which run treats as a failure.
				return 0;
		}
	    
	}
	
	
	
}
