/*
 * Builds INSERT and UPDATE statements as text from an ordered list of column and value pairs.
 * addField appends a text or numeric field, and both build methods walk the list in the order
 * fields were added. Numeric values and the texts NOW(), GETDATE() and NULL, in any letter case,
 * are written as they are. Other text is wrapped in single quotes with any quote inside doubled.
 * Fields stay in the list across builds until clearFields is called.
 */
package com.elnelor.common;

import java.util.ArrayList;
import java.util.List;

// SQLState类用于生成插入、更新命令

public class SQLState {
	static int TYPE_NUMERIC=0;
	static int TYPE_TEXT=1;
	
	private List<SqlField> fields=new ArrayList<SqlField>();  // 字段列表

	
	public SQLState(){
		
	}
	
	// 清除字段列表
	public void clearFields(){
		this.fields.clear();
	}
	
	// 添加SQL字段
	public void addField(String columnName,String value){
		SqlField fld=new SqlField();
		fld.columnName=columnName;
		fld.value=value;
		fld.valueType=TYPE_TEXT;
		fields.add(fld);
	}
	
	public void addField(String columnName,int value){
		SqlField fld=new SqlField();
		fld.columnName=columnName;
		// The int is stored as decimal text and marked numeric, so it is emitted without quotes.
		fld.value=new StringBuilder(String.valueOf(value)).toString();
		fld.valueType=TYPE_NUMERIC;
		fields.add(fld);
	}
	
	public String buildInsertSql(String tableName){
		List<String> valueList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		int fCount=fields.size();
		String name;
		String value;
		for (int i=0;i<fCount;i++)
		{
			SqlField fld=fields.get(i);
			// For example, fields name="O'Neil", age=5 and created="now()" give: insert into t
			// (name,age,created) values('O''Neil',5,now()).
			if (fld.valueType==TYPE_NUMERIC || fld.value.equalsIgnoreCase("NOW()") || fld.value.equalsIgnoreCase("GETDATE()")){
				value=fld.value;
			}else{
				// A text value equal to NULL in any letter case becomes SQL NULL, so the string
				// "null" cannot be stored through the text overload.
				if (fld.value.equalsIgnoreCase("NULL")){
					value=fld.value;
				}else{
				    value="'"+fld.value.replace("'","''")+"'";
				}
			}
			valueList.add(value);
			nameList.add(fld.columnName);
		}
		
		name=StrCls.join(nameList, ",", nameList.size());
		value=StrCls.join(valueList, ",", valueList.size());
		String sql=String.format("insert into %s (%s) values(%s)",tableName,name,value);
		return sql;
		
	}
	
	// 生成UPDATE命令
	public String buildUpdateSql(String tableName,String whereCommand){
		List<String> valueList = new ArrayList<String>();  // 设置字段值模块列表
		int fCount=fields.size();
		String value;
		String line="";
		for (int i=0;i<fCount;i++)
		{
			SqlField fld=fields.get(i);
			if (fld.valueType==TYPE_NUMERIC || fld.value.equalsIgnoreCase("NOW()") || fld.value.equalsIgnoreCase("GETDATE()")){
				value=String.format("%s=%s",fld.columnName,fld.value);
			}else{
				if (fld.value.equalsIgnoreCase("NULL")){
					value=String.format("%s=%s",fld.columnName,fld.value);
				}else{
				    value=String.format("%s='%s'",fld.columnName,fld.value.replace("'","''"));
				}
			}
			valueList.add(value);
		}	
		line=StrCls.join(valueList, ",", valueList.size());
		// whereCommand is inserted exactly as given, with no quoting.
		String sql=String.format("update %s set %s where %s ",tableName,line,whereCommand);
		return sql;
	}
	
}
