/*
 * Keeps a list of named MsgQueue objects and hands them out by name. getQueue empties and reuses
 * an existing queue with that name, or creates and registers a new one. Asking for a name again
 * therefore discards that queue's pending messages.
 */
package com.elnelor.common;

import java.util.ArrayList;
import java.util.List;

// Queue 队列（接收和发送消息）
// MsgCenter 消息队列管理器，以生产Queue队列和对队列管理为主
public class MsgCenter {
   
	List<MsgQueue> queues=new ArrayList<MsgQueue>();
	
	public MsgCenter(){
		
	}
	
	public MsgQueue getQueue(String name)
	{
		MsgQueue queue=this.findQueue(name);
		if (queue!=null){
			queue.clear();
		}else{
		   queue=new MsgQueue(name);
		   queues.add(queue);
		}
		return queue;
	}
	
	MsgQueue getQueueAt(int idx){
		return queues.get(idx);
	}

	// 从消息队列集合中查找指定名称队列对象
	MsgQueue  findQueue(String qname){
		MsgQueue queue=null;
		String name;
		for (int i=0;i<this.queues.size();i++)
		{
			queue=queues.get(i);
			name=queue.getName();
			// Names are compared by reference or with equals, so a null name matches another null
			// name.
			if (name==qname || (name!=null && name.equals(qname))) return queue;
		}
		return null;
	}
	
}
