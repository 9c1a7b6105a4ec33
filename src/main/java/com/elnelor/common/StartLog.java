/*
 * Counts starts in an ini file and switches to safe mode after three runs that never reached
 * finish. start raises the count, and finish deletes the file, which resets it. In safe mode
 * nothing is written or cleared.
 */
package com.elnelor.common;

public class StartLog {
	
	int crashCount;
	String logPath;
	public boolean safeMode;
	
	public void start(String path)
	{
		this.logPath=path;
		crashCount=FileCls.readIni(path, "StartLog","crashCount",0);
		// Trace: the count goes 0→1, 1→2, 2→3 over three starts; the fourth start reads 3 and
		// enters safe mode.
		if (crashCount>=3){
		    safeMode=true;
		}else{
			safeMode=false;
		    crashCount++;
		    FileCls.writeIni(path, "StartLog","crashCount",crashCount);
		}
	}
	
	public void clear(){
		FileCls.deleteFile(this.logPath);
	}
	
	public void writeLog(String log){
		if (!this.safeMode){
		    FileCls.appendText(this.logPath,log);
		}
	}
	
	
	public void finish(){
		if (!this.safeMode){
			this.clear();
		}
	}
	
	public String readLog(){
	    return FileCls.readFile(this.logPath);
	}
	
}
