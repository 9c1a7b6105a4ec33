/*
 * Stores purchase and licensing data for one product in key.ini inside the install directory,
 * under a section named by the product id read from main_book.ini. The typed getters and setters
 * all go through readString and writeString, which wrap FileCls ini access. Service rights,
 * scan-pay records and expiry times pass through StrCls.encrypt and decrypt with the key given to
 * the constructor. Pay type, transaction id, counters and times are stored as plain text.
 * Encrypted values can only be read back with the key they were written with.
 */
package com.elnelor.common;

import com.elnelor.struct.SCAN_PAY_INFO;

// 保存购买商品所涉及的相关信息
public class KeyData {
	public String bundleId;  // 商品id
	public String key;  // 密钥
	public String keyIniPath;  // 信息文件
	
	public KeyData(String installDir,String key)
	{
		// installDir is joined directly, so it needs its trailing separator. A missing BundId
		// yields an empty section name.
		String iniFile=installDir+"main_book.ini";
		this.bundleId=FileCls.readIni(iniFile, "AppInfo", "BundId","");
		this.key=key;
		this.keyIniPath=installDir+"key.ini";
	}
	
    String readString(String section,String key,String def)
    {
    	String result;
    	String defaultValue;
    	defaultValue=def;
    	result=FileCls.readIni(this.keyIniPath, section, key,defaultValue);
    	return result;
    }
    
    /**
     * The int default is turned into text, so a missing entry yields def once the text is parsed
     * back.
     */
    int readString(String section,String key,int def){
    	String result=this.readString(section, key, StrCls.toText(def));
    	return StrCls.parseInt(result);
    }
    
    void writeString(String section,String key,String value)
    {
       FileCls.writeIni(this.keyIniPath, section, key,value);
    }
    
    void writeString(String section,String key,int value){
    	this.writeString(section, key, StrCls.toText(value));
    }
      
   // 读取产品权限
   public int getServiceRight()
   {
	   String code=this.readString(this.bundleId, "ServiceRight","");
	   String value=StrCls.decrypt(code, this.key);
	   return StrCls.parseInt(value);
   }
   
   // 判定购买权限
   public boolean checkServiceRight(int service)
   {
       int bits=this.getServiceRight();
	   // The requested service is tested against the decrypted rights value with StrCls.hasBit.
	   return StrCls.hasBit(bits, service);
   }
   
   
   // 保存购买结果
   public void saveOrder(int payType,int serviceRight,String transId)
   {
	   	String code;
	    // The rights number is written as decimal text and then encrypted, so getServiceRight
	    // reverses both steps.
	    code=StrCls.toText(serviceRight);
	    code=StrCls.encrypt(code, this.key);
	    this.writeString(this.bundleId, "ServiceRight", code);
        this.writeString(this.bundleId, "payType",StrCls.toText(payType));
        this.writeString(this.bundleId, "transId",transId);
   }
   
   public int getPayType(){
	   String value=this.readString(this.bundleId, "payType","0");
	   return StrCls.parseInt(value);
   }
   
   public String getTransId(){
	   return this.readString(this.bundleId, "transId","");
   }
   
   public void clearScanPay(){
	   // Clearing writes an empty value instead of removing the entry; getScanPayInfo treats empty
	   // as no record.
	   this.writeString(this.bundleId, "ScanPay","");
   }
   
   // 清除保存的购买凭据(权限码、交易号、扫码支付信息)
   public void clearKey(){
	   this.writeString(this.bundleId, "ServiceRight","");
	   this.writeString(this.bundleId, "transId","");
	   this.clearScanPay();
   }
   
   public void setCounter(int value){
	   this.writeString(this.bundleId, "Counter",value);
   }
   
   public void setStatus(int value){
	   this.writeString(this.bundleId, "Status",value);
   }
   
   // 保存扫码支付的相关信息
   public void saveScanPayInfo(SCAN_PAY_INFO scanInfo){
	   // Eleven fields are joined with |, and getScanPayInfo reads them back by index 0 to 10 in
	   // the same order, so both methods must change together. A text field that contains | shifts
	   // the fields after it on read.
	   String value=String.format("%s|%s|%d|%s|%d|%s|%s|%s|%d|%d|%s",scanInfo.payUrl,scanInfo.code,scanInfo.amount,scanInfo.token,scanInfo.status,scanInfo.orderNo,scanInfo.createTime,scanInfo.payTime,scanInfo.id,scanInfo.timestamp,scanInfo.name);
	   value=StrCls.encrypt(value, this.key);
	   this.writeString(this.bundleId, "ScanPay", value);
   }
   
   // 取得扫码支付的相关信息
   public SCAN_PAY_INFO getScanPayInfo(){
	   SCAN_PAY_INFO scanInfo=null;	   
	   String value=this.readString(this.bundleId, "ScanPay","");
	   // The empty check comes before decryption, so a cleared entry returns null instead of an
	   // object.
	   if (value.equals("")) return scanInfo;
	   scanInfo=new SCAN_PAY_INFO();
	   value=StrCls.decrypt(value, this.key);
	   String[] items=StrCls.split(value,"|",20);
	   scanInfo.payUrl=items[0];
	   scanInfo.code=items[1];
	   scanInfo.amount=StrCls.parseInt(items[2]);
	   scanInfo.token=items[3];
	   scanInfo.status=StrCls.parseInt(items[4]);
	   scanInfo.orderNo=items[5];
	   scanInfo.createTime=items[6];
	   scanInfo.payTime=items[7];
	   scanInfo.id=StrCls.parseInt(items[8]);
	   scanInfo.timestamp=StrCls.parseInt(items[9]);
	   scanInfo.name=items[10];
	   return scanInfo;
   }
   
   public int getExpireTimePart(int index){
	   int result=0;
	   // ExpireTime holds comma-separated parts once decrypted. An index of 12 or more returns 0
	   // without reading, and a part that fails to parse gives 0.
	   if (index<12){
		   String value=this.readString(this.bundleId, "ExpireTime","");
		   String[] items=StrCls.split(StrCls.decrypt(value, this.key),",",12);
		   result=StrCls.parseInt(items[index],0);
	   }
	   return result;
   }
   
   public String getExpireTime(){
	   String code=this.readString(this.bundleId, "ExpireTime","");
	   return StrCls.decrypt(code,this.key);
   }
   
   public void setExpireTime(String etime){
	   String code=StrCls.encrypt(etime,this.key);
	   this.writeString(this.bundleId, "ExpireTime",code);
   }
   
   
   public int getAdType(){
	   return this.readString(this.bundleId, "ADType", 0); 
   }
   public void setAdType(int value){
	   this.writeString(this.bundleId, "ADType",value);
   }
   public int getFirstRunTime(){
	   return StrCls.parseInt(this.readString(this.bundleId,"FirstRunTime","0"),0); 
   }
   public void setFirstRunTime(int value){
      this.writeString(this.bundleId, "FirstRunTime", Integer.toString(value));
   }
   public int getCurTime(){
	   return StrCls.parseInt(this.readString(this.bundleId,"CurTime","0"),0); 
   }
   public void setCurTime(int value){
	    this.writeString(this.bundleId, "CurTime",Integer.toString(value));
   }
   
   // 保存免费学习章节
   public void setFreeLesson(String lesson){
	   this.writeString(this.bundleId, "FreeLesson", lesson);
   }
   
   // 取得免费学习章节
   public String getFreeLesson(){
	   return this.readString(this.bundleId, "FreeLesson", "");
   }
   
   // 取得商品特征码
   public String getBundleCode(){
	   String value;
	   // The argument order is swapped compared with the other calls: the key is encrypted using
	   // bundleId as the key.
	   value=StrCls.encrypt(this.key,this.bundleId);
	   return value;
   }
   
   
}
