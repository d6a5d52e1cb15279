/*
 * Reads lines of text into the RecordSet of one record format named in a properties description,
 * splitting each line either by a separator or by fixed column ranges. The constructor reads the
 * description once: it resolves the format through DataModel, works out the column ranges or the
 * separator, and collects defaults, key fields and summable value fields. load then clears the
 * set, converts each line's pieces to typed values, and either appends a record or, when merging
 * by key, adds the value fields into the record that already holds the same key. getData returns
 * that set.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.types.BoolStr;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 该类提供一种通用方法，用以读入格式化的文本数据，并将其返回为{@link RecordSet}类型。
 *
 */
public class FormattedData {
	/**
	 * 指示数据使用分隔符进行分段。
	 *
	 */
	public static String TYPE_BY_SEPARATOR = "SEP";
	/**
	 * 指示数据按照字段长度进行分段。各段之间可以拥有若干空格。
	 *
	 */
	public static String TYPE_BY_POSITION = "POS";

	private String recordName;
	private RecordSet recordSet;
	private String fileType;
	private String separator;
	private int gap;
	/**
	 * Start (inclusive) and end (exclusive) character offsets for each format field, filled and
	 * used only for positional input.
	 */
	private int[][] fieldRanges;
	private Properties defaults = new Properties();
	private ArrayList<String> keyFields = new ArrayList<String>();
	/**
	 * Numeric fields that are summed into an existing record when merging; each one has type 1,
	 * which load parses to BigDecimal.
	 */
	private ArrayList<String> valueFields = new ArrayList<String>();
	private boolean mergeByKey;

	public FormattedData(InputStream stream) throws Exception {
		Properties properties = new Properties();
		properties.load(stream);
		// record_name and file_type are required: getProperty returns null for a missing key, and
		// toUpperCase would then throw.
		recordName = properties.getProperty("record_name").toUpperCase();
		recordSet = new RecordSet(DataModel.getDefault().getFormatTable()
				.getRecord(recordName));
		fileType = properties.getProperty("file_type").toUpperCase();
		// Any file_type other than SEP takes the positional branch, not only POS.
		if (!fileType.equals(TYPE_BY_SEPARATOR)) {
			String[] lengths = properties.getProperty("lengths", "").split(";");
			try {
				// A missing or unparsable gap leaves the field at its default of 0.
				gap = Integer.parseInt(properties.getProperty("gap"));
			} catch (Exception e) {
			}
			if (gap < 0) {
				gap = 0;
			}
			fieldRanges = new int[recordSet.getFormat().fieldCount()][2];
			int start = 0;
			for (int i = 0; i < fieldRanges.length; i++) {
				fieldRanges[i][0] = start;
				int length = recordSet.getFormat()
						.getFields().get(i).getLength();
				// Example: lengths "3;;5", gap 1 and format lengths 4, 6, 2 give ranges [0,3),
				// [4,10), [11,16); an empty or non-positive entry keeps the format length.
				if (i <= lengths.length - 1) {
					int iL = -1;
					try {
						iL = new Integer(lengths[i]);
					} catch (Exception e) {
					}
					if (iL > 0) {
						length = iL;
					}
				}
				int end = start + length;
				fieldRanges[i][1] = end;
				start = end + gap;
			}
		} else {
			// The separator is passed to String.split, so it is read as a regular expression; an
			// empty or missing value means tab, and the words TAB and SPACE map to a tab and a
			// space.
			separator = properties.getProperty("separator");
			if (separator == null || separator.length() == 0) {
				separator = "\t";
			} else if (separator.equals("TAB")) {
				separator = "\t";
			} else if (separator.equals("SPACE")) {
				separator = " ";
			}
		}
		for (String defaultFormat : new ElementList(
				properties.getProperty("defaults")).elements()) {
			String[] array = defaultFormat.split("=");
			if (array.length > 1
					&& recordSet.getFormat().getField(array[0]) != null) {
				defaults.put(array[0], array[1]);
			}
		}
		for (String keyField : new ElementList(
				properties.getProperty("key_fields")).elements()) {
			// Names of one character are skipped, as are names the format does not define.
			if (keyField.length() > 1
					&& recordSet.getFormat().getField(keyField) != null) {
				keyFields.add(keyField);
			}
		}
		for (String valueField : new ElementList(
				properties.getProperty("value_fields")).elements()) {
			if (valueField.length() > 1
					&& recordSet.getFormat().getField(valueField) != null
					&& recordSet.getFormat().getField(valueField).getType() == 1) {
				valueFields.add(valueField);
			}
		}
		mergeByKey = BoolStr.getBoolean(properties.getProperty("merge_by_key"));
	}

	/**
	 * 读入指定输入流上的文本数据。
	 *
	 * @param stream 输入流
	 *
	 * @exception Exception
	 */
	public void load(InputStream stream) throws Exception {
		// Clearing first means getData holds only the lines of the latest load.
		recordSet.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0) {
				continue;
			}
			String[] array;
			if (!fileType.equals(TYPE_BY_SEPARATOR)) {
				array = new String[recordSet.getFormat().fieldCount()];
				for (int i = 0; i < array.length; i++) {
					// A field that starts past the end of a short line becomes null; one that runs
					// past the end is cut at the line end.
					if (fieldRanges[i][0] < line.length()) {
						array[i] = line.substring(fieldRanges[i][0],
								Math.min(line.length(), fieldRanges[i][1]))
								.trim();
					} else {
						array[i] = null;
					}
				}
			} else {
				array = line.split(separator);
			}
			Object[] objectArray = new Object[recordSet.getFormat()
					.fieldCount()];
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat timestampFormat = new SimpleDateFormat(
					"yyyy-MM-dd.HH:mm:ss");
			for (int i = 0; i < objectArray.length; i++) {
				RecordFieldFormat fieldFormat = recordSet
						.getFormat().getFields().get(i);
				String s = i > array.length - 1 ? null : array[i];
				if (s != null) {
					s = s.trim();
				}
				// Missing or blank pieces take the configured default for that field name, when
				// there is one.
				if (s == null || s.length() == 0 && defaults.size() > 0) {
					s = defaults.getProperty(fieldFormat.getName());
				}
				// Type codes 21, 22 and 23 keep the string, 1 becomes a BigDecimal, and 11, 12 and
				// 13 are parsed with the date, time and timestamp patterns above; any other type
				// stays null. A value that fails to parse throws out of load, and records posted
				// for earlier lines stay in the set.
				if (s == null || s.length() == 0) {
					objectArray[i] = null;
				} else if (fieldFormat.getType() == 21
						|| fieldFormat.getType() == 22
						|| fieldFormat.getType() == 23) {
					objectArray[i] = s;
				} else if (fieldFormat.getType() == 1) {
					objectArray[i] = new BigDecimal(s);
				} else if (fieldFormat.getType() == 11) {
					objectArray[i] = dateFormat.parse(s);
				} else if (fieldFormat.getType() == 12) {
					objectArray[i] = timeFormat.parse(s);
				} else if (fieldFormat.getType() == 13) {
					objectArray[i] = timestampFormat.parse(s);
				} else {
					objectArray[i] = null;
				}
			}
			int index = -1;
			// Merging needs merge_by_key set and at least one key field; the key values are taken
			// from this line's converted values by each field's format index.
			if (mergeByKey && keyFields.size() > 0) {
				String[] keyNames = keyFields.toArray(new String[0]);
				Object[] keyValues = new Object[keyNames.length];
				for (int i = 0; i < keyNames.length; i++) {
					keyValues[i] = objectArray[recordSet.getFormat()
							.getField(keyNames[i]).getIndex()];
				}
				index = recordSet.locate(0, keyNames, keyValues, 0);
			}
			Record record = null;
			// A negative index means no match, so the whole line becomes a new record. Example
			// with key CODE and value field AMT: lines "A 10" then "A 5" leave one record with AMT
			// 15, and its other fields keep the first line's values.
			if (index < 0) {
				record = recordSet.append();
				for (int i = 0; i < recordSet.getFormat().fieldCount(); i++) {
					record.getField(i).setAsObject(objectArray[i]);
				}
			} else {
				record = recordSet.getRecord(index);
				for (int i = 0; i < valueFields.size(); i++) {
					String fieldName = valueFields.get(i);
					BigDecimal sum = record.getField(fieldName).getNumber();
					BigDecimal value = (BigDecimal) objectArray[record
							.getField(fieldName).getFormat().getIndex()];
					if (value != null) {
						// A null stored sum is replaced by the line's value instead of being added
						// to.
						if (sum != null) {
							value = value.add(sum);
						}
						record.getField(fieldName).setNumber(value);
					}
				}
			}
			// Both an appended record and a merged record are posted before the next line is read.
			record.post();
		}
	}

	/**
	 * 返回文本数据。
	 *
	 * @return RecordSet类型的文本数据
	 */
	public RecordSet getData() {
		return recordSet;
	}
}
