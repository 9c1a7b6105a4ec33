package com.elnelor.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ini file held in memory: "[Section]" lines and "key=value" lines below them (UTF-8;
 * section and key names match without regard to case; other lines are kept as they are).
 * load(path) reads the file (a missing file is empty), save() writes it back to that path.
 */
public class ConfigFile {
	private String path = "";
	private final List<String> lines = new ArrayList<String>();

	public ConfigFile() {
	}
	public boolean load(String path) {
		this.path = path;
		lines.clear();
		// A missing file leaves no lines but keeps the path, so save creates it.
		if (!FileCls.exists(path))
			return false;
		FileCls.readLines(path, lines);
		return true;
	}
	public boolean save() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append("\r\n");
		File parent = new File(path).getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			w.write(sb.toString());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public String getString(String section, String key, String def) {
		int i = findKey(section, key);
		if (i < 0)
			return def;
		String line = lines.get(i);
		// The value is everything after the first '=', trimmed, so it may itself hold '='.
		return line.substring(line.indexOf('=') + 1).trim();
	}
	public int getInt(String section, String key, int def) {
		return StrCls.parseInt(getString(section, key, null), def);
	}
	public void setString(String section, String key, String value) {
		// Replaces the whole line, with the key spelled as given here.
		String entry = key + "=" + (value == null ? "" : value);
		int i = findKey(section, key);
		if (i >= 0) {
			lines.set(i, entry);
			return;
		}
		int sec = findSection(section);
		if (sec < 0) {
			lines.add("[" + section + "]");
			lines.add(entry);
			return;
		}
		// insert after the last non-blank line of the section
		int end = sec + 1;
		for (int j = sec + 1; j < lines.size() && !isSection(lines.get(j)); j++) {
			if (lines.get(j).trim().length() > 0)
				end = j + 1;
		}
		lines.add(end, entry);
	}
	public void setInt(String section, String key, int value) {
		setString(section, key, StrCls.toText(value));
	}

	private static boolean isSection(String line) {
		String t = line.trim();
		return t.startsWith("[") && t.endsWith("]");
	}
	private int findSection(String section) {
		for (int i = 0; i < lines.size(); i++) {
			String t = lines.get(i).trim();
			// t is already trimmed, so the brackets are its first and last characters.
			if (isSection(t) && t.substring(1, t.length() - 1).trim().equalsIgnoreCase(section))
				return i;
		}
		return -1;
	}
	private int findKey(String section, String key) {
		int sec = findSection(section);
		if (sec < 0)
			return -1;
		for (int i = sec + 1; i < lines.size() && !isSection(lines.get(i)); i++) {
			String line = lines.get(i);
			int eq = line.indexOf('=');
			// A line starting with '=' never matches. With duplicate keys, the first one wins.
			if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key))
				return i;
		}
		return -1;
	}
}
