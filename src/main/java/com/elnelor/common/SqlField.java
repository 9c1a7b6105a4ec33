package com.elnelor.common;

class SqlField{
	/**
	 * valueType holds SQLState.TYPE_NUMERIC or TYPE_TEXT, set by the addField overloads.
	 */
	String columnName;  // 字段名称
	String value;  // 字段值
	int    valueType;  // 字段值类型
	                   // 0:数值 1:字符串
	SqlField(){
		
	}
}
