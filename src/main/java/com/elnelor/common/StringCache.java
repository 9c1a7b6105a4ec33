/*
 * A fixed-size string array whose clear nulls every slot, but only if setItem has run since the
 * last clear. The no-argument constructor leaves items null.
 */
package com.elnelor.common;

// 字符缓冲,需要初始化数组大小
class StringCache{
	String[] items;
	boolean dirty=false;
	StringCache(){

		
	}
	
	StringCache(int size){
		items=new String[size];
	}
	
	void clear(){
		if (dirty){
			dirty=false;
			for (int i=0;i<items.length;i++){
				items[i]=null;
			}		
		}
	}
	
	void setItem(int idx,String value){
		items[idx]=value;
		dirty=true;
	}
	
	
}
