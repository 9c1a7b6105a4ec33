package com.elnelor.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/**
 * File helpers (all static). Texts are UTF-8. Ini files are read and written through ConfigFile;
 * the ini calls are synchronized so threads do not overwrite each other's changes.
 */
public class FileCls {
	public static boolean exists(String path) {
		return path != null && new File(path).isFile();
	}
	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
	public static byte[] readBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}
	/** The whole text of a file, "" if it cannot be read. */
	public static String readFile(String path) {
		byte[] data = readBytes(path);
		if (data == null)
			return "";
		String s = new String(data, StandardCharsets.UTF_8);
		// Drops a UTF-8 byte order mark.
		return s.startsWith("\uFEFF") ? s.substring(1) : s;
	}
	/** Adds the lines of a file (without line ends) to list; returns how many were added. */
	public static int readLines(String path, List<String> list) {
		String s = readFile(path);
		if (s.length() == 0)
			return 0;
		// Accepts CRLF, LF and CR. The -1 keeps empty lines, and one trailing empty piece is
		// dropped: "a\r\nb\r\n" gives 2 lines.
		String[] lines = s.split("\r\n|\n|\r", -1);
		int n = lines.length;
		if (lines[n - 1].length() == 0)
			n--;
		for (int i = 0; i < n; i++)
			list.add(lines[i]);
		return n;
	}
	public static boolean writeBytes(String path, byte[] data) {
		// A null is refused rather than written as an empty file.
		if (data == null)
			throw new IllegalArgumentException("no data for " + path);
		return write(path, data, false);
	}
	public static boolean writeText(String path, String text) {
		return write(path, text.getBytes(StandardCharsets.UTF_8), false);
	}
	public static boolean appendText(String path, String text) {
		// Each call adds one line ending in CRLF.
		return write(path, (text + "\r\n").getBytes(StandardCharsets.UTF_8), true);
	}
	public static boolean writeLines(String path, List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append("\r\n");
		return writeText(path, sb.toString());
	}
	private static boolean write(String path, byte[] data, boolean append) {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file, append)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * These methods lock on the class, so one writeIni read-modify-write never interleaves with
	 * another. A ConfigFile used directly on the same file is not covered.
	 */
	public static synchronized String readIni(String file, String section, String key, String def) {
		ConfigFile ini = new ConfigFile();
		ini.load(file);
		return ini.getString(section, key, def);
	}
	public static synchronized int readIni(String file, String section, String key, int def) {
		ConfigFile ini = new ConfigFile();
		ini.load(file);
		return ini.getInt(section, key, def);
	}
	public static synchronized boolean writeIni(String file, String section, String key, String value) {
		ConfigFile ini = new ConfigFile();
		ini.load(file);
		ini.setString(section, key, value);
		return ini.save();
	}
	public static synchronized boolean writeIni(String file, String section, String key, int value) {
		return writeIni(file, section, key, StrCls.toText(value));
	}

	/** The extension without the dot ("a/b.mp3" -> "mp3"), "" if there is none. */
	public static String getFileExt(String path) {
		int dot = StrCls.indexOfExtension(path);
		return dot < 0 ? "" : path.substring(dot + 1);
	}
	/** The name after the last '/' or '\'. */
	public static String extractFileName(String path) {
		// Without a separator, the index is -1 and the whole path is returned.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}
	/** The directory part including its trailing separator ("sub/a.mp3" -> "sub/"), or "". */
	public static String extractFilePath(String path) {
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(0, slash + 1);
	}
	/** The size in bytes, -1 if the file does not exist. */
	public static int getFileSize(String path) {
		File file = new File(path);
		return file.isFile() ? (int)file.length() : -1;
	}
	/** The IP address of host, "" if it cannot be resolved. */
	public static String lookupHost(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}
	/** Fetches url into path (through a temporary file, so a failed download leaves nothing). */
	public static boolean download(String url, String path, int timeoutMs) {
		File tmp = new File(path + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			// A non-200 reply returns before the temporary file exists.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			if (tmp.getParentFile() != null)
				tmp.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			return tmp.renameTo(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
			// Removes a partial temporary file, so path never holds half a download.
			tmp.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	/**
	 * Sends the local file localPath to host:port as remoteName through CFSCP, as the command
	 * "Upload,remoteName,r2:" followed by the file in Base64; true when the reply starts with
	 * "success".
	 */
	public static boolean upload(String host, int port, String remoteName, String localPath, int timeoutMs) {
		byte[] data = readBytes(localPath);
		if (data == null)
			return false;
		// Standard Base64 has no line breaks, so the command stays one UTF-8 string.
		String cmd = "Upload," + remoteName + ",r2:" + Base64.getEncoder().encodeToString(data);
		CFSCP cli = new CFSCP();
		cli.setKeys(BaseClient.cryptKey1, BaseClient.cryptKey2);
		// request gives "" on any failure, which reads as false here.
		return cli.request(host, port, cmd, timeoutMs).startsWith("success");
	}
}
