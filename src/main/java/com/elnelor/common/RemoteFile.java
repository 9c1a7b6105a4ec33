/*
 * One entry of the HttpUpdate file list, holding its listed size and update flags.
 */
package com.elnelor.common;

class RemoteFile{
	public String  fileName;
	public int     size;
	public int      status;  // 0还未更新,2更新完成,3更新失败
	public String   subDir;
	public boolean needUpdate;
}
