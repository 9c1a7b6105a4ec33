package com.elnelor.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * String, number, time and bit helpers (all static).
 *
 * encrypt/decrypt: the UTF-8 bytes of the text are combined with a keystream drawn from the key
 * (FNV-1a seed of the key, then an LCG step mixed with the key byte at each position) and chained
 * with the previous output byte; the result is written as upper-case hex. decrypt(encrypt(t,k),k)
 * gives t back; bad hex or an empty text gives "".
 * decrypt(code,key,true) reads a 64-hex-digit registration code: 32 bytes decoded as above, whose
 * last 4 bytes must be the CRC32 of the first 28 (zero-padded text); a code that fails the check
 * gives "".
 */
public class StrCls {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern QQ = Pattern.compile("^[1-9][0-9]{4,10}$");
	private static final Pattern PHONE = Pattern.compile("^1[0-9]{10}$");
	private static final String[] CN_DIGITS = {"零","一","二","三","四","五","六","七","八","九"};

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}
	public static int parseInt(String s, int def) {
		if (s == null)
			return def;
		try {
			// Surrounding spaces are allowed, so " 12 " gives 12. Text that is not a number, or is
			// out of int range, gives def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
	public static String toText(int value) {
		return Integer.toString(value);
	}
	public static boolean intToBool(int value) {
		return value != 0;
	}
	public static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}
	public static boolean parseBool(String s) {
		if (s == null)
			return false;
		// Accepts "true" in any case or any non-zero integer, so "TRUE" and " 2 " are true, and
		// "yes" is false.
		return s.trim().equalsIgnoreCase("true") || parseInt(s, 0) != 0;
	}
	/** Now in seconds since 1970. */
	public static int currentTime() {
		return (int)(System.currentTimeMillis() / 1000);
	}
	/** Now in milliseconds since 1970. */
	public static long getTime() {
		return System.currentTimeMillis();
	}
	public static String formatDate(Date date) {
		// A new formatter on each call, because SimpleDateFormat keeps state and must not be
		// shared between threads. Locale.US keeps the digits ASCII whatever the device locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
	/** Case-sensitive comparison; null counts as "". */
	public static int compare(String a, String b) {
		return (a == null ? "" : a).compareTo(b == null ? "" : b);
	}

	/** Splits at every literal occurrence of sep; empty pieces are kept, null or "" gives {""}. */
	public static String[] split(String s, String sep) {
		List<String> list = new java.util.ArrayList<String>();
		splitInto(s, sep, list);
		return list.toArray(new String[0]);
	}
	/**
	 * Splits at the literal sep into exactly max entries: missing ones are "", and the last entry
	 * keeps the rest of the text, separators included.
	 */
	public static String[] split(String s, String sep, int max) {
		String[] result = new String[max];
		int start = 0;
		for (int i = 0; i < max; i++) {
			// A start past the end means the text is used up, so every later entry is "". For
			// example, split("a,b", ",", 3) gives {"a", "b", ""}.
			if (s == null || start > s.length()) {
				result[i] = "";
				continue;
			}
			// The last entry never looks for sep, so split("a,b,c", ",", 2) gives {"a", "b,c"}.
			// With an empty sep the whole text goes into the first entry.
			int pos = (i == max - 1 || isEmpty(sep)) ? -1 : s.indexOf(sep, start);
			if (pos < 0) {
				result[i] = s.substring(start);
				start = s.length() + 1;
			} else {
				result[i] = s.substring(start, pos);
				start = pos + sep.length();
			}
		}
		return result;
	}
	/** Adds the pieces of s split at the literal sep to list; returns how many were added. */
	public static int splitInto(String s, String sep, List<String> list) {
		if (s == null)
			s = "";
		int count = 0, start = 0, pos;
		// An empty sep is never searched: indexOf("") matches at start every time and the loop
		// would not end.
		while (!isEmpty(sep) && (pos = s.indexOf(sep, start)) >= 0) {
			list.add(s.substring(start, pos));
			start = pos + sep.length();
			count++;
		}
		// The piece after the last separator is always added, so "a," gives "a" and "", and the
		// count is separators + 1.
		list.add(s.substring(start));
		return count + 1;
	}
	/** Joins the first count items (null as "") with sep. */
	public static String join(String[] items, String sep, int count) {
		StringBuilder sb = new StringBuilder();
		// A count beyond the array is clamped, and a count of zero or less gives "".
		for (int i = 0; i < count && i < items.length; i++) {
			if (i > 0)
				sb.append(sep);
			if (items[i] != null)
				sb.append(items[i]);
		}
		return sb.toString();
	}
	public static String join(List<String> items, String sep, int count) {
		return join(items.toArray(new String[0]), sep, count);
	}
	/** A content hash of s (0 for null or ""), sent so the server can tell whether a text changed. */
	public static int countOf(String s) {
		if (isEmpty(s))
			return 0;
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		// The top bit is masked off so the result is never negative. Texts whose CRCs differ only
		// in that bit get the same value.
		return (int)(crc.getValue() & 0x7fffffff);
	}

	public static String encrypt(String text, String key) {
		if (isEmpty(text))
			return "";
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		crypt(data, key, true);
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
	public static String decrypt(String text, String key) {
		byte[] data = fromHex(text);
		if (data == null || data.length == 0)
			return "";
		crypt(data, key, false);
		return new String(data, StandardCharsets.UTF_8);
	}
	/** Decodes a 64-hex-digit code with key; returns "" unless its checksum holds (see header). */
	public static String decrypt(String text, String key, boolean verify) {
		if (!verify)
			return decrypt(text, key);
		// Exactly 64 digits means 32 bytes, so bytes 28 to 31 exist for the checksum.
		byte[] data = (text != null && text.length() == 64) ? fromHex(text) : null;
		if (data == null)
			return "";
		crypt(data, key, false);
		CRC32 crc = new CRC32();
		crc.update(data, 0, 28);
		// Big-endian. The first byte is widened to long before the 24-bit shift so a high bit set
		// there stays positive, matching CRC32.getValue().
		long sum = ((data[28] & 0xffL) << 24) | ((data[29] & 0xff) << 16) | ((data[30] & 0xff) << 8) | (data[31] & 0xff);
		if (sum != crc.getValue())
			return "";
		int len = 28;
		// Trailing zero bytes are padding and are dropped, so a text cannot end in NUL.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}
	/** Hidden resources are not decoded: there is no decoder, so this always fails with null. */
	public static byte[] process(byte[] data, int len, String key, String key2, boolean decrypt) {
		return null;
	}
	private static void crypt(byte[] data, String key, boolean encode) {
		byte[] k = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
		// FNV-1a offset basis and prime. Int overflow wraps mod 2^32 on purpose.
		int state = 0x811c9dc5;
		for (byte b : k)
			state = (state ^ (b & 0xff)) * 0x01000193;
		int prev = 0;
		for (int i = 0; i < data.length; i++) {
			// The key byte cycles by position, so "ab" feeds a, b, a, b and so on.
			state = state * 1103515245 + 12345 + (k.length > 0 ? (k[i % k.length] & 0xff) : 0);
			int ks = (state >>> 16) & 0xff;
			int in = data[i] & 0xff;
			int out = in ^ ks ^ prev;
			data[i] = (byte)out;
			// Both directions chain on the encoded byte (out when encoding, in when decoding).
			// This is why decoding repeats the same keystream and XOR.
			prev = encode ? out : in;
		}
	}
	private static byte[] fromHex(String text) {
		if (text == null || text.length() % 2 != 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i += 2) {
			// Both upper- and lower-case hex are accepted.
			int hi = Character.digit(text.charAt(i), 16), lo = Character.digit(text.charAt(i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			out.write(hi * 16 + lo);
		}
		return out.toByteArray();
	}

	/** True when bit number bit (0-31) is set in bits; book tags index both this and the expire times. */
	public static boolean hasBit(int bits, int bit) {
		// Bits outside 0 to 31 give false. Java would otherwise mask the shift count, making bit
		// 32 read bit 0.
		return bit >= 0 && bit < 32 && ((bits >>> bit) & 1) != 0;
	}
	public static int bitAnd(int a, int b) {
		return a & b;
	}
	/** Sets (on != 0) or clears (on == 0) the bits of mask in value. */
	public static int setBits(int value, int mask, int on) {
		return on != 0 ? (value | mask) : (value & ~mask);
	}
	/** Index of the dot that starts the extension of a file name, or -1. */
	public static int indexOfExtension(String name) {
		int dot = name.lastIndexOf('.');
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// A dot before the last slash belongs to a directory, so "a.b/c" gives -1, while ".rc"
		// gives 0.
		return dot > slash ? dot : -1;
	}
	/** s up to end (exclusive), or whole when end is negative. */
	public static String substring(String s, String whole, int end) {
		if (end < 0)
			return whole;
		// s must not be null once end >= 0. An end beyond the text is clamped.
		return s.substring(0, Math.min(end, s.length()));
	}
	/** 1 -> "一", 10 -> "十", 12 -> "十二", 21 -> "二十一" (0..99). */
	public static String toChineseNumber(int n) {
		if (n < 0 || n > 99)
			return Integer.toString(n);
		if (n < 10)
			return CN_DIGITS[n];
		// For 10 to 19 the leading 一 is dropped: 12 gives "十二" and 20 gives "二十".
		String tens = n / 10 == 1 ? "十" : CN_DIGITS[n / 10] + "十";
		return n % 10 == 0 ? tens : tens + CN_DIGITS[n % 10];
	}
	/** A record flag as stored in text tables: "1" when set, "0" otherwise. */
	public static String toFlag(int value) {
		return value != 0 ? "1" : "0";
	}
	public static boolean isValidEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}
	/** A QQ number (5-11 digits, no leading 0) or a mobile number (11 digits starting with 1). */
	public static boolean isValidQqOrPhone(String s) {
		if (s == null)
			return false;
		String t = s.trim();
		return QQ.matcher(t).matches() || PHONE.matcher(t).matches();
	}
}
