package com.elnelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The text tables BaseDB keeps: append, select, match, delete and the file they are kept in. */
public class CTextDBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * load returns false for a missing file. create followed by rewrite puts the empty table on
	 * disk so the appends below have a file to go to.
	 */
	CTextDB newTable(String path) {
		CTextDB t = new CTextDB();
		assertFalse(t.load(path));
		t.create("Suggest", "UserName,AppName,Msg", "");
		t.rewrite();
		return t;
	}
	void append(CTextDB t, String user, String msg) {
		t.putField("UserName", user);
		t.putField("Msg", msg);
		t.appendRecord();
	}

	@Test
	public void appendedRecordsAreSelectedFromTheFileInOrder() {
		String path = new File(tmp.getRoot(), "Suggest.ini").getPath();
		CTextDB t = newTable(path);
		append(t, "amy", "hello");
		// A value holding the separator, a backslash and a newline must read back unchanged.
		append(t, "bob", "a|b\\c\nd");

		CTextDB read = new CTextDB();
		assertTrue(read.load(path));
		// Selecting a table that is not in the file returns false.
		assertFalse(read.select("Purchase"));
		assertTrue(read.select("Suggest"));
		// three fields plus the four bookkeeping fields
		assertEquals(7, read.fieldCount);
		assertEquals("RecID", read.fieldNames[3]);
		assertEquals("amy", read.getField("UserName"));
		assertEquals("", read.getField("AppName"));
		// Field names match regardless of case, and RecID counts from 1.
		assertEquals("1", read.getField("recid"));
		read.next();
		assertEquals("a|b\\c\nd", read.getField("Msg"));
		assertEquals(2, read.getValue("RecID"));
		read.next();
		assertTrue(read.isEof());
		// At end of table, getRecord returns "".
		assertEquals("", read.getRecord());
	}

	@Test
	public void matchFieldFindsTheRecordThatSaveRecordChanges() {
		String path = new File(tmp.getRoot(), "Suggest.ini").getPath();
		CTextDB t = newTable(path);
		append(t, "amy", "one");
		append(t, "bob", "two");
		assertTrue(t.matchField("UserName", "bob"));
		assertEquals("two", t.getField("Msg"));
		t.putField("Msg", "changed");
		// saveRecord writes the change back to the file and sets Modified to "1".
		t.saveRecord();
		// A failed match leaves the cursor at end of table.
		assertFalse(t.matchField("UserName", "carl"));
		assertTrue(t.isEof());

		CTextDB read = new CTextDB();
		read.load(path);
		read.select("Suggest");
		assertTrue(read.matchField("Msg", "changed"));
		assertEquals("bob", read.getField("UserName"));
		assertEquals("1", read.getField("Modified"));
		// A record is its fields joined by "|" in field order; the empty AppName gives "||".
		assertTrue(read.getRecord().startsWith("bob||changed|2|"));
	}

	@Test
	public void deletedRowsAreSkippedAndCompactRemovesThem() {
		String path = new File(tmp.getRoot(), "Suggest.ini").getPath();
		CTextDB t = newTable(path);
		append(t, "amy", "one");
		append(t, "bob", "two");
		// Rows are deleted by their RecID text. A deleted row is skipped by the cursor and by
		// matchField.
		t.deleteRow("1");
		t.resetCursor();
		assertEquals("bob", t.getField("UserName"));
		assertFalse(t.matchField("UserName", "amy"));
		// compact rewrites the file without the deleted rows.
		t.compact();

		CTextDB read = new CTextDB();
		read.load(path);
		read.select("Suggest");
		int count = 0;
		for (read.resetCursor(); !read.isEof(); read.next())
			count++;
		assertEquals(1, count);
		// after resetCursor, commit empties the table (BaseDB.clearTable)
		read.resetCursor();
		read.commit();
		read.load(path);
		read.select("Suggest");
		assertTrue(read.isEof());
	}

	@Test
	public void shippedTablesWithoutBookkeepingFieldsLoad() throws Exception {
		File file = new File(tmp.getRoot(), "product.ini");
		// Comment lines and blank lines are skipped. A file written without the bookkeeping fields
		// still gets them, and RecID still counts rows: the second product gets 2.
		Files.write(file.toPath(), ("# comment\n[Product]\nProductId|Title|ServiceRight\nen3pep3a|上册|1\n\n"
				+ "en3pep3b|下册|2\n[Grade]\nFirstIndex\n3\n").getBytes(StandardCharsets.UTF_8));
		CTextDB t = new CTextDB();
		assertTrue(t.load(file.getPath()));
		assertTrue(t.select("Product"));
		// 3 listed fields + 4 bookkeeping fields = 7.
		assertEquals(7, t.fieldCount);
		assertEquals(1, t.getValue("serviceRight"));
		t.next();
		assertEquals("下册", t.getField("Title"));
		assertEquals("2", t.getField("RecID"));
		assertTrue(t.select("Grade"));
		assertEquals(3, t.getValue("FirstIndex"));
	}
}
