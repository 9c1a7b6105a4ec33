package com.elnelor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the common helpers that callers depend on. */
public class CommonRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitIsPaddedToMaxAndTakesLiteralSeparators() {
		// callers index up to max-1 without length checks
		assertArrayEquals(new String[] {"a", "b", "", ""}, StrCls.split("a|b", "|", 4));
		// the last entry keeps the rest
		assertArrayEquals(new String[] {"a", "b|c|d"}, StrCls.split("a|b|c|d", "|", 2));
		// Null input gives max empty strings rather than null.
		assertArrayEquals(new String[] {"", "", ""}, StrCls.split(null, ",", 3));
		// "." and "|" are literal, not patterns
		assertArrayEquals(new String[] {"img", "01", "png"}, StrCls.split("img.01.png", "."));
		assertArrayEquals(new String[] {"x", "", "y"}, StrCls.split("x||y", "|"));
		assertArrayEquals(new String[] {"line1", "line2"}, StrCls.split("line1<br>line2", "<br>"));
		// Empty input gives one empty entry, not an empty array.
		assertEquals(1, StrCls.split("", ",").length);
	}

	@Test
	public void iniValuesRoundTripThroughFileClsAndConfigFile() throws Exception {
		// The "sub" folder does not exist yet; reading a missing file returns the default.
		String path = new File(tmp.getRoot(), "sub/user.ini").getPath();
		assertEquals("none", FileCls.readIni(path, "System", "Key", "none"));
		assertEquals(7, FileCls.readIni(path, "System", "Count", 7));

		// A value containing "=" and "|" must read back whole.
		FileCls.writeIni(path, "System", "Key", "a=b|c");
		FileCls.writeIni(path, "System", "Count", 42);
		FileCls.writeIni(path, "Announce", "SysMsgId", 3);
		// Writing an existing key replaces its value instead of adding a second line.
		FileCls.writeIni(path, "System", "Count", 43);
		assertEquals("a=b|c", FileCls.readIni(path, "System", "Key", ""));
		assertEquals(43, FileCls.readIni(path, "System", "Count", 0));
		assertEquals(3, FileCls.readIni(path, "Announce", "SysMsgId", 0));

		ConfigFile cfg = new ConfigFile();
		cfg.load(path);
		// ConfigFile finds sections and keys regardless of case.
		assertEquals("a=b|c", cfg.getString("system", "key", ""));
		cfg.setString("UserSet", "Name", "x");
		cfg.setInt("System", "Count", 44);
		// save keeps the sections this ConfigFile did not touch, such as Announce.
		cfg.save();
		ConfigFile again = new ConfigFile();
		again.load(path);
		assertEquals("x", again.getString("UserSet", "Name", ""));
		assertEquals(44, again.getInt("System", "Count", 0));
		assertEquals(3, again.getInt("Announce", "SysMsgId", 0));
		assertEquals(-1, again.getInt("Announce", "Missing", -1));
	}

	private KeyData newKeyData(String key) throws Exception {
		File dir = tmp.getRoot();
		// KeyData takes BundId from main_book.ini and uses it as the section name in its key file
		// ("en3pep3" below).
		FileCls.writeText(new File(dir, "main_book.ini").getPath(), "[AppInfo]\r\nBundId=en3pep3\r\n");
		return new KeyData(dir.getPath() + File.separator, key);
	}

	@Test
	public void aSyncIntervalWaitsForAResolvedHost() {
		BaseClient client = new BaseClient(tmp.getRoot().getPath() + File.separator, "", "app", "1", "1") {
			@Override public void run() { }
		};
		client.setSyncInterval(7);
		// The interval is ignored until resolvedHost is non-empty.
		assertEquals(0, client.syncInterval);
		client.resolvedHost = "127.0.0.1";
		client.setSyncInterval(7);
		assertEquals(7, client.syncInterval);
	}

	@Test
	public void keyDataRightsAreStoredEncodedAndRoundTrip() throws Exception {
		KeyData kd = newKeyData("device-1");
		assertEquals(0, kd.getServiceRight());
		kd.saveOrder(1, 5, "T100");
		assertEquals(5, kd.getServiceRight());
		String stored = FileCls.readIni(kd.keyIniPath, "en3pep3", "ServiceRight", "");
		assertFalse(stored.isEmpty());
		// The right is stored encoded, not as the plain number.
		assertNotEquals("5", stored);
		// another device key does not read the same rights
		assertNotEquals(5, new KeyData(tmp.getRoot().getPath() + File.separator, "device-2").getServiceRight());

		kd.setExpireTime("100,2000000000");
		// Part 1 is the second comma-separated value.
		assertEquals(2000000000, kd.getExpireTimePart(1));
		assertEquals("100,2000000000", kd.getExpireTime());

		kd.clearKey();
		assertEquals(0, kd.getServiceRight());
	}

	@Test
	public void serviceRightBitCheck() throws Exception {
		KeyData kd = newKeyData("device-1");
		assertFalse(kd.checkServiceRight(0));
		kd.saveOrder(1, 5, "T100"); // bits 0 and 2
		assertTrue(kd.checkServiceRight(0));
		assertFalse(kd.checkServiceRight(1));
		assertTrue(kd.checkServiceRight(2));
		// Bit 32 reads false. A plain 1 << 32 would wrap to bit 0, which is set in 5.
		assertFalse(kd.checkServiceRight(32));
	}

	@Test
	public void registrationCodeWithoutValidChecksumDecodesToNothing() {
		// 64 hex characters without a valid checksum decode to "", as does the same code 2
		// characters shorter.
		String code = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
		assertEquals("", StrCls.decrypt(code, "bundle", true));
		assertEquals("", StrCls.decrypt(code.substring(2), "bundle", true));
		// Output of encrypt is not accepted when decrypt requires the checksum.
		assertEquals("", StrCls.decrypt(StrCls.encrypt("1,5,SN", "bundle"), "bundle", true));
		assertNull(StrCls.process(new byte[] {1, 2}, 2, "k", "k2", true));
	}

	@Test
	public void contactFormats() {
		assertTrue(StrCls.isValidEmail("a.b@example.com"));
		assertFalse(StrCls.isValidEmail("a.b@example"));
		// QQ or phone numbers are 5 to 11 digits with no leading zero: "1234" (4) and
		// "123456789012" (12) fail.
		assertTrue(StrCls.isValidQqOrPhone("12345"));
		assertTrue(StrCls.isValidQqOrPhone("13812345678"));
		assertFalse(StrCls.isValidQqOrPhone("1234"));
		assertFalse(StrCls.isValidQqOrPhone("012345"));
		assertFalse(StrCls.isValidQqOrPhone("123456789012"));
	}

	@Test
	public void sqlStateQuotesTextButNotNumbersNullOrNow() {
		SQLState st = new SQLState();
		st.addField("Name", "O'Brien");
		st.addField("Golden", 3);
		st.addField("Memo", "NULL");
		st.addField("TransTime", "NOW()");
		// Text is quoted with single quotes doubled. Numbers, NULL and NOW() are left unquoted.
		assertEquals("insert into Purchase (Name,Golden,Memo,TransTime) values('O''Brien',3,NULL,NOW())",
				st.buildInsertSql("Purchase"));
		// The where clause is followed by a trailing space.
		assertEquals("update Purchase set Name='O''Brien',Golden=3,Memo=NULL,TransTime=NOW() where Id=1 ",
				st.buildUpdateSql("Purchase", "Id=1"));
	}
}
