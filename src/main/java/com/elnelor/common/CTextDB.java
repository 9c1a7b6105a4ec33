package com.elnelor.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Text tables kept in a plain file (BaseDB keeps each in dataDir + name + ".ini"). UTF-8, one
 * record a line:
 * <pre>
 * # comment             blank lines and lines starting with '#' are skipped
 * [Table]               starts a table; a file may hold several
 * Field1|Field2|...     the first line after it names the fields
 * v1|v2|...             then one line per record, values in field order
 * </pre>
 * In a value "\" is written "\\", "|" is "\|", a line break "\n" and a carriage return "\r".
 * Field names compare without case. Every table ends in four bookkeeping fields
 * RecID|State|Modified|Extra; load adds them (empty) when a file leaves them out, as the shipped
 * data does. RecID numbers the records, State is "" (live), "D" (deleted: kept until compact so
 * the deletion can be synced) or "F" (finished), Modified is "1" while a change waits for sync,
 * Extra holds a note set by setField. The cursor walks the live and finished records. putField
 * fills a pending record: appendRecord adds it, saveRecord and setModified write it into the
 * record at the cursor. Every change writes the file at once.
 */
public class CTextDB {
	public static final String SPLIT_CHAR = "|";
	public static final String SEP_A = "|";
	/** Separates the parts of a Sync or Upload payload, so a part may hold "|" lists. */
	public static final String SEP_B = "^";
	public static final String JOIN_CHAR = "|";
	static final String[] BOOK_FIELDS = { "RecID", "State", "Modified", "Extra" };
	static final String STATE_DELETED = "D";
	static final String STATE_FINISHED = "F";

	public String name = "";
	public boolean syncable;
	public boolean keepOpen;
	public String[] fieldNames = new String[0];
	public int fieldCount;
	public String lastField = "";

	static class Table {
		String name;
		String[] fields;
		List<String[]> rows = new ArrayList<String[]>();
	}
	List<Table> tables = new ArrayList<Table>();
	Table current;
	int cursor;
	String path = "";
	/**
	 * Pairs of {field name, value}. The cursor moves, select and matchField clear them, so values
	 * put never reach another record.
	 */
	List<String[]> pending = new ArrayList<String[]>();

	/**
	 * Reads every table of the file. Returns false when the file is missing or unreadable; the
	 * path is kept either way, for rewrite.
	 */
	public synchronized boolean load(String path) {
		this.path = path;
		tables.clear();
		current = null;
		name = "";
		fieldNames = new String[0];
		fieldCount = 0;
		pending.clear();
		File file = new File(path);
		if (!file.isFile())
			return false;
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return false;
		}
		Table table = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// readAllLines keeps a byte order mark, which would stop a first line of "[" or "#"
			// from being recognised.
			if (i == 0 && line.startsWith("\uFEFF"))
				line = line.substring(1);
			// Only a '#' in the first column marks a comment; one after spaces starts a data line.
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				table = new Table();
				table.name = line.trim().substring(1, line.trim().length() - 1).trim();
				table.fields = null;
				// A later table of the same name replaces the earlier one, so the last in the file
				// wins.
				removeTable(table.name);
				tables.add(table);
			}
			else if (table != null && table.fields == null) {
				table.fields = withBookFields(parseLine(line));
			}
			else if (table != null) {
				String[] values = parseLine(line);
				// Short rows are padded with "", and values beyond the field count are dropped.
				String[] row = new String[table.fields.length];
				for (int j = 0; j < row.length; j++)
					row[j] = j < values.length ? values[j] : "";
				table.rows.add(row);
			}
		}
		for (int i = 0; i < tables.size(); i++) {
			Table t = tables.get(i);
			// A header with no field line gets only the four bookkeeping fields.
			if (t.fields == null)
				t.fields = withBookFields(new String[0]);
			// The bookkeeping fields are always the last four. With 3 data fields there are 7
			// fields: RecID 3, State 4, Modified 5, Extra 6.
			int id = 0;
			for (int j = 0; j < t.rows.size(); j++)
				id = Math.max(id, StrCls.parseInt(t.rows.get(j)[t.fields.length - 4]));
			// Records shipped without a RecID are numbered after the highest one present.
			for (int j = 0; j < t.rows.size(); j++) {
				String[] row = t.rows.get(j);
				if (row[t.fields.length - 4].length() == 0)
					row[t.fields.length - 4] = Integer.toString(++id);
			}
		}
		return true;
	}
	/** Makes the named table current and puts the cursor on its first record. */
	public synchronized boolean select(String table) {
		Table t = findTable(table);
		if (t == null)
			return false;
		setCurrent(t);
		return true;
	}
	/**
	 * Creates the table (replacing one of that name) with the given comma-separated fields plus
	 * the bookkeeping fields and makes it current. A non-empty values (comma-separated, in field
	 * order) becomes its first record. The file is written by rewrite.
	 */
	public synchronized void create(String table, String fields, String values) {
		Table t = new Table();
		t.name = table;
		t.fields = withBookFields(fields.length() == 0 ? new String[0] : StrCls.split(fields, ","));
		if (values != null && values.length() > 0) {
			String[] v = StrCls.split(values, ",");
			String[] row = emptyRow(t);
			for (int i = 0; i < v.length && i < t.fields.length - 4; i++)
				row[i] = v[i];
			// The first record of a new table is RecID 1.
			row[t.fields.length - 4] = "1";
			t.rows.add(row);
		}
		removeTable(table);
		tables.add(t);
		setCurrent(t);
	}
	/** Writes every table held to the file. */
	public synchronized void rewrite() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tables.size(); i++) {
			Table t = tables.get(i);
			sb.append('[').append(t.name).append("]\n");
			sb.append(joinLine(t.fields)).append('\n');
			for (int j = 0; j < t.rows.size(); j++)
				sb.append(joinLine(t.rows.get(j))).append('\n');
		}
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// The whole file is replaced. An I/O error is only printed, and the caller is not
			// told.
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** Keeps the records before the cursor, drops the rest and writes the file: after resetCursor it empties the table. */
	public synchronized void commit() {
		if (current == null)
			return;
		while (current.rows.size() > cursor)
			current.rows.remove(current.rows.size() - 1);
		rewrite();
	}
	/** Removes the deleted records for good and writes the file. */
	public synchronized void compact() {
		if (current == null)
			return;
		int state = current.fields.length - 3;
		// Walks backwards so a removal never shifts a row that is still to be checked.
		for (int i = current.rows.size() - 1; i >= 0; i--) {
			if (STATE_DELETED.equals(current.rows.get(i)[state]))
				current.rows.remove(i);
		}
		// Row indices changed, so the cursor returns to the first live record.
		cursor = 0;
		skipDeleted();
		rewrite();
	}
	public synchronized void resetCursor() {
		cursor = 0;
		pending.clear();
		skipDeleted();
	}
	public synchronized boolean isEof() {
		return current == null || cursor >= current.rows.size();
	}
	public synchronized void next() {
		if (isEof())
			return;
		cursor++;
		pending.clear();
		skipDeleted();
	}
	/** The value of the field in the record at the cursor; "" at the end or for an unknown field. */
	public synchronized String getField(String field) {
		int i = fieldIndex(field);
		if (i < 0 || isEof())
			return "";
		return current.rows.get(cursor)[i];
	}
	public synchronized int getValue(String field) {
		return StrCls.parseInt(getField(field));
	}
	public synchronized void putField(String field, String value) {
		int i = fieldIndex(field);
		if (i < 0)
			return;
		// Stores the name as spelled in the table. Without a current table the field is unknown
		// and the value is dropped.
		pending.add(new String[] { current.fields[i], value == null ? "" : value });
	}
	public synchronized void putField(String field, int value) {
		putField(field, Integer.toString(value));
	}
	/** Sets the Extra field of the record with that RecID in the named table. */
	public synchronized void setField(String table, String recId, String value) {
		Table t = findTable(table);
		if (t == null)
			return;
		// Unlike setState, this finds deleted records too.
		int row = findRow(t, t.fields.length - 4, recId, true);
		if (row < 0)
			return;
		t.rows.get(row)[t.fields.length - 1] = value;
		t.rows.get(row)[t.fields.length - 2] = "1";
		rewrite();
	}
	/** Puts the cursor on the first live record whose field equals value; at the end when none does. */
	public synchronized boolean matchField(String field, String value) {
		pending.clear();
		int i = fieldIndex(field);
		int row = i < 0 ? -1 : findRow(current, i, value, false);
		// When nothing matches, the cursor goes past the end, so isEof is true and getField gives
		// "".
		cursor = row < 0 ? (current == null ? 0 : current.rows.size()) : row;
		return row >= 0;
	}
	/** Adds the pending record (fields not put stay empty) with a new RecID, marked modified. */
	public synchronized void appendRecord() {
		if (current == null)
			return;
		String[] row = emptyRow(current);
		applyPending(row);
		// The new RecID is one above the highest held, deleted records included (1, 2, 5 gives 6).
		// After compact drops the highest, its number can come back.
		int id = 0;
		for (int j = 0; j < current.rows.size(); j++)
			id = Math.max(id, StrCls.parseInt(current.rows.get(j)[current.fields.length - 4]));
		row[current.fields.length - 4] = Integer.toString(id + 1);
		row[current.fields.length - 2] = "1";
		current.rows.add(row);
		rewrite();
	}
	/** Writes the pending fields into the record at the cursor, marked modified. */
	public synchronized void saveRecord() {
		setModified(true);
	}
	/** Like saveRecord, with the Modified flag set to modified. */
	public synchronized void setModified(boolean modified) {
		if (isEof()) {
			pending.clear();
			return;
		}
		String[] row = current.rows.get(cursor);
		applyPending(row);
		// Pending values are written in either case; only the Modified flag differs.
		row[current.fields.length - 2] = modified ? "1" : "";
		rewrite();
	}
	/** The record at the cursor, all fields joined by SPLIT_CHAR; "" at the end. lastField gets its last field. */
	public synchronized String getRecord() {
		if (isEof()) {
			lastField = "";
			return "";
		}
		String[] row = current.rows.get(cursor);
		// The last field is always Extra.
		lastField = row[row.length - 1];
		return StrCls.join(row, SPLIT_CHAR, row.length);
	}
	/** Marks the record with that RecID deleted (and modified); compact removes it. */
	public synchronized void deleteRow(String recId) {
		setState(recId, STATE_DELETED);
		// Keeps the cursor off a record that has just been deleted.
		if (!isEof() && STATE_DELETED.equals(current.rows.get(cursor)[current.fields.length - 3]))
			skipDeleted();
	}
	public synchronized void markFinished(String recId) {
		setState(recId, STATE_FINISHED);
	}

	void setState(String recId, String state) {
		if (current == null)
			return;
		// Deleted records are not found, so their state stays "D".
		int row = findRow(current, current.fields.length - 4, recId, false);
		if (row < 0)
			return;
		current.rows.get(row)[current.fields.length - 3] = state;
		current.rows.get(row)[current.fields.length - 2] = "1";
		rewrite();
	}
	void applyPending(String[] row) {
		for (int i = 0; i < pending.size(); i++) {
			int j = fieldIndex(pending.get(i)[0]);
			if (j >= 0)
				row[j] = pending.get(i)[1];
		}
		pending.clear();
	}
	void setCurrent(Table t) {
		current = t;
		name = t.name;
		fieldNames = t.fields;
		fieldCount = t.fields.length;
		resetCursor();
	}
	void skipDeleted() {
		if (current == null)
			return;
		int state = current.fields.length - 3;
		// Only "D" is skipped; finished records stay visible.
		while (cursor < current.rows.size() && STATE_DELETED.equals(current.rows.get(cursor)[state]))
			cursor++;
	}
	int fieldIndex(String field) {
		if (current == null || field == null)
			return -1;
		for (int i = 0; i < current.fields.length; i++) {
			if (current.fields[i].equalsIgnoreCase(field))
				return i;
		}
		return -1;
	}
	int findRow(Table t, int field, String value, boolean withDeleted) {
		if (t == null)
			return -1;
		int state = t.fields.length - 3;
		for (int j = 0; j < t.rows.size(); j++) {
			String[] row = t.rows.get(j);
			if (!withDeleted && STATE_DELETED.equals(row[state]))
				continue;
			// Values match exactly and with case, unlike field names.
			if (row[field].equals(value))
				return j;
		}
		return -1;
	}
	Table findTable(String table) {
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).name.equalsIgnoreCase(table))
				return tables.get(i);
		}
		return null;
	}
	void removeTable(String table) {
		Table t = findTable(table);
		if (t != null)
			tables.remove(t);
	}
	static String[] emptyRow(Table t) {
		String[] row = new String[t.fields.length];
		for (int i = 0; i < row.length; i++)
			row[i] = "";
		return row;
	}
	static String[] withBookFields(String[] fields) {
		int n = fields.length;
		// Names that already end in the bookkeeping four are returned as they are; otherwise they
		// are trimmed.
		if (n >= 4 && fields[n - 4].equalsIgnoreCase(BOOK_FIELDS[0]) && fields[n - 3].equalsIgnoreCase(BOOK_FIELDS[1])
				&& fields[n - 2].equalsIgnoreCase(BOOK_FIELDS[2]) && fields[n - 1].equalsIgnoreCase(BOOK_FIELDS[3]))
			return fields;
		String[] result = new String[n + 4];
		for (int i = 0; i < n; i++)
			result[i] = fields[i].trim();
		for (int i = 0; i < 4; i++)
			result[n + i] = BOOK_FIELDS[i];
		return result;
	}
	static String[] parseLine(String line) {
		List<String> values = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Any other escaped character stands for itself ("\|" gives "|"). A backslash at the
			// end of the line is kept as is.
			if (c == '\\' && i + 1 < line.length()) {
				char d = line.charAt(++i);
				sb.append(d == 'n' ? '\n' : d == 'r' ? '\r' : d);
			}
			else if (c == '|') {
				values.add(sb.toString());
				sb.setLength(0);
			}
			else if (c != '\r')
				sb.append(c);
		}
		// The last value is always added: "a|" gives "a" and "", and an empty line gives one "".
		values.add(sb.toString());
		return values.toArray(new String[values.size()]);
	}
	static String joinLine(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append('|');
			String v = values[i] == null ? "" : values[i];
			for (int j = 0; j < v.length(); j++) {
				char c = v.charAt(j);
				// The inverse of parseLine: a value a|b is written a\|b.
				if (c == '\\' || c == '|')
					sb.append('\\').append(c);
				else if (c == '\n')
					sb.append("\\n");
				else if (c == '\r')
					sb.append("\\r");
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
