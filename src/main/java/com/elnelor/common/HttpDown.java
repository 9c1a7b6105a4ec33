/*
 * Downloads one URL to a local file on a background thread and reports the outcome through one of
 * two click listeners. download stores the target and starts a DownloadTask. The task streams the
 * body to disk and updates its byte counters, which getProgress reads from the caller's thread to
 * compute a percentage. After the transfer, small txt or ini files whose text looks like a server
 * error page are deleted and counted as a failure before notifyResult picks the listener.
 */
package com.elnelor.common;

import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;

public class HttpDown {
    
	private DownloadTask task;
	public  String    url;
	public  String    savePath;
	
	public View.OnClickListener   successListener=null;  // 成功后，点击监听
	public View.OnClickListener   failListener=null;  // 失败后，点击监听
	
	/**
	 * The result is downloaded*100/totalLength, capped at 100; for example 512 of 2048 bytes gives
	 * 25. It returns 0 before any download and while the server has sent no content length.
	 */
	public int getProgress(){
    	if (task==null) return 0;
    	if (task.totalLength>0){
    		int percent= (int)(100f*((float)task.downloaded/task.totalLength));
    		if (percent>100) percent=100; 
    		return percent;
    		
    	}else{
    		return 0;
    	}
    }
	
	/**
	 * Each call replaces task, so getProgress follows only the latest download.
	 */
	public void download(String url,String savePath){
		this.url=url;
    	this.savePath=savePath;
		task = new DownloadTask(url, savePath);
		new Thread(task).start();
    }
	
	// 通知监听
	void notifyResult(int result){
		// A positive byte count selects successListener; 0 from fetch or -1 from an exception
		// selects failListener. Both get a null View.
		if (result>0){
			// 下载成功
			successListener.onClick(null);
		}else{
			// 下载失败
			failListener.onClick(null);
		}
	}
	
	class DownloadTask implements Runnable {
	    
	    private String url;
	    private String savePath;   
		public int downloaded=0;  // 已下载字节
		public int totalLength=0;  // 总长度
		
	    public DownloadTask(String url,String savePath) {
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
		    	  // The server may answer a missing text file with an HTML page, so only txt or
		    	  // ini files under 4096 bytes are read and scanned for these markers.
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
	    	  
		      // 发送通知
		      notifyResult(ret);
	    	
	    	}catch(Exception e){// 错误时发送失败通知
               notifyResult(-1);
               e.printStackTrace();
            }
	    	
	    }
		
			int fetch(String url, String savePath, int timeout) {
				try {
					// The counter is reset so that progress starts from zero for this transfer.
					downloaded = 0;
					java.net.URL Url = new java.net.URL(url);

					java.net.URLConnection conn = Url.openConnection();

					// timeout is in seconds; 30 gives 30000 ms for the connect and for each read.
					conn.setConnectTimeout(timeout*1000);
					conn.setReadTimeout(timeout*1000);
					conn.connect();
					// This is -1 when the length header is missing, and getProgress then stays at
					// 0.
					totalLength=conn.getContentLength(); 

					// 下载网络文件
					int byteread = 0;

					java.io.InputStream inStream = new BufferedInputStream(conn.getInputStream());
					java.io.FileOutputStream fs = new FileOutputStream(savePath);

					byte[] buffer = new byte[1024];
					// The counter grows per chunk of up to 1024 bytes, so getProgress on another
					// thread sees it rise.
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
				// Any exception thrown during the fetch ends here, so an error returns 0 and
				// counts as a failure.
				return 0;
		}
		
    }
	
}
