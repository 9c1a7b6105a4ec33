/*
 * Holds a first-in, first-out list of MSG_INFO messages under a name. sendMessage appends at the
 * tail, and getMessage removes from the head, returning null when the list is empty.
 * MsgCenter.getQueue clears the list when its name is requested again.
 */
package com.elnelor.common;

import com.elnelor.struct.MSG_INFO;

import java.util.ArrayList;
import java.util.List;

// Queue 队列（接收和发送消息）
// MsgCenter 消息队列管理器，以生产Queue队列和对队列管理为主

public class MsgQueue {
	String   name;
	List<MSG_INFO> messages=new ArrayList<MSG_INFO>(); 
	
	MsgQueue(String qname)
	{
		this.name=qname;
	}
	
	// 取得队列名
	public String getName(){
		return this.name;
	}
	
	public void clear(){
		this.messages.clear();
	}
	
	// 向队列发送消息
	public void sendMessage(String msg,String flag){
		MSG_INFO msgInfo=new MSG_INFO();
		msgInfo.content=msg; 
		msgInfo.header=flag; 
		this.messages.add(msgInfo);
	}
	
	// 从队列取出消息
    public MSG_INFO getMessage(){
    	MSG_INFO result=null;
    	if (this.messages.size()==0) return result;
    	result=this.messages.get(0);
    	// Removing index 0 shifts the rest forward, so messages come out in arrival order.
    	this.messages.remove(0);
    	return result;
    }
    

    
}
