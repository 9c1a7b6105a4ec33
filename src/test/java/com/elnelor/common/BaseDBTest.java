package com.elnelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BaseDB.ensureTable keeps a table whose fields match and rebuilds one whose fields changed; every
 * instance initializes, even on a directory an earlier one used.
 */
public class BaseDBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the field names of the table as one comma-joined list.
	 */
	String fields(String path, String table) {
		CTextDB t = new CTextDB();
		assertTrue(t.load(path));
		assertTrue(t.select(table));
		return StrCls.join(t.fieldNames, ",", t.fieldCount);
	}
	int count(String path, String table) {
		CTextDB t = new CTextDB();
		t.load(path);
		t.select(table);
		int n = 0;
		for (; !t.isEof(); t.next())
			n++;
		return n;
	}

	@Test
	public void ensureTableRebuildsATableWhoseFieldsChanged() {
		BaseDB db = new BaseDB();
		String path = new File(tmp.getRoot(), "Suggest.ini").getPath();
		// a missing file is created with the table
		assertFalse(db.ensureTable(path, "Suggest", "UserName,Msg"));
		// The four bookkeeping fields are always appended after the requested ones.
		assertEquals("UserName,Msg,RecID,State,Modified,Extra", fields(path, "Suggest"));

		CTextDB t = new CTextDB();
		t.load(path);
		t.select("Suggest");
		t.putField("Msg", "kept");
		// appendRecord writes to the file, because count reloads the table from disk.
		t.appendRecord();
		// same fields: the table and its record stay (the bookkeeping fields are not compared)
		assertTrue(db.ensureTable(path, "Suggest", "UserName,Msg"));
		assertEquals(1, count(path, "Suggest"));

		// changed fields: the table is recreated and the file rewritten
		assertFalse(db.ensureTable(path, "Suggest", "UserName,AppName,Msg"));
		assertEquals("UserName,AppName,Msg,RecID,State,Modified,Extra", fields(path, "Suggest"));
		// Rebuilding drops the records that were there.
		assertEquals(0, count(path, "Suggest"));
		assertTrue(db.ensureTable(path, "Suggest", "UserName,AppName,Msg"));
	}

	@Test
	public void everyInstanceInitializesEvenOnTheSameDirectory() {
		String dir = tmp.getRoot().getPath() + File.separator;
		// Both instances below read this file; the second must still pick up the price list.
		FileCls.writeIni(dir + "sysconfig.ini", "System", "priceList", "9,9,16");
		BaseDB first = new BaseDB();
		first.initialize(dir, "app", "amy", "", "", "1", "set", 0, null);
		BaseDB second = new BaseDB();
		// The second instance uses the same folder. Its user name is the one recorded in the
		// suggestion.
		second.initialize(dir, "app", "bob", "", "", "1", "set", 0, null);
		assertEquals("9,9,16", second.getSystemString("priceList", ""));
		second.addSuggest("hi");
		CTextDB t = new CTextDB();
		t.load(dir + "Suggest.ini");
		t.select("Suggest");
		assertEquals("bob", t.getField("UserName"));
		assertEquals("hi", t.getField("Msg"));
	}
}
