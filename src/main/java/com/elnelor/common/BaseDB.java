package com.elnelor.common;

import com.elnelor.struct.PRODUCT_INFO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * File-backed store of app tables. Each table lives in dataDir as <name>.ini.
 */
public class BaseDB {
	List<CTextDB> tables = new ArrayList<CTextDB>();
	
	String appName;
	String appVersion;
	String appConfig;
	int     pageSize;
	String   tempKey;
	public String   userName;
	public BaseClient client;
	
	CTextDB  productTable = new CTextDB();
	CTextDB  purchaseTable = new CTextDB();
	CTextDB  shopTable = new CTextDB();
	CTextDB  transLogTable = new CTextDB();
	CTextDB  suggestTable = new CTextDB();
	
	/**
	 * Static, so every BaseDB shares one data directory.
	 */
	static public String dataDir = "";
	
	ConfigFile config = new ConfigFile();
	
	void addTable(CTextDB table) {
		if (table != null) {
			tables.add(table);
		}
	}
	protected void initialize(String dir, String appName, String userName, String dnsName, String defHost, String version, String setName, int step, BaseClient cli) {
		// Initialization runs once per instance and directory. A second call on this instance with
		// the same dir leaves every field unchanged, including client.
		if (tables.isEmpty() || !dataDir.equals(dir)) {
			dataDir = dir;
			this.appName = appName;
			this.userName = userName;
			this.appVersion = version;
			this.appConfig = setName;
			this.appVersion = version;
			this.client = cli;
			this.pageSize = step;
			config.load(dataDir+"sysconfig.ini");
			
			// The schema is checked and rebuilt before loading, so load always reads a file with
			// the expected fields. product and shop are loaded without this check.
			ensureTable(dataDir+"Purchase.ini", "Purchase", "TransId,ProductId,Golden,Price,Profit,AppName,UserName,TransTime,Memo,Status");
			addTable(purchaseTable);
			purchaseTable.load(dataDir+"Purchase.ini");
			purchaseTable.select("Purchase");

			ensureTable(dataDir+"TransLog.ini", "TransLog", "UserName,AppName,Operate,addGolden,Golden,TransID,Memo");
			addTable(transLogTable);
			transLogTable.load(dataDir+"TransLog.ini");
			transLogTable.select("TransLog");
	
			addTable(productTable);
			productTable.load(dataDir+"product.ini");
			productTable.select("Product");
			
			addTable(shopTable);
			shopTable.load(dataDir+"shop.ini");
			shopTable.select("Shop");	

			ensureTable(dataDir+"Suggest.ini", "Suggest", "UserName,AppName,Msg");
			addTable(suggestTable);
			suggestTable.load(dataDir+"Suggest.ini");
			suggestTable.select("Suggest");
			// Only the suggest table is marked for sync, and it is kept open for later appends.
			suggestTable.syncable = true;
			suggestTable.keepOpen = true;		
		}
	}
	/**
	 * Returns true only when the file already held the table with exactly these fields.
	 */
	boolean ensureTable(String name, String tableName, String fields) {
		return ensureTable(name, tableName, fields, "");
	}
	boolean ensureTable(String name, String tableName, String fields, String values) {
		boolean  result = false;
		CTextDB  table = new CTextDB();
		if (!table.load(name) || !table.select(tableName)) {
			table.create(tableName, fields, values);
			table.rewrite();
		}
		else {
			// The last four stored fields are left out of the comparison. Any difference in names
			// or order recreates the table and rewrites the file.
			String  storedFields = StrCls.join(table.fieldNames, ",", table.fieldCount - 4);
			if (!storedFields.equals(fields)) {
				table.create(tableName, fields, values);
				table.rewrite();
			}
			else
				result = true;
		}
		return result;
		
	}
	/**
	 * Deletes only tables added to this instance, plus user.ini and sysconfig.ini.
	 */
	public void clearFiles() {
		for (int i = 0; i < tables.size(); i++) {
			FileCls.deleteFile(dataDir + tables.get(i).name + ".ini");
		}
		FileCls.deleteFile(dataDir+"user.ini");
		FileCls.deleteFile(dataDir+"sysconfig.ini");
	}
	CTextDB findTable(String tableName) {
		CTextDB  result = null;
		CTextDB  table;
		for (int i = 0; i < tables.size(); i++) {
			table = tables.get(i);
			if (StrCls.compare(table.name, tableName) == 0) {
				result = table;
				break;
			}
		}
		return result;
	}
	/**
	 * tableNames must have room for every syncable table. The return value is how many were
	 * filled.
	 */
	int getSyncTables(String[] tableNames) {
		int  result = 0;
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).syncable) {
				tableNames[result] = tables.get(i).name;
				result++;
			}
		}
		return result;
	}
	/**
	 * Reads the next record as up to 10 fields. If no row matches arr[2] as RecID, that row is
	 * deleted and "" is returned. Otherwise the first five fields are joined with the table's last
	 * field.
	 */
	public synchronized String popRecord(String tableName) {
		CTextDB table = findTable(tableName);
		if (table == null)
			return "";
		String record = table.getRecord();
		if (record.equals(""))
			return "";
		String[] arr = StrCls.split(record, CTextDB.SPLIT_CHAR, 10);
		String status = arr[0];
		String transID = arr[1];
		String golden = arr[2];
		String productID = arr[3];
		String memo = arr[4];
		if (!table.matchField("RecID", golden)) {
			table.deleteRow(golden);
			return "";
		}
		return status + CTextDB.JOIN_CHAR + transID + CTextDB.JOIN_CHAR + golden + CTextDB.JOIN_CHAR + productID + CTextDB.JOIN_CHAR + memo +
				CTextDB.JOIN_CHAR + table.lastField;
	}
	synchronized void deleteRecord(String tableName, String recID) {
		CTextDB table = findTable(tableName);
		if (table == null)
			return;
		table.deleteRow(recID);
		if (tableName.equalsIgnoreCase("TransLog") && table.matchField("RecID", recID)) {
	    	// Sync is switched off around compaction, so the rewrite itself is not picked up as
	    	// changes to send.
	    	table.syncable = false;
	    	table.compact();
	    	table.syncable = true;
		}
	}
	
	synchronized void finishRecord(String tableName, String recID) {
		CTextDB table = findTable(tableName);
		if (table == null)
			return;
		table.markFinished(recID);
	}
	
	synchronized void setRecordField(String tableName, String recID, String extra) {
		CTextDB table = findTable(tableName);
		if (table == null)
			return;
		table.setField(tableName, recID, extra);
	}
	synchronized void updateRecordField(String tableName, String fieldName, String fieldValue, String matchName, String matchValue, boolean isAdded) {
		CTextDB table = findTable(tableName);
		if (table != null && table.matchField(matchName, matchValue)) {
			table.putField(fieldName, fieldValue);
			table.setModified(isAdded);	
		}
	}
	void clearTable(String tableName) {
	    CTextDB  table = findTable(tableName);
	    if (table != null) {
	    	table.resetCursor();
	    	table.commit();
	    }		
	}
	
	public String getSystemString(String key, String defValue) {
		return config.getString("System", key, defValue);
	}
	public int getSystemInt(String key, int defValue) {
		return config.getInt("System", key, defValue);
	}
	public void setSystemString(String key, String value) {
		config.setString("System", key, value);
		config.save();
	}
	public void setSystemInt(String key, int value) {
		config.setInt("System", key, value);
		config.save();
	}	
	/**
	 * Rights are a bitmask. The check passes if any bit of code is set, e.g. rights 5 and code 4
	 * gives true.
	 */
	public boolean hasRight(int code) {
		int ctrlRight = getSystemInt("CtrlRight", 0);
		ctrlRight = StrCls.bitAnd(ctrlRight, code);
		return ctrlRight != 0;
	}
	void addRight(int code) {
		int ctrlRight = getSystemInt("CtrlRight", 0);
		ctrlRight = StrCls.setBits(ctrlRight, code, 1);
		// The updated mask is written to user.ini, while hasRight reads sysconfig.ini through
		// config.
		FileCls.writeIni(dataDir+"user.ini", "System", "CtrlRight", ctrlRight);	
	}
	void logTrans(String operate, int add, int golden, String transId, String memo) {
    	transLogTable.putField("AppName", appName);
    	transLogTable.putField("UserName", userName);
    	transLogTable.putField("Operate", operate);
    	transLogTable.putField("addGolden", add);
    	transLogTable.putField("Golden", golden);
    	transLogTable.putField("TransID", transId);
    	transLogTable.putField("Memo", memo);
    	transLogTable.appendRecord();			
		
	}
	/**
	 * Wakes the client so queued local changes get sent.
	 */
	void notifyClient() {
		if (this.client != null) {
			this.client.markPending();
	    }		
	}

	public void addSuggest(String msg) {
		suggestTable.select("Suggest");
		suggestTable.putField("AppName", appName);
		suggestTable.putField("UserName", userName);
		suggestTable.putField("Msg", msg);
		suggestTable.appendRecord();
		// the sync loop sends only LocalData records, so the suggestion goes out as a Suggest request
		if (this.client != null) this.client.sendSuggest(msg, null);
		notifyClient();
	}	
	/**
	 * Prices come from the "priceList" system setting, one per product in table order, default
	 * "15,15,25". The split keeps at most three entries.
	 */
	public int loadProducts(List<PRODUCT_INFO> itemList) {
		String s = this.getSystemString("priceList", "15,15,25");
		String[] arr = StrCls.split(s, ",", 3);
		PRODUCT_INFO item;
		int count = 0;
		itemList.clear();
		productTable.select("Product");
		while (!productTable.isEof()) {
			item = new PRODUCT_INFO();
			item.code = productTable.getField("ProductId");
			item.version = productTable.getValue("ServiceRight");
			item.title = productTable.getField("Title");
			item.id = productTable.getField("Image");
			item.name = productTable.getField("URL");
			item.version = productTable.getValue("serviceRight");
			item.url = arr[count];
			itemList.add(item);
			count++;
			productTable.next();
		}
		return itemList.size();
	}	
	/**
	 * First shop row whose productId is a prefix of code wins, e.g. "gold" matches code "gold100".
	 * An empty productId matches any code.
	 */
	public String findShopValue(String code, String name) {
		shopTable.resetCursor();
		while (!shopTable.isEof()) {
			String productId = shopTable.getField("productId");
			if (productId.length() > code.length())
				shopTable.next();
			else {
				String prefix = code.substring(0, productId.length());
				if (productId.equals(prefix)) 
					return shopTable.getField(name);
			shopTable.next();
			}
		}
		return "";
	}	

	/**
	 * Updates status and memo of the row matched by TransId, or by ProductId when transId is
	 * empty. Otherwise it appends a new row with Profit forced to 0.
	 */
	void recordPurchase(String transId, String productId, int golden, String price, String profit, int status, String memo) {
		purchaseTable.select("Purchase");
		boolean ok;
		if (!transId.equals(""))
			ok = purchaseTable.matchField("TransId", transId);
		else
			ok = purchaseTable.matchField("ProductId", productId);
		if (ok) {
			purchaseTable.putField("Status", status);
			purchaseTable.putField("Memo", memo);
			purchaseTable.saveRecord();		
		}
		else {
			purchaseTable.putField("TransId", transId);
			purchaseTable.putField("ProductId", productId);
			purchaseTable.putField("Golden", golden);
			purchaseTable.putField("Price", price);
			purchaseTable.putField("Profit", 0);
			purchaseTable.putField("UserName", this.userName);
			purchaseTable.putField("TransTime", StrCls.formatDate(new Date()));			
			purchaseTable.putField("Status", status);
			purchaseTable.putField("Memo", memo);
			purchaseTable.appendRecord();
		}
		notifyClient();		
	}
	/**
	 * Unlike recordPurchase, it never appends. The client is notified only when a row matched.
	 */
	void updatePurchase(String productId, String transId, int status, String memo) {
		purchaseTable.select("Purchase");
		boolean ok;
		if (!transId.equals(""))
			ok = purchaseTable.matchField("TransId", transId);
		else
			ok = purchaseTable.matchField("ProductId", productId);

		if (ok) {
			purchaseTable.putField("Status", status);
			purchaseTable.putField("Memo", memo);
			purchaseTable.saveRecord();	
			notifyClient();
		}
	}
	
	

}
