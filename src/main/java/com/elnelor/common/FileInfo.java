package com.elnelor.common;

// 文件中的文件类

class FileInfo{
	/**
	 * Fields start null or zero and are assigned directly.
	 */
	String  name;  // 原始名
	String  path;  // 最终路径
	int     offset;  // 偏移量
	int     length;  // 字节长度
	int     index;  // 分包索引
	
	FileInfo(){
		
	}
}
