/*
 * Builds, fills and delivers JasperReports prints from either RecordSet or DataSet data, driven by
 * string property maps called runs that usually come from .rpl resource files. buildReportAction
 * parses such a file into button or popup-menu listeners. Each listener asks a Builder for
 * parameters and data, and buildReport applies the run's sorting, zero filtering, tuning and
 * column expansion. The resulting Report is handed to run, which previews, exports, prints locally
 * or sends the print to a remote printer. The static hooks defaultParameterParser,
 * defaultPrintTimesGetter and defaultRemotePrinter are shared by every call and are consulted only
 * when non-null.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.device.BillPrinter;
import com.jalratro.workbench.device.BillPrinterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterAbortException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.view.JRViewer;

/**
 * Instances hold one filled print plus the copy settings that run uses; the static members parse
 * run definitions and build such instances.
 */
public class Report {
	/**
	 * Called with the run's name; the implementation fills parameters.value with the report
	 * parameters and data.value with a RecordSet, a DataSet or null, which buildReport(Builder,
	 * run) passes on unchanged.
	 */
	public interface Builder {
		public void build(String key,
				VariantHolder<HashMap<String, Object>> parameters, VariantHolder<Object> data);
	}

	/**
	 * Used for top-level entries marked accumulative: instead of the action running the executor
	 * itself, execute receives the entry name and the executor and decides when to call it, and as
	 * a Builder it supplies the data each time the executor builds.
	 */
	public interface Accumulator extends Builder {
		public void execute(String clientKey, Executor executor);
	}

	/**
	 * Receives the executor of each non-accumulative report and is responsible for calling
	 * execute; without a controller the action calls it directly.
	 */
	public interface Controller {
		public void execute(Executor executor);
	}

	/**
	 * Builds and outputs one report entry, including any per-copy rebuilds, and returns
	 * RESULT_SUCCESS; failures surface as RuntimeException.
	 */
	public interface Executor {
		public int execute();
	}

	/**
	 * Resolves the key inside a $P{key} reference of a .rpl property value; the returned text
	 * replaces the whole reference, and a null answer is appended by StringBuffer as the text
	 * null.
	 */
	public interface ParameterParser {
		public String get(String key);
	}

	/**
	 * Given one key value, or an Object[] when the printTimes property lists several keys, returns
	 * the number stored under PRINT_TIMES in the report parameters.
	 */
	public interface PrintTimesGetter {
		public int get(Object keyValue);
	}

	/**
	 * Loaded by class name from the tuner property and given the report name, the live parameter
	 * map and a clone of the data, so data changes are made on the clone rather than on the
	 * caller's object.
	 */
	public interface Tuner {
		public void tune(String name, HashMap<String, Object> parameters,
				Object data);
	}

	/**
	 * Only HTML, PDF and XML have exporters below; for the other names export and exportToStream
	 * create no exporter and write nothing.
	 */
	public static final String FORMAT_PDF = "PDF";
	public static final String FORMAT_HTML = "HTML";
	public static final String FORMAT_RTF = "RTF";
	public static final String FORMAT_XLS = "XLS";
	public static final String FORMAT_ODT = "ODT";
	public static final String FORMAT_CSV = "CSV";
	public static final String FORMAT_XML = "XML";

	/**
	 * Returned by each Executor after it has built and output its report.
	 */
	public static final int RESULT_SUCCESS = 0;

	/**
	 * Used to split text into lines in splitString, to count caption lines for header height, and
	 * to join label text with captions.
	 */
	public static final String SEPARATOR_LINE = java.lang.System.getProperty("line.separator");
	/**
	 * Embedded verbatim into generated report expressions so the line break is resolved when the
	 * report fills, matching SEPARATOR_LINE.
	 */
	public static final String LINE_SEPARATOR_FORMULA = "java.lang.System.getProperty(\"line.separator\")";
	/**
	 * Matches $P{name} references in .rpl values; the name starts three characters after the match
	 * start and ends before the closing brace, which is how buildReportAction cuts it out.
	 */
	public static final Pattern parameterPattern = Pattern.compile("\\$P\\{[a-zA-Z_][0-9a-zA-Z_$]*\\}");
	/**
	 * Matches $V{name} references resolved against the report parameters by substituteVariables
	 * and by the printTimes handling.
	 */
	public static final Pattern variablePattern = Pattern.compile("\\$V\\{[a-zA-Z_][0-9a-zA-Z_$]*\\}");

	/**
	 * Lists exactly the formats for which export and exportToStream create an exporter.
	 */
	public static String[] getSupportedFormats() {
		return new String[] { FORMAT_HTML, FORMAT_PDF, FORMAT_XML };
	}

	/**
	 * Rearranges a multi-line string into chunks of at most maxContinuousLength bytes,
	 * interleaving the first elementsPerRecord lines chunk by chunk. Generated free-style
	 * expressions call it with the cell max length, the column length and 2 or 1. Negative
	 * arguments or maxLength below rowsPerElement return the source unchanged, and a source whose
	 * used lines are all empty returns an empty string.
	 */
	public static String splitString(String source, int maxLength,
			int rowsPerElement, int elementsPerRecord) {
		if (maxLength < 0 || rowsPerElement < 0 || maxLength < rowsPerElement) {
			return source;
		}
		// Rounds maxLength down to one less than a multiple of rowsPerElement + 1. With maxLength
		// 10 and rowsPerElement 2: ((10 - 2) / 3 + 1) * 3 - 1 = 8; with rowsPerElement 1 it gives
		// ((9) / 2 + 1) * 2 - 1 = 9.
		int maxContinuousLength = ((maxLength - rowsPerElement)
				/ (rowsPerElement + 1) + 1)
				* (rowsPerElement + 1) - 1;
		if (elementsPerRecord < 1) {
			elementsPerRecord = 1;
		}
		byte[][] elements = new byte[elementsPerRecord][];
		int offset = 0;
		int maxSize = 0;
		// Each array receives one line of the source as bytes of the default charset; lines past
		// elementsPerRecord are not included, and arrays past the last line stay empty.
		for (int i = 0; i < elements.length; i++) {
			int end = offset >= 0 ? source.indexOf(Report.SEPARATOR_LINE,
					offset) : -1;
			if (end >= 0) {
				elements[i] = source.substring(offset, end).getBytes();
				offset = end + Report.SEPARATOR_LINE.length();
			} else {
				elements[i] = offset >= 0 ? source.substring(offset).getBytes()
						: new byte[0];
				offset = -1;
			}
			maxSize = java.lang.Math.max(maxSize, elements[i].length);
		}
		if (maxSize == 0) {
			return "";
		} else {
			StringBuffer buffer = new StringBuffer();
			for (offset = 0; offset < maxSize; offset += maxContinuousLength + 1) {
				for (int i = 0; i < elements.length; i++) {
					byte[] element = elements[i];
					if (buffer.length() > 0) {
						buffer.append(Report.SEPARATOR_LINE);
					}
					if (offset < element.length) {
						buffer.append(new String(element, offset, java.lang.Math
								.min(maxContinuousLength, element.length
										- offset)));
					}
				}
			}
			return buffer.toString();
		}
	}

	/**
	 * Returns the same RecordSet adapter the RecordSet constructors fill with, typed as Object so
	 * callers need no JasperReports types.
	 */
	public static Object buildReportDataSet(RecordSet recordSet) {
		return new JRRecordSetDataSource(recordSet);
	}

	/**
	 * Returns the DataSet adapter used by the DataSet constructors, typed as Object for the same
	 * reason.
	 */
	public static Object buildReportDataSet(DataSet dataSet) {
		return new JRDataSetDataSource(dataSet);
	}

	/**
	 * Copies every field of the record into a parameter map keyed by field name or by its alias.
	 * Names absent from aliases keep their own name; a name mapped to null is dropped, because
	 * containsKey still matches and the null alias is then skipped. Null fields are stored as null
	 * values.
	 */
	public static HashMap<String, Object> buildParametersFromRecord(Record record,
			HashMap<String, String> aliases) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		for (int i = 0; i < record.getFormat().fieldCount(); i++) {
			String name = record.getFormat().getFields().get(i).getName();
			String alias = name;
			if (aliases != null && aliases.containsKey(name)) {
				alias = aliases.get(name);
			}
			if (alias != null) {
				RecordField field = record.getField(name);
				Object value;
				if (!field.isNull()) {
					int type = field.getFormat().getType();
					// Three type codes are read through getDate, getTimestamp and getTime and
					// rewrapped from their millisecond value as java.sql Date, Timestamp and Time;
					// every other type goes through getAsObject.
					if (type == 11) {
						value = new Date(field.getDate().getTime());
					} else if (type == 13) {
						value = new Timestamp(field.getTimestamp()
								.getTime());
					} else if (type == 12) {
						value = new Time(field.getTime().getTime());
					} else {
						value = field.getAsObject();
					}
				} else {
					value = null;
				}
				parameters.put(alias, value);
			}
		}
		return parameters;
	}

	/**
	 * Same mapping for a DataSet row: aliases rename columns or, when mapped to null, drop them,
	 * and one Variant is reused for all columns, its value read out with getAsObject before the
	 * next getVariant overwrites it.
	 */
	public static HashMap<String, Object> buildParametersFromRow(ReadRow row,
			HashMap<String, String> aliases) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		Variant v = new Variant();
		for (int i = 0; i < row.getColumnCount(); i++) {
			String name = row.getColumn(i).getColumnName();
			String alias = name;
			if (aliases != null && aliases.containsKey(name)) {
				alias = aliases.get(name);
			}
			if (alias != null) {
				row.getVariant(i, v);
				parameters.put(alias, v.getAsObject());
			}
		}
		return parameters;
	}

	@SuppressWarnings("rawtypes")
	private static String substituteVariables(String source,
			HashMap parameters) {
		if (source == null || source.length() == 0) {
			return source;
		}
		StringBuffer result = new StringBuffer();
		int offset = 0;
		Matcher m = Report.variablePattern.matcher(source);
		while (m.find()) {
			String name = source.substring(m.start() + 3, m.end() - 1);
			Object value = parameters.get(name);
			result.append(source.substring(offset, m.start()));
			if (value != null) {
				result.append(value.toString());
			}
			offset = m.end();
		}
		result.append(source.substring(offset));
		return result.toString();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Report buildReport(HashMap<String, Object> report, Object data,
			HashMap<String, String> run) {
		String name = Report.substituteVariables(run.get("name"), report);
		String tuner = Report.substituteVariables(run.get("tuner"), report);
		String reportFile = Report.substituteVariables(run.get("reportFile"), report);
		String sortFields = Report.substituteVariables(run.get("sortFields"), report);
		String shieldZeroByFields = Report.substituteVariables(run.get("shieldZeroByFields"), report);
		String subreports = Report.substituteVariables(run.get("subreports"), report);
		// copies falls back to 1 when the property is missing or not a number; rebuildPerCopy only
		// counts with more than one copy, and then the caller rebuilds the whole report per copy
		// instead of repeating the same print.
		int copies = 1;
		try {
			copies = new BigDecimal(Report.substituteVariables(run.get("copies"), report))
			.intValue();
		} catch (Exception e) {
		}
		boolean rebuildPerCopy = copies > 1 && BoolStr.getBoolean(Report.substituteVariables(run.get("rebuildPerCopy"), report));
		// printSn is the serial number of a rebuilt copy, passed in by the action's executor
		// through tmp.printSn without substitution; the first copy has no entry, so it becomes 1.
		int printSn = -1;
		if (rebuildPerCopy) {
			try {
				printSn = new BigDecimal(run.get("tmp.printSn")).intValue();
			} catch (Exception e) {
			}
			if (printSn <= 0) {
				printSn = 1;
			}
		}
		HashMap<String, String> expandedColumns = null;
		HashMap<String, HashMap<String, String>> expandedSubreports = null;
		String[] subreportNames;
		// subreports lists subreport names separated by |; each starts with a null arrangement,
		// and a non-null expandedSubreports alone is enough to send the data to the arranging
		// constructors.
		if (subreports != null && subreports.length() > 0) {
			expandedSubreports = new HashMap<String, HashMap<String,String>>();
			subreportNames = subreports.split("\\|");
			for (String subreportName : subreportNames) {
				expandedSubreports.put(subreportName, null);
			}
		} else {
			subreportNames = new String[0];
		}
		// Expansion settings handed to expandColumns; they are read with an empty prefix for the
		// main report and with name. for each subreport, e.g. ITEMS.valueColumns, and only when
		// the matching expanded property is true.
		String[] arrangementNames = new String[] { "dataSourceExpanded",
				"expandedKeyName", "expandedKeyTable",
				"expandedKeyCaptionFormula", "valueColumns", "freeStyle",
				"fsCellLayout", "fsCellMaxLength", "fsCellRowCount",
				"fsCellColumnLength", "fsCellColumnWeight" };
		String prefix;
		for (int i = 0; i < 1 + subreportNames.length; i++) {
			prefix = i == 0 ? "" : subreportNames[i - 1] + ".";
			boolean expanded;
			expanded = BoolStr.getBoolean(run.get(prefix + "expanded"));
			if (expanded) {
				HashMap<String, String> arrangement = new HashMap<String, String>();
				for (String name2 : arrangementNames) {
					arrangement
					.put(name2, run.get(prefix + name2));
				}
				if (i == 0) {
					expandedColumns = arrangement;
				} else {
					expandedSubreports.put(subreportNames[i - 1],
							arrangement);
				}
			}
		}
		// Every run property named adt.X becomes report parameter X with its raw, unsubstituted
		// value, overwriting any parameter of that name.
		for (Iterator it = run.keySet().iterator(); it.hasNext();) {
			String name2 = (String) it.next();
			if (name2.startsWith("adt.")) {
				report.put(name2.substring(4), run.get(name2));
			}
		}
		// printTimes lists keys separated by |. A key that is exactly one $V{name} passes the
		// parameter object itself, a key with other text around a reference passes the substituted
		// string, and plain text passes through; one key is passed alone, several as an Object[].
		if (Report.defaultPrintTimesGetter != null) {
			String printTimes = run.get("printTimes");
			if (printTimes != null && printTimes.length() > 0) {
				String[] keys = printTimes.split("\\|");
				Object[] keyValues = new Object[keys.length];
				for (int k = 0; k < keys.length; k++) {
					keys[k] = keys[k].trim();
					Matcher m = variablePattern.matcher(keys[k]);
					if (m.find()) {
						if (m.start() == 0 && m.end() == keys[k].length()) {
							keyValues[k] = report.get(keys[k].substring(3, keys[k].length() - 1));
						} else {
							keyValues[k] = substituteVariables(keys[k], report);
						}
					} else {
						keyValues[k] = keys[k];
					}
				}
				report.put("PRINT_TIMES", Report.defaultPrintTimesGetter.get(
						keyValues.length > 1 ? keyValues : keyValues[0]));
			}
		}
		// PRINT_COPIES and PRINT_SN are set only for multi-copy runs, so report designs must cope
		// with their absence.
		if (copies > 1) {
			report.put("PRINT_COPIES", copies);
			if (rebuildPerCopy) {
				report.put("PRINT_SN", printSn);
			}
		}
		// The tuner works on a clone of the data. The DataSet clone comes from the storage data
		// set and gets the original's calc-fields listener so calculated columns still fill. Any
		// failure, including an unknown class name, is printed and the report is built with the
		// data as it stands at that point.
		if (tuner != null && tuner.length() > 0) {
			try {
				Tuner tunerInstance = (Tuner) Class.forName(tuner).newInstance();
				if (data instanceof DataSet) {
					StorageDataSet sds = ((DataSet) data).getStorageDataSet();
					data = DataSetHelper.cloneDataSet(sds);
					if (sds.getCalcFieldsListener() != null) {
						((StorageDataSet) data)
						.addCalcFieldsListener(sds.getCalcFieldsListener());
					}
				} else if (data instanceof RecordSet) {
					data = ((RecordSet) data).clone();
				}
				tunerInstance.tune(name, report, data);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		Report result = null;
		// Null data goes to the plain RecordSet constructor with a null record set, so no
		// expansion settings are applied.
		if (data == null) {
			result = new Report(reportFile, report, (RecordSet) null);
		} else if (data instanceof RecordSet) {
			RecordSet recordSet = (RecordSet) data;
			RecordSet resultSet = null;
			// Sorting builds an Index on the | separated field names and copies the records in
			// index order into a new RecordSet of the same format with tracing off, leaving the
			// caller's set untouched.
			if (sortFields != null && sortFields.length() > 0) {
				Index index = new Index(sortFields.split("\\|"));
				index.build(recordSet);
				resultSet = new RecordSet(recordSet.getFormat());
				resultSet.setTrace(false);
				for (Record r : index.list()) {
					resultSet.append().copyFrom(r, null);
					resultSet.post();
				}
				recordSet = resultSet;
			}
			// Zero shielding drops each record whose listed fields are all zero, working on the
			// sorted copy or, without a sort, on a clone. The loop runs from the last index down
			// so deleting record i does not shift records still to be checked. With fields
			// QTY|AMT, a record with QTY 0 and AMT 0 is removed, one with QTY 0 and AMT 5 stays.
			if (shieldZeroByFields != null && shieldZeroByFields.length() > 0) {
				if (resultSet == null) {
					recordSet = (RecordSet) recordSet.clone();
					recordSet.setTrace(false);
				}
				String[] fields = shieldZeroByFields.split("\\|");
				for (int i = recordSet.recordCount() - 1; i >= 0; i--) {
					boolean skip = true;
					for (String field : fields) {
						BigDecimal v = recordSet.getRecord(i).getField(field).getNumber();
						if (v.compareTo(BigDecimal.ZERO) != 0) {
							skip = false;
							break;
						}
					}
					if (skip) {
						recordSet.delete(i);
					}
				}
			}
			if (expandedColumns == null && expandedSubreports == null) {
				result = new Report(reportFile, report, recordSet);
			} else {
				result = new Report(reportFile, expandedColumns,
						expandedSubreports, report, recordSet);
			}
		} else if (data instanceof DataSet) {
			DataSet dataSet = (DataSet) data;
			// The DataSet is filled in place: events are switched off so its listeners are not
			// notified of the temporary sort, filter and row moves, and the finally block switches
			// them back on only if they were on before.
			boolean saveDataSetEventsEnabled = dataSet
			.isEnableDataSetEvents();
			try {
				dataSet.enableDataSetEvents(false);
				int savedRow = dataSet.getRow();
				boolean sorted = false;
				SortDescriptor sorting = null;
				// The caller's sort descriptor is kept in sorting for restoring after the fill;
				// the new sort uses the | separated field names.
				if (sortFields != null && sortFields.length() > 0) {
					String[] fields = sortFields.split("\\|");
					sorting = dataSet.getSort();
					sorted = true;
					dataSet.setSort(new SortDescriptor(fields, false, false));
				}
				boolean filtered = false;
				// The current row filter is captured in bf so the wrapper below can chain to it
				// and so it can be reattached after the fill.
				final RowFilterListener bf = dataSet.getRowFilterListener();
				if (shieldZeroByFields != null && shieldZeroByFields.length() > 0) {
					final String[] fields = shieldZeroByFields.split("\\|");
					filtered = true;
					dataSet.removeRowFilterListener(bf);
					try {
						dataSet.addRowFilterListener(new RowFilterListener() {
							@Override
							public void filterRow(ReadRow row,
									RowFilterResponse response) {
								// Rows start as accepted so that, without a previous filter, only
								// the zero test decides, while a previous filter can still reject.
								// A row it accepts is then ignored unless at least one listed
								// field is non-null and non-zero; a row with QTY null and AMT 0 is
								// hidden.
								response.add();
								if (bf != null) {
									bf.filterRow(row, response);
								}
								if (response.canAdd()) {
									response.ignore();
									Variant v = new Variant();
									for (String field : fields) {
										row.getVariant(field, v);
										if (!v.isNull() && v.getAsBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
											response.add();
										}
									}
								}
							}
						});
					} catch (TooManyListenersException e) {
					}
					// refilter applies the new listener before the data source reads the rows.
					dataSet.refilter();
				}
				if (expandedColumns == null && expandedSubreports == null) {
					result = new Report(reportFile, report, dataSet);
				} else {
					result = new Report(reportFile, expandedColumns,
							expandedSubreports, report, dataSet);
				}
				// After the fill, the wrapper is removed, the original filter is reattached if
				// there was one, and the view is refiltered; then the saved sort and the saved row
				// position are restored.
				if (filtered) {
					dataSet.removeRowFilterListener(dataSet.getRowFilterListener());
					if (bf != null) {
						try {
							dataSet.addRowFilterListener(bf);
						} catch (TooManyListenersException e) {
						}
					}
					dataSet.refilter();
				}
				// The saved sort is put back when this method changed it, and also after filtering
				// when there was no earlier filter.
				if (sorted || (filtered && bf == null)) {
					dataSet.setSort(sorting);
				}
				if (savedRow >= 0) {
					dataSet.goToRow(savedRow);
				}
			} finally {
				if (saveDataSetEventsEnabled) {
					dataSet.enableDataSetEvents(true);
				}
			}
		}
		// The copy settings travel with the Report so run can repeat, or stop after one print,
		// accordingly.
		result.copies = copies;
		result.rebuildPerCopy = rebuildPerCopy;
		return result;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Report buildReport(Builder builder, HashMap<String, String> run) {
		String name = run.get("name");
		VariantHolder<HashMap<String, Object>> parameters = new VariantHolder<HashMap<String, Object>>();
		VariantHolder<Object> data = new VariantHolder<Object>();
		builder.build(name, parameters, data);
		return Report.buildReport(parameters.value, data.value, run);
	}

	@SuppressWarnings({"rawtypes", "unchecked", "serial"})
	public static ActionListener buildReportAction(final JButton button,
			String clientKey, final String[] spec, final Builder builder, final Controller controller, final Accumulator accumulator) {
		final ArrayList<String> captions = new ArrayList<String>();
		final ArrayList<ActionListener> actions = new ArrayList<ActionListener>();
		try {
			Class thisClass = Report.class;
			String clientLocale = Locale.getDefault().toString();
			// The locale-specific file, e.g. ORDERS_en_US.rpl for client key ORDERS, is tried
			// before ORDERS.rpl.
			String fileName = clientKey + ".rpl";
			String fileNameNL = clientKey + "_" + clientLocale + ".rpl";
			InputStream is = thisClass.getClassLoader().getResourceAsStream(
					fileNameNL);
			if (is == null) {
				is = thisClass.getClassLoader().getResourceAsStream(fileName);
			}
			if (is == null) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			int level = 0;
			String prevGroup = null;
			String prevGroupCaption = null;
			ArrayList<HashMap<String, String>> prevChildren = null;
			String line;
			// Each line is one entry of name=value pairs separated by semicolons; blank lines and
			// lines starting with ;, # or // are skipped. A line holding only < opens a group, and
			// one holding only > closes it and is then processed as the group's own entry.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == ';'
					|| line.charAt(0) == '#'
					|| (line.length() >= 2 && line.charAt(0) == '/' && line.charAt(1) == '/')) {
					continue;
				}
				// Opening a group resets the group name and caption and starts a fresh child list,
				// so a nested < starts over with an empty list.
				if (line.equals("<")) {
					++level;
					prevGroup = null;
					prevGroupCaption = null;
					prevChildren = new ArrayList<HashMap<String, String>>();
					continue;
				}
				if (line.equals(">")) {
					--level;
				}
				String value;
				HashMap<String, String> run = new HashMap<String, String>();
				StringBuffer buffer = new StringBuffer();
				// Pairs without = or with an empty name are ignored, and a later pair with the
				// same name replaces the earlier one; because values are split on every ;, a value
				// cannot contain a semicolon.
				for (String property : line.split(";")) {
					property = property.trim();
					if (property.length() == 0) {
						continue;
					}
					int offset = property.indexOf('=');
					if (offset <= 0) {
						continue;
					}
					String name = property.substring(0, offset).trim();
					value = property.substring(offset + 1).trim();
					// With a ParameterParser installed, each $P{key} in a value is replaced by the
					// parser's answer, e.g. reportFile=$P{dir}/a.jrxml with dir resolved to rpt
					// gives rpt/a.jrxml; without one the references stay as text.
					if (Report.defaultParameterParser != null) {
						buffer.setLength(0);
						offset = 0;
						Matcher m = Report.parameterPattern.matcher(value);
						while (m.find()) {
							String key = value.substring(m.start() + 3, m.end() - 1);
							String v = Report.defaultParameterParser.get(key);
							buffer.append(value.substring(offset, m.start()));
							buffer.append(v);
							offset = m.end();
						}
						buffer.append(value.substring(offset));
						value = buffer.toString();
					}
					run.put(name, value);
				}
				String id = run.get("name");
				String title = run.get("caption");
				String REPORT_FILE_KEY = "reportFile";
				String ACTION_KEY = "action";
				String reportFile = run.get(REPORT_FILE_KEY);
				String action = run.get(ACTION_KEY);
				// Only a top-level entry outside any group can be accumulative; valid needs name,
				// reportFile and action, and only valid lines inside a group become children.
				final boolean accumulative = level == 0
				&& prevChildren == null
				&& BoolStr.getBoolean(run.get("accumulative"));
				boolean valid = id != null && id.length() > 0
				&& reportFile != null && reportFile.length() > 0
				&& action != null && action.length() > 0;
				// Inside a group, a line carrying a group property names the group and supplies
				// its caption instead of being a report.
				if (level > 0) {
					if (run.containsKey("group")) {
						prevGroup = run.get("group");
						prevGroupCaption = run.get("caption");
					} else if (valid) {
						prevChildren.add(run);
					}
				}
				// An entry gets a menu item only at level 0: a plain top-level line, or the
				// closing > of a group that collected at least one child. Lines inside a group and
				// empty groups produce nothing.
				boolean landing = level == 0
				&& (prevChildren == null || (prevChildren != null && prevChildren
						.size() > 0));
				// The name compared against spec, ignoring case, is prevGroup, the last group name
				// seen, when one is set, and the entry's own name otherwise.
				if (landing && spec != null) {
					value = prevGroup != null ? prevGroup : id;
					landing = false;
					for (String s : spec) {
						if (s.equalsIgnoreCase(value)) {
							landing = true;
							break;
						}
					}
				}
				if (!landing) {
					continue;
				}
				// The caption is the entry caption or, if empty, its name; for a group it is the
				// group caption or the group name; either is passed through utf8ToUnicode before
				// use.
				if (prevChildren == null) {
					value = title != null && title.length() != 0 ? title : id;
					value = StringUtilities.utf8ToUnicode(value);
					captions.add(value);
				} else {
					value = prevGroupCaption != null && prevGroupCaption.length() != 0 ? prevGroupCaption
							: prevGroup;
					value = StringUtilities.utf8ToUnicode(value);
					captions.add(value);
				}
				// The children go to this entry's listener and prevChildren is cleared, which
				// marks the group as finished so later top-level lines count as plain entries.
				final ArrayList<HashMap<String, String>> children = prevChildren;
				prevChildren = null;
				final String clientKey2 = id;
				final HashMap<String, String> run0 = run;
				actions.add(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// An accumulative entry with no accumulator does nothing, and so does a
						// non-accumulative entry with no builder.
						if (!accumulative || accumulator == null) {
							if (accumulative || builder == null) {
								return;
							}
							// A group runs each child run in order, a plain entry its own run
							// once; each gets its own executor, handed to the controller when
							// there is one.
							for (int i = 0; i < (children != null ? children.size() : 1); i++) {
								final HashMap<String, String> run = children != null ? children.get(i) : run0;
								Executor executor = new Executor() {
									@Override
									public int execute() {
										// Builds and runs the report, then again for each further
										// copy while rebuildPerCopy is set: pass 1 removes
										// tmp.printSn and pass i sets it to i, so copies 3 with
										// rebuildPerCopy builds three times with serial numbers 1,
										// 2 and 3. Without rebuildPerCopy one pass suffices and
										// run repeats the copies itself. The run map is changed in
										// place and shared by later clicks.
										int i = 0;
										Report report;
										do {
											if (++i <= 1) {
												run.remove("tmp.printSn");
											} else {
												run.put("tmp.printSn", Integer.toString(i));
											}
											report = Report.buildReport(builder, run);
											if (report == null) {
												throw new RuntimeException(Report.resourceBundle.getString("MSG_NO_REPORT_BUILT"));
											}
											report.run(run);
										} while (i < report.copies && report.rebuildPerCopy);
										return RESULT_SUCCESS;
									}
								};
								if (controller != null) {
									controller.execute(executor);
								} else {
									executor.execute();
								}
							}
						} else {
							// Same copy loop for an accumulative entry, but the accumulator
							// supplies the data and decides when to call the executor, receiving
							// the entry's name.
							Executor executor = new Executor() {
								@Override
								public int execute() {
									int i = 0;
									Report report;
									do {
										if (++i <= 1) {
											run0.remove("tmp.printSn");
										} else {
											run0.put("tmp.printSn", Integer.toString(i));
										}
										report = Report.buildReport(accumulator, run0);
										if (report == null) {
											throw new RuntimeException(Report.resourceBundle.getString("MSG_NO_REPORT_BUILT"));
										}
										report.run(run0);
									} while (i < report.copies && report.rebuildPerCopy);
									return RESULT_SUCCESS;
								}
							};
							accumulator.execute(clientKey2, executor);
						}
					}
				});
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// No entries give no listener; several become a popup menu shown just below the button;
		// exactly one is run directly.
		if (actions.size() == 0) {
			return null;
		} else if (actions.size() != 1) {
			final JPopupMenu menu = new JPopupMenu();
			for (int i = 0; i < actions.size(); i++) {
				JMenuItem item = new JMenuItem();
				item.setText(captions.get(i));
				item.addActionListener(actions.get(i));
				menu.add(item);
			}
			ActionListener result = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The menu is anchored to button, so this listener needs a non-null button.
					menu.show(button, 0, button.getHeight());
				}
			};
			// When the button already carries an Action, the listener is not attached; instead
			// Ctrl+P in the nearest window, applet or internal frame is bound to that Action,
			// which happens only when that container is a JComponent such as a JInternalFrame.
			// Otherwise the listener is added to the button.
			if (button != null) {
				if (button.getAction() != null) {
					Container container = null;
					for (Container c = (Container) button; c != null; c = c
					.getParent()) {
						if (c instanceof Window || c instanceof Applet
								|| c instanceof JInternalFrame) {
							container = c;
							break;
						}
					}
					if (container != null && container instanceof JComponent) {
						((JComponent) container).getInputMap(
								JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
										KeyStroke
										.getKeyStroke(KeyEvent.VK_P,
												InputEvent.CTRL_MASK),
												"PRINT");
						((JComponent) container).getActionMap().put("PRINT",
								button.getAction());
					}
				} else {
					button.addActionListener(result);
				}
			}
			return result;
		} else {
			ActionListener result = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The event is not passed on; the entry's listener does not use it.
					actions.get(0).actionPerformed(null);
				}
			};
			// Same attachment rules as in the menu case.
			if (button != null) {
				if (button.getAction() != null) {
					Container container = null;
					for (Container c = (Container) button; c != null; c = c
					.getParent()) {
						if (c instanceof Window || c instanceof Applet
								|| c instanceof JInternalFrame) {
							container = c;
							break;
						}
					}
					if (container != null && container instanceof JComponent) {
						((JComponent) container).getInputMap(
								JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
										KeyStroke
										.getKeyStroke(KeyEvent.VK_P,
												InputEvent.CTRL_MASK),
												"PRINT");
						((JComponent) container).getActionMap().put("PRINT",
								button.getAction());
					}
				} else {
					button.addActionListener(result);
				}
			}
			return result;
		}
	}

	/**
	 * Without an accumulator, accumulative entries do nothing when chosen.
	 */
	public static ActionListener buildReportAction(final JButton button,
			String clientKey, final String[] spec, final Builder builder, final Controller controller) {
		return Report.buildReportAction(button, clientKey, spec, builder,
				controller, null);
	}

	/**
	 * Keeps every entry of the list, since spec is null.
	 */
	public static ActionListener buildReportAction(final JButton button, String clientKey,
			final Builder builder, final Controller controller) {
		return Report.buildReportAction(button, clientKey, null, builder,
				controller, null);
	}

	/**
	 * Also runs each executor directly, with no controller.
	 */
	public static ActionListener buildReportAction(final JButton button, String clientKey,
			final Builder builder) {
		return Report.buildReportAction(button, clientKey, null, builder,
				null, null);
	}

	/**
	 * Filled from Res in this package by the static block; supplies the viewer title, the subtotal
	 * label and the error messages.
	 */
	private static final ResourceBundle resourceBundle;
	/**
	 * Used by remotePrint when the instance has no printer of its own.
	 */
	public static RemoteReportPrintable defaultRemotePrinter = null;
	/**
	 * Shared by every buildReportAction call; while null, $P{...} references in .rpl values stay
	 * unresolved.
	 */
	public static ParameterParser defaultParameterParser = null;
	/**
	 * While null, the printTimes property is ignored and PRINT_TIMES is not set.
	 */
	public static PrintTimesGetter defaultPrintTimesGetter = null;

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static JasperDesign loadDesign(String file,
			HashMap<String, String> arrangement,
			HashMap<String, HashMap<String, String>> subreports,
			HashMap<String, JasperReport> subreportObjects) {
		try {
			JasperDesign design = JRXmlLoader.load(Report.class.getClassLoader()
					.getResourceAsStream(file));
			if (subreports != null && subreports.size() > 0) {
				ArrayList<JRDesignBand> bands = new ArrayList<JRDesignBand>();
				// Subreports are searched in the title, page header, page footer, last page
				// footer, summary and detail bands only.
				for (JRBand band : new JRBand[] { design.getTitle(),
						design.getPageHeader(), design.getPageFooter(),
						design.getLastPageFooter(), design.getSummary() }) {
					if (band != null) {
						bands.add((JRDesignBand) band);
					}
				}
				if (design.getDetailSection() != null
						&& design.getDetailSection().getBands() != null) {
					for (JRBand band : design.getDetailSection().getBands()) {
						bands.add((JRDesignBand) band);
					}
				}
				for (int i = 0; i < bands.size(); i++) {
					for (JRElement element : bands.get(i).getElements()) {
						if (element instanceof JRDesignSubreport) {
							JRDesignSubreport subreport = (JRDesignSubreport) element;
							// A subreport without a key is named by the text inside the braces of
							// its data source expression, e.g. $P{ITEMS} gives ITEMS; without a
							// brace pair the whole expression text is used.
							String subreportKey = subreport.getKey();
							if (subreportKey == null
									|| subreportKey.length() == 0) {
								String dsExp = subreport
								.getDataSourceExpression().getText();
								int offset1 = dsExp.indexOf('{');
								int offset2 = dsExp.indexOf('}');
								subreportKey = offset1 < offset2 ? dsExp
										.substring(offset1 + 1, offset2) : dsExp;
							}
							HashMap<String, String> saved = subreports.get(subreportKey);
							// Only String-valued report expressions are treated as a file to load;
							// other subreports keep their expression. The compiled subreport
							// arrives at fill time as a parameter declared here with value class
							// Object, and the element's expression becomes a reference to it.
							if (subreport.getExpression().getValueClassName()
									.equals(String.class.getName())
									&& subreportObjects != null) {
								String subreportParameterName = subreportKey
								+ ".JASPER";
								String subreportFile = subreport
								.getExpression().getText();
								JasperDesign subreportDesign = JRXmlLoader
								.load(Report.class.getClassLoader()
										.getResourceAsStream(subreportFile));
								if (saved != null) {
									subreportDesign = expandColumns(
											subreportDesign, saved);
								}
								subreportObjects.put(subreportParameterName,
										JasperCompileManager
										.compileReport(subreportDesign));
								JRDesignParameter subreportParameter = new JRDesignParameter();
								subreportParameter
								.setName(subreportParameterName);
								subreportParameter
								.setValueClass(Object.class);
								design.addParameter(subreportParameter);
								JRDesignExpression expression = new JRDesignExpression();
								expression
								.setValueClass(JasperReport.class);
								expression
								.addParameterChunk(subreportParameterName);
								subreport.setExpression(expression);
							}

						}
					}
				}
			}
			if (arrangement != null) {
				design = expandColumns(design, arrangement);
			}
			return design;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// Spreads the keyed value columns of a design over the keys of a code table,
	// either as one column per key (plus an optional subtotal) or as free-style cells.
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static JasperDesign expandColumns(JasperDesign design,
			HashMap<String, String> arrangement) {
		try {
			// Reads the arrangement built in buildReport; dataSourceExpanded means the data
			// already carries one field per key plus a total.
			boolean dataSourceExpanded = BoolStr.getBoolean(arrangement.get("dataSourceExpanded"));
			String expandedKeyName = arrangement.get("expandedKeyName");
			String expandedKeyTable = arrangement.get("expandedKeyTable");
			String expandedKeyCaptionFormula = arrangement.get("expandedKeyCaptionFormula");
			// expandedKeyCaptionFormula may name a method and, after @, the | separated fields
			// passed before the key: fmt@A|B gives fmt($F{A}, $F{B}, "key") as the caption
			// expression in free-style cells.
			if (expandedKeyCaptionFormula == null) {
				expandedKeyCaptionFormula = "";
			}
			String[] expandedKeyAssociations = null;
			if (expandedKeyCaptionFormula.length() > 0) {
				int offset = expandedKeyCaptionFormula.indexOf('@');
				if (offset >= 0) {
					expandedKeyAssociations = expandedKeyCaptionFormula
					.substring(offset + 1).split("\\|");
					expandedKeyCaptionFormula = expandedKeyCaptionFormula
					.substring(0, offset);
				}
			}
			String valueColumns = arrangement.get("valueColumns");
			boolean freeStyle = BoolStr.getBoolean(arrangement.get("freeStyle"));
			HashMap<String, String> columns = new HashMap<String, String>();
			HashMap<String, ArrayList> leftOuterElements = new HashMap<String, ArrayList>();
			HashMap<String, ArrayList> rightOuterElements = new HashMap<String, ArrayList>();
			// valueColumns lists column:flags pairs separated by |. A # in flags asks for one
			// column per key, an S for a subtotal, and S as the first character puts the subtotal
			// first; AMT:#S gives keyed columns then a subtotal, AMT:S# the reverse. Text after a
			// second colon is not used.
			for (String column : valueColumns.split("\\|")) {
				column = column.trim();
				if (column.length() == 0) {
					continue;
				}
				String[] parts = column.split("\\:");
				int offset = 0;
				String key = parts[offset];
				String value = "";
				offset++;
				if (parts.length > offset) {
					value = parts[offset];
				}
				columns.put(key, value);
				leftOuterElements.put(key, new ArrayList());
				rightOuterElements.put(key, new ArrayList());
			}
			ArrayList keyList = null;
			HashMap captionList = null;
			// Keys and captions come from CodeTable.defaultCodeTable for expandedKeyTable; free
			// style over a non-expanded source takes its text from the key field at fill time and
			// does not load them.
			if (!freeStyle || dataSourceExpanded) {
				keyList = CodeTable.defaultCodeTable.getKeys(expandedKeyTable);
				captionList = CodeTable.defaultCodeTable.getCaptions(expandedKeyTable);
			}
			// With an expanded source, each value field is removed and replaced by clones named
			// per key index and a total, e.g. AMT becomes AMT__0 to AMT__n-1 and AMT__SUM.
			if (dataSourceExpanded) {
				for (String column : columns.keySet()) {
					for (JRField field : design.getFields()) {
						if (field.getName().equals(column)) {
							design.removeField(field);
							for (int i = 0; i < keyList.size(); i++) {
								JRDesignField dataSourceField = (JRDesignField) field
								.clone();
								dataSourceField.setName(field.getName()
										+ "__" + i);
								design.addField(dataSourceField);
							}
							JRDesignField sumDataSourceField = (JRDesignField) field
							.clone();
							sumDataSourceField.setName(field.getName()
									+ "__SUM");
							design.addField(sumDataSourceField);
						}
					}
				}
			}
			// Header elements keyed column.suffix for a value column are collected per column in x
			// order, an element with the same x as an earlier one going after it; keys without a
			// dot and subreports are skipped.
			JRDesignBand columnHeader = (JRDesignBand) design.getColumnHeader();
			if (columnHeader != null) {
				for (JRElement element : columnHeader.getElements()) {
					String key = element.getKey();
					if (key == null || key.length() == 0) {
						continue;
					}
					if (element instanceof JRDesignSubreport) {
						continue;
					}
					int offset = key.indexOf(".");
					if (offset >= 0 && key.length() > offset) {
						String column = key.substring(0, offset);
						if (columns.containsKey(column)) {
							ArrayList elements = leftOuterElements.get(column);
							offset = 0;
							while (offset < elements.size()
									&& ((JRDesignElement) elements.get(offset))
									.getX() <= element.getX()) {
								offset++;
							}
							elements.add(offset, (JRDesignElement) element);
						}
					}
				}
			}
			// The footer to expand is the first group footer band holding a keyed element; its
			// group becomes the reset group of the generated variables.
			JRDesignGroup resetGroup = null;
			JRDesignBand columnFooter = null;
			for (JRGroup group : design.getGroups()) {
				if (group == null) {
					continue;
				}
				for (JRBand band : group.getGroupFooterSection().getBands()) {
					if (band == null) {
						continue;
					}
					for (JRElement element : band.getElements()) {
						String key = element.getKey();
						if (key == null || key.length() == 0) {
							continue;
						}
						int offset = key.indexOf(".");
						if (offset >= 0 && key.length() > offset
								&& columns.containsKey(key.substring(0, offset))) {
							resetGroup = (JRDesignGroup) group;
							columnFooter = (JRDesignBand) band;
							break;
						}
					}
					if (resetGroup != null && columnFooter != null) {
						break;
					}
				}
				if (resetGroup != null && columnFooter != null) {
					break;
				}
			}
			// With an expanded source and no such group footer, a detail band is used; the break
			// only leaves the inner loop, so the last matching detail band is chosen.
			if (columnFooter == null && dataSourceExpanded) {
				for (JRBand band : design.getDetailSection().getBands()) {
					for (JRElement element : band.getElements()) {
						String key = element.getKey();
						if (key == null || key.length() == 0) {
							continue;
						}
						int offset = key.indexOf(".");
						if (offset >= 0 && key.length() > offset
								&& columns.containsKey(key.substring(0, offset))) {
							columnFooter = (JRDesignBand) band;
							break;
						}
					}
				}
			}
			// Footer elements are collected per column in x order, as the header elements were.
			if (columnFooter != null) {
				for (JRElement element : columnFooter.getElements()) {
					String key = element.getKey();
					if (key == null || key.length() == 0) {
						continue;
					}
					int offset = key.indexOf(".");
					if (offset >= 0 && key.length() > offset) {
						String column = key.substring(0, offset);
						if (columns.containsKey(column)) {
							ArrayList elements = rightOuterElements.get(column);
							offset = 0;
							while (offset < elements.size()
									&& ((JRDesignElement) elements.get(offset))
									.getX() <= element.getX()) {
								offset++;
							}
							elements.add(offset, (JRDesignElement) element);
						}
					}
				}
			}
			if (!freeStyle) {
				// The caption with the most lines sets maxBandHeight, and each .T label needs that
				// many extra rows of its font size, one fewer when the label is empty. Example:
				// captions of at most 2 lines and a .T label with text and font size 10 give
				// bandHeightDiff 20.
				int maxBandHeight = 0;
				int bandRowCount;
				for (Object caption : captionList.values()) {
					int offset = 0;
					bandRowCount = 1;
					while (true) {
						offset = caption.toString().indexOf(
								Report.SEPARATOR_LINE, offset);
						if (offset < 0) {
							break;
						}
						offset += Report.SEPARATOR_LINE.length();
						bandRowCount++;
					}
					maxBandHeight = java.lang.Math.max(maxBandHeight,
							bandRowCount);
				}
				int bandHeightDiff = 0;
				for (String column : columns.keySet()) {
					for (Object element : leftOuterElements.get(column)) {
						if (!((JRDesignElement) element).getKey().equals(
								column + ".T")
								|| !(element instanceof JRDesignStaticText)) {
							continue;
						}
						JRDesignStaticText labelElement = (JRDesignStaticText) element;
						int rowCount = maxBandHeight;
						if (labelElement.getText() == null
								|| labelElement.getText().length() == 0) {
							rowCount--;
						}
						rowCount = java.lang.Math.max(rowCount, 0);
						bandHeightDiff = java.lang.Math.max(bandHeightDiff,
								labelElement.getFontSize() * rowCount);
					}
				}
				if (bandHeightDiff > 0) {
					columnHeader.setHeight(columnHeader.getHeight()
							+ bandHeightDiff);
					// Unkeyed header elements make room: one wholly above every keyed element
					// stays, one wholly below moves down by bandHeightDiff, and one overlapping
					// the keyed area grows by it. Here leftOuter means above and rightOuter means
					// below.
					for (JRElement element : columnHeader.getElements()) {
						if (element.getKey() != null
								&& element.getKey().length() > 0) {
							continue;
						}
						// stretch type 2: stretches with the band height
						if (element.getStretchTypeValue().getValue() == 2) {
							continue;
						}
						boolean leftOuter = true;
						boolean rightOuter = true;
						for (String column : columns.keySet()) {
							for (int i = 0; i < leftOuterElements.get(column)
							.size(); i++) {
								leftOuter = leftOuter
								&& element.getY()
								+ element.getHeight() <= ((JRDesignElement) leftOuterElements
										.get(column).get(i)).getY();
								rightOuter = rightOuter
								&& ((JRDesignElement) leftOuterElements
										.get(column).get(i)).getY()
										+ ((JRDesignElement) leftOuterElements
												.get(column).get(i)).getHeight() <= element
												.getY();
							}
						}
						JRDesignElement resultElement = (JRDesignElement) element;
						if (!leftOuter) {
							if (rightOuter) {
								resultElement.setY(resultElement.getY()
										+ bandHeightDiff);
							} else {
								resultElement.setHeight(resultElement
										.getHeight() + bandHeightDiff);
							}
						}
					}
				}
				for (String column : columns.keySet()) {
					String value = columns.get(column);
					boolean hasHash = value.indexOf("#") >= 0;
					boolean hasSum = value.indexOf("S") >= 0;
					boolean sumFirst = hasSum && value.indexOf("S") == 0;
					// One column per key when # is set plus one for the subtotal; a column with
					// neither flag is left untouched.
					int columnCount = (hasHash ? keyList.size() : 0)
					+ (hasSum ? 1 : 0);
					if (columnCount <= 0) {
						continue;
					}
					ArrayList elements = leftOuterElements.get(column);
					int keyColumnWidth = 0;
					int referenceWidth = 0;
					int startX = 0;
					// keyColumnWidth is the width of the first .T element; referenceWidth adds the
					// widths of all other elements and every gap between neighbours, the fixed
					// part repeated in each generated column.
					for (int i = 0; i < elements.size(); i++) {
						JRDesignElement element = (JRDesignElement) elements.get(i);
						if (element.getKey().equals(column + ".T")) {
							if (keyColumnWidth <= 0) {
								keyColumnWidth = element.getWidth();
							}
						} else {
							referenceWidth += element.getWidth();
						}
						if (i == 0) {
							startX = element.getX();
						} else {
							referenceWidth += element.getX()
							- ((JRDesignElement) elements.get(i - 1)).getX()
							- ((JRDesignElement) elements.get(i - 1)).getWidth();
						}
					}
					int totalWidth = keyColumnWidth + referenceWidth;
					// The .T width is shared out so the repeated columns fill the original total,
					// the remainder going to the last. Example: .T 200 wide, one other element 20
					// wide, no gaps, three columns: total 220, columnWidth (220 - 60) / 3 = 53,
					// lastKeyColumnWidth 220 - 159 - 60 = 1, giving widths 53, 53 and 54.
					int columnWidth = (totalWidth - referenceWidth * columnCount)
					/ columnCount;
					int lastKeyColumnWidth = totalWidth
					- columnWidth * columnCount - referenceWidth
					* columnCount;
					// Each generated column repeats every collected element left to right from the
					// first element's x, keeping the original gaps. Clones lose their key so later
					// passes do not collect them, and the originals are removed afterwards.
					for (int i = 0; i < columnCount; i++) {
						for (int j = 0; j < elements.size(); j++) {
							JRDesignElement cell = (JRDesignElement) elements
							.get(j);
							JRDesignElement newCell = (JRDesignElement) cell.clone();
							newCell.setKey(null);
							if (j > 0) {
								JRDesignElement prevCell = (JRDesignElement) elements.get(j - 1);
								startX += cell.getX() - prevCell.getX()
								- prevCell.getWidth();
							}
							newCell.setX(startX);
							if (bandHeightDiff > 0
									&& cell.getStretchTypeValue().getValue() != 2) {
								newCell.setHeight(newCell.getHeight()
										+ bandHeightDiff);
							}
							if (cell.getKey().equals(column + ".T")) {
								if (i == columnCount - 1) {
									newCell.setWidth(columnWidth
											+ lastKeyColumnWidth);
								} else {
									newCell.setWidth(columnWidth);
								}
								if (newCell instanceof JRDesignStaticText) {
									JRDesignStaticText labelCell = (JRDesignStaticText) newCell;
									String labelText = labelCell.getText();
									if (labelText == null) {
										labelText = "";
									}
									// The subtotal column's label gets the SUBTOTAL text, but only
									// when keyed columns exist; other labels get their key's
									// caption on a new line, with i - 1 indexing the keys when the
									// subtotal comes first.
									if ((i == 0 && sumFirst)
											|| (i == columnCount - 1 && hasSum && !sumFirst)) {
										labelCell
										.setText(labelText
												+ (labelText.length() > 0 && hasHash ? Report.SEPARATOR_LINE
														: "")
														+ (hasHash ? resourceBundle
																.getString("SUBTOTAL")
																: ""));
									} else {
										labelCell
										.setText(labelText
												+ (labelText.length() > 0 ? Report.SEPARATOR_LINE
														: "")
														+ ((String) captionList
																.get(keyList
																		.get(sumFirst ? i - 1
																				: i))));
									}
								}
							}
							columnHeader.addElement(newCell);
							startX += newCell.getWidth();
						}
					}
					for (int i = 0; i < elements.size(); i++) {
						columnHeader.removeElement((JRDesignElement) elements.get(i));
					}
					// The footer uses the same width arithmetic, keyed on the .V value element.
					elements = rightOuterElements.get(column);
					keyColumnWidth = 0;
					referenceWidth = 0;
					startX = 0;
					for (int i = 0; i < elements.size(); i++) {
						JRDesignElement element = (JRDesignElement) elements.get(i);
						if (element.getKey().equals(column + ".V")) {
							if (keyColumnWidth <= 0) {
								keyColumnWidth = element.getWidth();
							}
						} else {
							referenceWidth += element.getWidth();
						}
						if (i == 0) {
							startX = element.getX();
						} else {
							referenceWidth += element.getX()
							- ((JRDesignElement) elements.get(i - 1)).getX()
							- ((JRDesignElement) elements.get(i - 1)).getWidth();
						}
					}
					totalWidth = keyColumnWidth + referenceWidth;
					columnWidth = (totalWidth - referenceWidth * columnCount)
					/ columnCount;
					lastKeyColumnWidth = totalWidth - columnWidth
					* columnCount - referenceWidth * columnCount;
					for (int i = 0; i < columnCount; i++) {
						for (int j = 0; j < elements.size(); j++) {
							JRDesignElement cell = (JRDesignElement) elements
							.get(j);
							JRDesignElement newCell = (JRDesignElement) cell.clone();
							newCell.setKey(null);
							if (j > 0) {
								JRDesignElement prevCell = (JRDesignElement) elements.get(j - 1);
								startX += cell.getX() - prevCell.getX()
								- prevCell.getWidth();
							}
							newCell.setX(startX);
							if (cell.getKey().equals(column + ".V")) {
								if (i == columnCount - 1) {
									newCell.setWidth(columnWidth
											+ lastKeyColumnWidth);
								} else {
									newCell.setWidth(columnWidth);
								}
								if (newCell instanceof JRDesignTextField) {
									JRDesignTextField valueCell = (JRDesignTextField) newCell;
									Class cls = valueCell.getExpression()
									.getValueClass();
									boolean isNumberType = false;
									// The value class counts as numeric when Number is among its
									// superclasses.
									while (cls != null) {
										if (cls.equals(Number.class)) {
											isNumberType = true;
											break;
										}
										cls = cls.getSuperclass();
									}
									// With an expanded source each footer cell simply reads its
									// own field, AMT__k or AMT__SUM.
									if (dataSourceExpanded) {
										JRDesignExpression expression = new JRDesignExpression();
										expression
										.setValueClass(valueCell
												.getExpression()
												.getValueClass());
										if ((i == 0 && sumFirst)
												|| (i == columnCount - 1
														&& hasSum && !sumFirst)) {
											expression.setText("$F{"
													+ column + "__SUM}");
										} else {
											expression
											.setText("$F{"
													+ column
													+ "__"
													+ (sumFirst ? i - 1
															: i) + "}");
										}
										valueCell.setExpression(expression);
									} else {
										// Otherwise each cell gets a variable over the reset
										// group. A keyed column's expression yields the value only
										// on rows whose key field equals that key and null
										// elsewhere, so the variable gathers just that key's rows:
										// for key A, $F{CODE}.toString().equals("A")?$F{AMT}:null
										// feeds AMT__0, while AMT__SUM takes $F{AMT} on every row.
										JRDesignVariable variable = new JRDesignVariable();
										variable
										.setValueClass(valueCell
												.getExpression()
												.getValueClass());
										// 2: sum, 5: highest
										variable
										.setCalculation(CalculationEnum.getByValue(isNumberType ? (byte) 2
												: (byte) 5));
										// 4: reset per group
										variable.setResetType(ResetTypeEnum.getByValue((byte) 4));
										variable.setResetGroup(resetGroup);
										JRDesignExpression expression = new JRDesignExpression();
										expression.setValueClass(variable
												.getValueClass());
										if ((i == 0 && sumFirst)
												|| (i == columnCount - 1
														&& hasSum && !sumFirst)) {
											variable
											.setName(column + "__SUM");
											expression.setText("$F{"
													+ column + "}");
										} else {
											variable
											.setName(column
													+ "__"
													+ String.valueOf(sumFirst ? i - 1
															: i));
											expression
											.setText("$F{"
													+ expandedKeyName
													+ "}.toString().equals(\""
													+ keyList.get(sumFirst ? i - 1
															: i)
													+ "\")?$F{"
													+ column + "}:null");
										}
										variable.setExpression(expression);
										design.addVariable(variable);
										// The cell then shows the variable through $V{name}.
										expression = new JRDesignExpression();
										expression.setValueClass(valueCell
												.getExpression()
												.getValueClass());
										expression.setText("$V{"
												+ variable.getName()
												+ "}");
										valueCell.setExpression(expression);
									}
								}
							}
							columnFooter.addElement(newCell);
							startX += newCell.getWidth();
						}
					}
					for (int i = 0; i < elements.size(); i++) {
						columnFooter.removeElement((JRDesignElement) elements.get(i));
					}
				}
			} else {
				// Free-style settings: layout H unless V is given, max length unlimited when
				// missing or not positive, at least one row, column length -1 when missing, and a
				// keyed-to-subtotal width weight that falls back to 0.80 outside the open range 0
				// to 1.
				String freeStyleLayout = arrangement.get("fsCellLayout");
				if (freeStyleLayout == null
						|| !freeStyleLayout.equalsIgnoreCase("V")) {
					freeStyleLayout = "H";
				}
				int freeStyleCellMaxLength = -1;
				try {
					freeStyleCellMaxLength = Integer
					.parseInt(arrangement.get("fsCellMaxLength"));
				} catch (Exception e) {
				}
				if (freeStyleCellMaxLength <= 0) {
					freeStyleCellMaxLength = Integer.MAX_VALUE;
				}
				int freeStyleCellRowCount = -1;
				try {
					freeStyleCellRowCount = Integer
					.parseInt(arrangement.get("fsCellRowCount"));
				} catch (Exception e) {
				}
				if (freeStyleCellRowCount < 1) {
					freeStyleCellRowCount = 1;
				}
				int freeStyleCellColumnLength = -1;
				try {
					freeStyleCellColumnLength = Integer
					.parseInt(arrangement
							.get("fsCellColumnLength"));
				} catch (Exception e) {
				}
				double freeStyleCellColumnWeight = -1.0;
				try {
					freeStyleCellColumnWeight = Double
					.parseDouble(arrangement
							.get("fsCellColumnWeight"));
				} catch (Exception e) {
				}
				if (freeStyleCellColumnWeight <= 0.0d
						|| freeStyleCellColumnWeight >= 1.0d) {
					freeStyleCellColumnWeight = 0.80d;
				}
				// The header grows by the largest font size among non-empty .T labels of columns
				// that have a subtotal.
				int freeStyleCellHeightDiff = 0;
				for (String column : columns.keySet()) {
					String value = columns.get(column);
					boolean hasSum = value.indexOf("S") >= 0;
					if (!hasSum) {
						continue;
					}
					ArrayList elements = leftOuterElements.get(column);
					for (int i = 0; i < elements.size(); i++) {
						JRDesignElement element = (JRDesignElement) elements.get(i);
						if (!element.getKey().equals(column + ".T")
								|| !(element instanceof JRDesignStaticText)) {
							continue;
						}
						JRDesignStaticText labelElement = (JRDesignStaticText) element;
						if (labelElement.getText() == null
								|| labelElement.getText().length() == 0) {
							continue;
						}
						freeStyleCellHeightDiff = java.lang.Math
						.max(freeStyleCellHeightDiff, labelElement
								.getFontSize());
					}
				}
				if (freeStyleCellHeightDiff > 0) {
					columnHeader.setHeight(columnHeader.getHeight()
							+ freeStyleCellHeightDiff);
					// Unkeyed header elements are moved or stretched by that amount with the same
					// above/below test as in the per-key branch.
					for (JRElement element : columnHeader.getElements()) {
						if (element.getKey() != null
								&& element.getKey().length() > 0) {
							continue;
						}
						if (element.getStretchTypeValue().getValue() == 2) {
							continue;
						}
						boolean leftOuter = true;
						boolean rightOuter = true;
						for (String column : columns.keySet()) {
							for (int i = 0; i < leftOuterElements.get(column)
							.size(); i++) {
								leftOuter = leftOuter
								&& element.getY()
								+ element.getHeight() <= ((JRDesignElement) leftOuterElements
										.get(column).get(i)).getY();
								rightOuter = rightOuter
								&& ((JRDesignElement) leftOuterElements
										.get(column).get(i)).getY()
										+ ((JRDesignElement) leftOuterElements
												.get(column).get(i)).getHeight() <= element
												.getY();
							}
						}
						JRDesignElement resultElement = (JRDesignElement) element;
						if (!leftOuter) {
							if (rightOuter) {
								resultElement.setY(resultElement.getY()
										+ freeStyleCellHeightDiff);
							} else {
								resultElement.setHeight(resultElement
										.getHeight()
										+ freeStyleCellHeightDiff);
							}
						}
					}
				}
				// With more than one cell row, the footer grows by rows - 1 times the largest .V
				// font size among keyed columns: 3 rows and font size 9 add 18.
				int freeStyleCellRowsHeightDiff = 0;
				if (freeStyleCellRowCount > 1) {
					for (String column : columns.keySet()) {
						String value = columns.get(column);
						boolean hasHash = value.indexOf("#") >= 0;
						if (!hasHash) {
							continue;
						}
						ArrayList elements = rightOuterElements.get(column);
						for (int i = 0; i < elements.size(); i++) {
							JRDesignElement element = (JRDesignElement) elements.get(i);
							if (!element.getKey().equals(column + ".V")
									|| !(element instanceof JRDesignTextField)) {
								continue;
							}
							JRDesignTextField valueCell = (JRDesignTextField) element;
							freeStyleCellRowsHeightDiff = java.lang.Math.max(
									freeStyleCellRowsHeightDiff,
									valueCell.getFontSize());
						}
					}
					freeStyleCellRowsHeightDiff = (freeStyleCellRowCount - 1)
					* freeStyleCellRowsHeightDiff;
				}
				if (freeStyleCellRowsHeightDiff > 0) {
					columnFooter.setHeight(columnFooter.getHeight()
							+ freeStyleCellRowsHeightDiff);
					// Unkeyed footer elements are shifted or stretched, tested against the
					// footer's keyed elements.
					for (JRElement element : columnFooter.getElements()) {
						if (element.getKey() != null
								&& element.getKey().length() > 0) {
							continue;
						}
						if (element.getStretchTypeValue().getValue() == 2) {
							continue;
						}
						boolean leftOuter = true;
						boolean rightOuter = true;
						for (String column : columns.keySet()) {
							for (int i = 0; i < rightOuterElements.get(column)
							.size(); i++) {
								leftOuter = leftOuter
								&& element.getY()
								+ element.getHeight() <= ((JRDesignElement) rightOuterElements
										.get(column).get(i)).getY();
								rightOuter = rightOuter
								&& ((JRDesignElement) rightOuterElements
										.get(column).get(i)).getY()
										+ ((JRDesignElement) rightOuterElements
												.get(column).get(i)).getHeight() <= element
												.getY();
							}
						}
						JRDesignElement resultElement = (JRDesignElement) element;
						if (!leftOuter) {
							if (rightOuter) {
								resultElement.setY(resultElement.getY()
										+ freeStyleCellRowsHeightDiff);
							} else {
								resultElement.setHeight(resultElement
										.getHeight()
										+ freeStyleCellRowsHeightDiff);
							}
						}
					}
				}
				for (String column : columns.keySet()) {
					String value = columns.get(column);
					boolean hasHash = value.indexOf("#") >= 0;
					boolean hasSum = value.indexOf("S") >= 0;
					boolean sumFirst = hasSum && value.indexOf("S") == 0;
					// A free-style column yields at most two cells, one holding the text of all
					// keys and one subtotal, instead of one per key.
					int columnCount = (hasHash ? 1 : 0) + (hasSum ? 1 : 0);
					if (columnCount <= 0) {
						continue;
					}
					ArrayList elements = leftOuterElements.get(column);
					int keyColumnWidth = 0;
					int startX = 0;
					for (int i = 0; i < elements.size(); i++) {
						JRDesignElement element = (JRDesignElement) elements.get(i);
						if (element.getKey().equals(column + ".T")) {
							if (keyColumnWidth <= 0) {
								keyColumnWidth = element.getWidth();
							}
						}
						if (i == 0) {
							startX = element.getX();
						}
					}
					for (int i = 0; i < columnCount; i++) {
						for (int j = 0; j < elements.size(); j++) {
							JRDesignElement prevCell = null;
							JRDesignElement cell = (JRDesignElement) elements
							.get(j);
							JRDesignElement newCell = (JRDesignElement) cell.clone();
							newCell.setKey(null);
							if (j > 0) {
								prevCell = (JRDesignElement) elements.get(j - 1);
								startX += (cell.getX() - prevCell.getX() - prevCell
										.getWidth());
							}
							newCell.setX(startX);
							if (freeStyleCellHeightDiff > 0
									&& cell.getStretchTypeValue().getValue() != 2) {
								newCell.setHeight(newCell.getHeight()
										+ freeStyleCellHeightDiff);
							}
							if (cell.getKey().equals(column + ".T")) {
								// Example: a .T element 200 wide with weight 0.8 splits into 160
								// for the keyed cell and 40 for the subtotal; the int casts drop
								// any fraction.
								if (columnCount == 2) {
									// the weight goes to the keyed cell, the rest to the subtotal
									newCell
									.setWidth(((i == 1 && sumFirst) || (i == 0 && !sumFirst)) ? (int) (keyColumnWidth * freeStyleCellColumnWeight)
											: (int) (keyColumnWidth * (1.0d - freeStyleCellColumnWeight)));
								} else {
									newCell.setWidth(keyColumnWidth);
								}
								if (newCell instanceof JRDesignStaticText) {
									JRDesignStaticText labelCell = (JRDesignStaticText) newCell;
									String labelText = labelCell.getText();
									if (labelText == null) {
										labelText = "";
									}
									// Only the subtotal label gets the SUBTOTAL text; the keyed
									// label keeps its own text.
									if ((columnCount == 1 && hasSum)
											|| (columnCount == 2 && ((i == 0 && sumFirst) || (i == 1 && !sumFirst)))) {
										labelCell
										.setText(labelText
												+ (labelText.length() > 0 && hasHash ? Report.SEPARATOR_LINE
														: "")
														+ (hasHash ? resourceBundle
																.getString("SUBTOTAL")
																: ""));
									}
								}
							}
							columnHeader.addElement(newCell);
							startX += newCell.getWidth();
						}
					}
					for (int i = 0; i < elements.size(); i++) {
						columnHeader.removeElement((JRDesignElement) elements.get(i));
					}
					elements = rightOuterElements.get(column);
					keyColumnWidth = 0;
					startX = 0;
					for (int i = 0; i < elements.size(); i++) {
						JRDesignElement element = (JRDesignElement) elements.get(i);
						if (element.getKey().equals(column + ".V")) {
							if (keyColumnWidth <= 0) {
								keyColumnWidth = element.getWidth();
							}
						}
						if (i == 0) {
							startX = element.getX();
						}
					}
					for (int i = 0; i < columnCount; i++) {
						for (int j = 0; j < elements.size(); j++) {
							JRDesignElement prevCell = null;
							JRDesignElement cell = (JRDesignElement) elements
							.get(j);
							JRDesignElement newCell = (JRDesignElement) cell.clone();
							newCell.setKey(null);
							if (j > 0) {
								prevCell = (JRDesignElement) elements.get(j - 1);
								startX += cell.getX() - prevCell.getX()
								- prevCell.getWidth();
							}
							newCell.setX(startX);
							if (freeStyleCellRowsHeightDiff > 0
									&& cell.getStretchTypeValue().getValue() != 2) {
								newCell.setHeight(newCell.getHeight()
										+ freeStyleCellRowsHeightDiff);
							}
							if (cell.getKey().equals(column + ".V")) {
								if (columnCount == 2) {
									newCell
									.setWidth(((i == 1 && sumFirst) || (i == 0 && !sumFirst)) ? (int) (keyColumnWidth * freeStyleCellColumnWeight)
											: (int) (keyColumnWidth * (1.0d - freeStyleCellColumnWeight)));
								} else {
									newCell.setWidth(keyColumnWidth);
								}
								if (newCell instanceof JRDesignTextField) {
									JRDesignTextField valueCell = (JRDesignTextField) newCell;
									// A pattern on the value cell becomes a DecimalFormat or
									// SimpleDateFormat construction inside the generated text,
									// because the cell's value is now a String built from the
									// formatted values.
									String format = valueCell.getPattern();
									Class valueClass = valueCell
									.getExpression()
									.getValueClass();
									String formatterClass = null;
									if (format != null && format.length() > 0) {
										if (Number.class
												.isAssignableFrom(valueClass)) {
											formatterClass = "java.text.DecimalFormat(\""
												+ format + "\")";
										} else if (java.util.Date.class
												.isAssignableFrom(valueClass)) {
											formatterClass = "java.text.SimpleDateFormat(\""
												+ format + "\")";
										}
									}
									// In V layout with no column length, the length becomes the
									// longest key's byte length, at least 1; the variable lives
									// outside the column loop, so the length found for the first
									// such column also applies to later ones.
									boolean outFreeStyleVLayout = freeStyleLayout
									.equalsIgnoreCase("V");
									if (outFreeStyleVLayout
											&& freeStyleCellColumnLength <= 0) {
										freeStyleCellColumnLength = 1;
										for (int i1 = 0; i1 < keyList.size(); i1++) {
											freeStyleCellColumnLength = java.lang.Math
											.max(keyList.get(i1)
													.toString().getBytes().length,
													freeStyleCellColumnLength);
										}
									}
									if (dataSourceExpanded) {
										JRDesignExpression expression = new JRDesignExpression();
										// The subtotal cell reads AMT__SUM; the keyed cell gets a
										// String expression built from every key, where keys whose
										// field is null contribute nothing.
										if ((columnCount == 1 && hasSum)
												|| (columnCount == 2 && ((i == 0 && sumFirst) || (i == 1 && !sumFirst)))) {
											expression
											.setValueClass(valueCell
													.getExpression()
													.getValueClass());
											expression.setText("$F{"
													+ column + "__SUM}");
										} else {
											valueCell
											.setHorizontalAlignment(HorizontalAlignEnum.getByValue((byte) 1));
											expression
											.setValueClass(String.class);
											StringBuffer valueExp = new StringBuffer();
											StringBuffer lines1 = outFreeStyleVLayout ? new StringBuffer()
											: null;
											StringBuffer lines2 = outFreeStyleVLayout ? new StringBuffer()
											: null;
											for (int i1 = 0; i1 < keyList
											.size(); i1++) {
												String caption;
												if (expandedKeyCaptionFormula
														.length() > 0) {
													String call = expandedKeyCaptionFormula
													+ "(";
													if (expandedKeyAssociations != null) {
														for (int i2 = 0; i2 < expandedKeyAssociations.length; i2++) {
															call += "$F{"
																+ expandedKeyAssociations[i2]
																		+ "}, ";
														}
													}
													caption = call
													+ "\""
													+ keyList.get(i1)
													.toString() + "\")";
												} else {
													caption = "\""
														+ keyList.get(i1)
														.toString() + "\"";
												}
												if (outFreeStyleVLayout) {
													if (lines1.length() > 0) {
														lines1.append("+");
													}
													if (lines2.length() > 0) {
														lines2.append("+");
													}
													// V layout builds two lines: lines1 holds the
													// captions and lines2 the values, each padded with
													// spaces, cut to the column length and followed by a
													// space, so caption and value line up; with length 4
													// key A becomes "A   " plus the space. The lines are
													// joined by the line separator formula.
													lines1.append("($F{"
															+ column + "__"
															+ i1
															+ "}==null?\"\":("
															+ caption
															+ " + \""
															+ StringUtilities
															.stringOfChar(
																	' ',
																	freeStyleCellColumnLength)
															+ "\").substring(0, "
															+ freeStyleCellColumnLength
															+ ")"
															+ "+\" \")");
													lines2.append("($F{"
															+ column + "__"
															+ i1
															+ "}==null?\"\":("
															+ (formatterClass != null ? "new "
																	+ formatterClass
																	+ ".format("
																	: "")
															+ "$F{"
															+ column
															+ "__"
															+ i1
															+ "}"
															+ (formatterClass != null ? ")"
																	: "")
															+ " + \""
															+ StringUtilities
															.stringOfChar(
																	' ',
																	freeStyleCellColumnLength)
															+ "\").substring(0, "
															+ freeStyleCellColumnLength
															+ ")"
															+ "+\" \")");
												} else {
													// H layout writes caption=value per key; with a
													// positive column length each pair is padded and
													// cut, so length 6 turns A=12.50 into A=12.5 before
													// the trailing space.
													if (valueExp.length() > 0) {
														valueExp.append("+");
													}
													valueExp
													.append("($F{"
															+ column
															+ "__"
															+ i1
															+ "}==null?\"\":("
															+ caption
															+ "+\"=\"+"
															+ "("
															+ (formatterClass != null ? "new "
																	+ formatterClass
																	+ ".format("
																	: "")
															+ "$F{"
															+ column
															+ "__"
															+ i1
															+ "}"
															+ (formatterClass != null ? ")"
																	: "")
															+ ")"
															+ (freeStyleCellColumnLength > 0 ? " + \""
																	+ StringUtilities
																	.stringOfChar(
																			' ',
																			freeStyleCellColumnLength)
																	+ "\").substring(0, "
																	+ freeStyleCellColumnLength
																	+ ")"
																	: ")")
															+ "+\" \")");
												}
											}
											if (outFreeStyleVLayout) {
												valueExp.setLength(0);
												valueExp
												.append(lines1.toString()
														+ " + "
														+ LINE_SEPARATOR_FORMULA
														+ " + "
														+ lines2.toString());
											}
											// The text is wrapped in splitString whenever a column
											// length is set and does not exceed the max length;
											// with the default unlimited max length that holds for
											// any positive column length.
											if (freeStyleCellMaxLength > 0
													&& freeStyleCellColumnLength > 0
													&& freeStyleCellMaxLength >= freeStyleCellColumnLength) {
												valueExp
												.insert(0,
														Report.class
														.getName()
														+ ".splitString(");
												valueExp
												.append(", "
														+ freeStyleCellMaxLength
														+ ", "
														+ freeStyleCellColumnLength
														+ ", "
														+ (outFreeStyleVLayout ? "2"
																: "1") + ")");
											}
											expression.setText(valueExp
													.toString());
										}
										valueCell.setExpression(expression);
									} else {
										// Without an expanded source the footer uses group
										// variables: the subtotal sums $F{column}, and the keyed
										// cell builds one key=value string per row, or key over
										// value in V layout, from the key field and combines the
										// rows through JRStringIncrementerFactory.
										JRDesignVariable variable = new JRDesignVariable();
										JRDesignExpression expression = new JRDesignExpression();
										variable
										.setResetType(ResetTypeEnum.getByValue((byte) 4));
										variable
										.setResetGroup(resetGroup);
										if ((columnCount == 1 && hasSum)
												|| (columnCount == 2 && ((i == 0 && sumFirst) || (i == 1 && !sumFirst)))) {
											expression.setText("$F{"
													+ column + "}");
											expression
											.setValueClass(valueCell
													.getExpression()
													.getValueClass());
											variable
											.setValueClass(expression
													.getValueClass());
											variable
											.setCalculation(CalculationEnum.getByValue((byte) 2));
											variable.setName(column
													+ "__SUM");
										} else {
											valueCell
											.setHorizontalAlignment(HorizontalAlignEnum.getByValue((byte) 1));
											if (outFreeStyleVLayout) {
												expression.setText("($F{"
														+ expandedKeyName
														+ "}"
														+ " + \""
														+ StringUtilities
														.stringOfChar(
																' ',
																freeStyleCellColumnLength)
														+ "\").substring(0, "
														+ freeStyleCellColumnLength
														+ ")"
														+ "+"
														+ LINE_SEPARATOR_FORMULA
														+ "+"
														+ "("
														+ (formatterClass != null ? "new "
																+ formatterClass
																+ ".format("
																: "")
														+ "$F{"
														+ column
														+ "}"
														+ (formatterClass != null ? ")"
																: "")
														+ " + \""
														+ StringUtilities
														.stringOfChar(
																' ',
																freeStyleCellColumnLength)
														+ "\").substring(0, "
														+ freeStyleCellColumnLength
														+ ")");
											} else {
												expression.setText("($F{"
														+ expandedKeyName
														+ "}"
														+ "+\"=\"+"
														+ "("
														+ (formatterClass != null ? "new "
																+ formatterClass
																+ ".format("
																: "")
														+ "$F{"
														+ column
														+ "}"
														+ (formatterClass != null ? ")"
																: "") + ")"
														+ (freeStyleCellColumnLength > 0 ? " + \""
																+ StringUtilities
																.stringOfChar(
																		' ',
																		freeStyleCellColumnLength)
																+ "\").substring(0, "
																+ freeStyleCellColumnLength
																+ ")"
																: ")"));
											}
											expression
											.setValueClass(String.class);
											variable
											.setValueClass(String.class);
											// 8: calculated by the incrementer factory
											variable
											.setCalculation(CalculationEnum.getByValue((byte) 8));
											// rowsPerElement and maxLength are set on the factory
											// class, not on this variable, so at fill time they
											// hold the values from the most recent expansion.
											JRStringIncrementerFactory.rowsPerElement = outFreeStyleVLayout ? 2
													: 1;
											JRStringIncrementerFactory.maxLength = freeStyleCellMaxLength;
											variable
											.setIncrementerFactoryClass(JRStringIncrementerFactory.class);
											variable.setName(column
													+ "__FS");
										}
										variable.setExpression(expression);
										design.addVariable(variable);
										expression = new JRDesignExpression();
										expression.setValueClass(variable
												.getValueClass());
										expression
										.setText("$V{"
												+ variable.getName()
												+ "}");
										valueCell.setExpression(expression);
									}
								}
							}
							columnFooter.addElement(newCell);
							startX += newCell.getWidth();
						}
					}
					for (int i = 0; i < elements.size(); i++) {
						columnFooter.removeElement((JRDesignElement) elements.get(i));
					}
				}
			}
			return design;
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * The filled print used by every output method; set once by a constructor.
	 */
	private JasperPrint jasperPrint;
	/**
	 * Per-instance printer that takes precedence over defaultRemotePrinter.
	 */
	private RemoteReportPrintable remotePrinter = null;
	/**
	 * Set by buildReport; run repeats local and bill-printer output this many times unless
	 * rebuildPerCopy is set.
	 */
	private int copies = 1;
	private boolean rebuildPerCopy = false;
	static {
		// The bundle name is this package plus .Res, resolved for the default locale when the
		// class loads.
		resourceBundle = ResourceBundle.getBundle(Report.class
				.getPackage().getName() + ".Res");
	}

	/**
	 * Rebuilds a print from the Java-serialized bytes produced by remotePrint, so the receiving
	 * side can output it.
	 */
	public Report(byte[] jasperPrint) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(jasperPrint);
		ObjectInputStream ois = new ObjectInputStream(bais);
		try {
			this.jasperPrint = (JasperPrint) ois.readObject();
		} finally {
			ois.close();
			bais.close();
		}
	}

	/**
	 * A file whose extension is not jrxml, ignoring case, e.g. sales.jasper, is read from the
	 * class path as a compiled report and filled directly; a .jrxml file is loaded and compiled on
	 * every construction. Failures surface as RuntimeException with the message only.
	 */
	public Report(String fileName, HashMap<String, Object> parameters, RecordSet data) {
		try {
			int offset = fileName.lastIndexOf('.');
			if (offset < 0 || offset >= fileName.length() - 1
					|| !fileName.substring(offset + 1).equalsIgnoreCase("jrxml")) {
				this.jasperPrint = JasperFillManager.fillReport(Report.class
						.getClassLoader().getResourceAsStream(fileName),
						parameters, new JRRecordSetDataSource(data));
			} else {
				InputStream is = Report.class.getClassLoader().getResourceAsStream(
						fileName);
				JasperDesign jasperDesign = JRXmlLoader.load(is);
				JasperReport jasperReport = JasperCompileManager
				.compileReport(jasperDesign);
				this.jasperPrint = JasperFillManager.fillReport(jasperReport,
						parameters, new JRRecordSetDataSource(data));
			}
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * Same as the RecordSet version, reading rows from the DataSet in its current sort and filter.
	 */
	public Report(String fileName, HashMap<String, Object> parameters, DataSet data) {
		try {
			int offset = fileName.lastIndexOf('.');
			if (offset < 0 || offset >= fileName.length() - 1
					|| !fileName.substring(offset + 1).equalsIgnoreCase("jrxml")) {
				this.jasperPrint = JasperFillManager.fillReport(Report.class
						.getClassLoader().getResourceAsStream(fileName),
						parameters, new JRDataSetDataSource(data));
			} else {
				InputStream is = Report.class.getClassLoader().getResourceAsStream(
						fileName);
				JasperDesign jasperDesign = JRXmlLoader.load(is);
				JasperReport jasperReport = JasperCompileManager
				.compileReport(jasperDesign);
				this.jasperPrint = JasperFillManager.fillReport(jasperReport,
						parameters, new JRDataSetDataSource(data));
			}
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * The expanded design is compiled on every construction; compiled subreports are added to
	 * parameters under their NAME.JASPER keys, creating the map when it was null.
	 */
	public Report(String fileName, HashMap<String, String> arrangement,
			HashMap<String, HashMap<String, String>> subreports, HashMap<String, Object> parameters,
			DataSet data) {
		try {
			HashMap<String, JasperReport> subreportObjects = new HashMap<String, JasperReport>();
			JasperDesign design = loadDesign(fileName, arrangement, subreports,
					subreportObjects);
			if (subreportObjects.size() > 0) {
				if (parameters == null) {
					parameters = new HashMap<String, Object>();
				}
				for (String subreportParameterName : subreportObjects.keySet()) {
					parameters.put(subreportParameterName, subreportObjects
							.get(subreportParameterName));
				}
			}
			this.jasperPrint = JasperFillManager.fillReport(JasperCompileManager
					.compileReport(design), parameters,
					new JRDataSetDataSource(data));
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * Expands the main design only, with no subreports.
	 */
	public Report(String fileName, HashMap<String, String> arrangement,
			HashMap<String, Object> parameters, DataSet data) {
		this(fileName, arrangement, null, parameters, data);
	}

	public Report(String fileName, HashMap<String, String> arrangement,
			HashMap<String, HashMap<String, String>> subreports, HashMap<String, Object> parameters,
			RecordSet data) {
		try {
			HashMap<String, JasperReport> subreportObjects = new HashMap<String, JasperReport>();
			JasperDesign design = loadDesign(fileName, arrangement, subreports,
					subreportObjects);
			if (subreportObjects.size() > 0) {
				if (parameters == null) {
					parameters = new HashMap<String, Object>();
				}
				for (String subreportParameterName : subreportObjects.keySet()) {
					parameters.put(subreportParameterName, subreportObjects
							.get(subreportParameterName));
				}
			}
			this.jasperPrint = JasperFillManager.fillReport(JasperCompileManager
					.compileReport(design), parameters,
					new JRRecordSetDataSource(data));
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * Expands the main design only, with no subreports.
	 */
	public Report(String fileName, HashMap<String, String> arrangement,
			HashMap<String, Object> parameters, RecordSet data) {
		this(fileName, arrangement, null, parameters, data);
	}

	/**
	 * Opens a viewer covering the screen minus 50 pixels on each side. When the active window is a
	 * modal dialog the viewer is a modal JDialog owned by it, since a separate frame would be
	 * blocked by that dialog; otherwise it is a frame that disposes on close.
	 */
	public void preview() {
		Window dialogOwner = FocusManager.getCurrentManager().getActiveWindow();
		if (dialogOwner != null && dialogOwner instanceof Dialog
				&& ((Dialog) dialogOwner).isModal()) {
			JDialog dlg = new JDialog((Dialog) dialogOwner,
					resourceBundle.getString("MSG_REPORT_VIEWER"));
			dlg.setModal(true);
			dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			dlg.setBounds(new Rectangle(50, 50, dim.width - 100,
					dim.height - 100));
			dlg.getContentPane().setLayout(new BorderLayout());
			JRViewer viewer = new JRViewer(jasperPrint);
			dlg.getContentPane().add(viewer, BorderLayout.CENTER);
			dlg.setVisible(true);
		} else {
			JFrame frm = new JFrame(resourceBundle.getString("MSG_REPORT_VIEWER"));
			frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			frm.setBounds(new Rectangle(50, 50, dim.width - 100,
					dim.height - 100));
			frm.getContentPane().setLayout(new BorderLayout());
			JRViewer viewer = new JRViewer(jasperPrint);
			frm.getContentPane().add(viewer, BorderLayout.CENTER);
			frm.setVisible(true);
		}
	}

	/**
	 * A printout cancelled by the user, reported as PrinterAbortException directly or as the
	 * cause, ends quietly; any other failure is rethrown wrapping its cause.
	 */
	public void print(boolean showPrintDialogBox) {
		try {
			JasperPrintManager.printReport(jasperPrint, showPrintDialogBox);
		} catch (Throwable t) {
			if (!(t instanceof PrinterAbortException)
					&& (t.getCause() == null || !(t.getCause() instanceof PrinterAbortException))) {
				throw new RuntimeException(t.getCause());
			}
		}
	}

	/**
	 * Serializes the print and sends it with the tag DATA; the instance printer wins over
	 * defaultRemotePrinter, and having neither raises an error.
	 */
	public void remotePrint(String configName, HashMap<String, Object> extraInfo) {
		RemoteReportPrintable reportPrinter;
		if (remotePrinter == null) {
			reportPrinter = defaultRemotePrinter;
		} else {
			reportPrinter = remotePrinter;
		}
		if (reportPrinter == null) {
			throw new RuntimeException(
					resourceBundle
					.getString("MSG_REMOTE_REPORT_PRINTER_HAS_NOT_BEEN_INSTALLED"));
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			try {
				oos.writeObject(jasperPrint);
				oos.flush();
				reportPrinter.print(configName, "DATA", extraInfo, baos
						.toByteArray());
			} finally {
				oos.close();
				baos.close();
			}
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	public int getPageCount() {
		return jasperPrint.getPages().size();
	}

	/**
	 * Exports every page.
	 */
	public void export(String formatType, String fileName) {
		export(formatType, fileName, -1, -1);
	}

	public void export(String formatType, String fileName, int startPage,
			int endPage) {
		// Page bounds are zero-based and a negative value means unset; equal bounds also set
		// PAGE_INDEX, so 2 and 2 export only page index 2. An unknown format writes nothing and
		// raises no error.
		int soloPage = startPage == endPage && startPage >= 0 ? startPage : -1;
		try {
			JRExporter exporter = null;
			if (formatType.equals(Report.FORMAT_HTML)) {
				exporter = new JRHtmlExporter();
				exporter.setParameter(
						JRHtmlExporterParameter.CHARACTER_ENCODING, "utf-8");
				exporter.setParameter(
						JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN,
						Boolean.FALSE);
			} else if (formatType.equals(Report.FORMAT_PDF)) {
				exporter = new JRPdfExporter();
			} else if (formatType.equals(Report.FORMAT_XML)) {
				exporter = new JRXmlExporter();
			}
			if (exporter != null) {
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
						fileName);
				if (startPage >= 0) {
					exporter.setParameter(JRExporterParameter.START_PAGE_INDEX,
							startPage);
				}
				if (endPage >= 0) {
					exporter.setParameter(JRExporterParameter.END_PAGE_INDEX,
							endPage);
				}
				if (soloPage >= 0) {
					exporter.setParameter(JRExporterParameter.PAGE_INDEX,
							soloPage);
				}
				exporter.exportReport();
			}
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * Streams every page.
	 */
	public void exportToStream(String formatType, OutputStream outputStream) {
		exportToStream(formatType, outputStream, -1, -1);
	}

	public void exportToStream(String formatType, OutputStream outputStream,
			int startPage, int endPage) {
		// Same page and format rules as export, writing to the caller's stream.
		int soloPage = startPage == endPage && startPage >= 0 ? startPage : -1;
		try {
			JRExporter exporter = null;
			if (formatType.equals(Report.FORMAT_HTML)) {
				exporter = new JRHtmlExporter();
				exporter.setParameter(
						JRHtmlExporterParameter.CHARACTER_ENCODING, "utf-8");
				exporter.setParameter(
						JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN,
						Boolean.FALSE);
			} else if (formatType.equals(Report.FORMAT_PDF)) {
				exporter = new JRPdfExporter();
			} else if (formatType.equals(Report.FORMAT_XML)) {
				exporter = new JRXmlExporter();
			}
			if (exporter != null) {
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,
						outputStream);
				if (startPage >= 0) {
					exporter.setParameter(JRExporterParameter.START_PAGE_INDEX,
							startPage);
				}
				if (endPage >= 0) {
					exporter.setParameter(JRExporterParameter.END_PAGE_INDEX,
							endPage);
				}
				if (soloPage >= 0) {
					exporter.setParameter(JRExporterParameter.PAGE_INDEX,
							soloPage);
				}
				exporter.exportReport();
			}
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	public void exportToWriter(String formatType, PrintWriter printWriter) {
		// Writes every page.
		exportToWriter(formatType, printWriter, -1, -1);
	}

	public void exportToWriter(String formatType, PrintWriter printWriter,
			int startPage, int endPage) {
		// Writer output supports only HTML and XML, and HTML sets no character encoding here;
		// other formats write nothing.
		int soloPage = startPage == endPage && startPage >= 0 ? startPage : -1;
		try {
			JRExporter exporter = null;
			if (formatType.equals(Report.FORMAT_HTML)) {
				exporter = new JRHtmlExporter();
				exporter.setParameter(
						JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN,
						Boolean.FALSE);
			} else if (formatType.equals(Report.FORMAT_XML)) {
				exporter = new JRXmlExporter();
			}
			if (exporter != null) {
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_WRITER,
						printWriter);
				if (startPage >= 0) {
					exporter.setParameter(JRExporterParameter.START_PAGE_INDEX,
							startPage);
				}
				if (endPage >= 0) {
					exporter.setParameter(JRExporterParameter.END_PAGE_INDEX,
							endPage);
				}
				if (soloPage >= 0) {
					exporter.setParameter(JRExporterParameter.PAGE_INDEX,
							soloPage);
				}
				exporter.exportReport();
			}
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	/**
	 * Carries out the run's action: preview, export to fileName or a chosen file, remote to the
	 * remotePrinter configuration, and anything else prints locally, on a bill printer when
	 * printerType is billPrinter.
	 */
	public void run(HashMap<String, String> run) {
		String action = run.get("action");
		String formatType = run.get("formatType");
		String fileName = run.get("fileName");
		String remotePrinter = run.get("remotePrinter");
		String printerType = run.get("printerType");
		String printerName = run.get("printerName");
		boolean withPrintDialog = BoolStr.getBoolean(run.get("withPrintDialog"));
		if (action.equalsIgnoreCase("preview")) {
			preview();
		} else if (action.equalsIgnoreCase("export")) {
			// formatType narrows the file chooser to that format; with none given all three
			// filters are offered.
			String recentFormatType = "";
			if (formatType != null && formatType.length() > 0) {
				recentFormatType = formatType.toUpperCase();
			}
			ExtensionFileFilter f1 = new ExtensionFileFilter(
					new String[] { FORMAT_PDF }, DataModel.getDefault()
					.getCaption("FFD_PDF"));
			ExtensionFileFilter f2 = new ExtensionFileFilter(
					new String[] { FORMAT_HTML, "HTM" }, DataModel.getDefault()
					.getCaption("FFD_HTML"));
			ExtensionFileFilter f3 = new ExtensionFileFilter(
					new String[] { FORMAT_XML }, DataModel.getDefault()
					.getCaption("FFD_XML"));
			JFileChooser jfc = new JFileChooser();
			jfc.removeChoosableFileFilter(jfc.getAcceptAllFileFilter());
			if (recentFormatType.length() == 0
					|| recentFormatType.equals(FORMAT_PDF)) {
				jfc.addChoosableFileFilter(f1);
			}
			if (recentFormatType.length() == 0
					|| recentFormatType.equals(FORMAT_HTML)) {
				jfc.addChoosableFileFilter(f2);
			}
			if (recentFormatType.length() == 0
					|| recentFormatType.equals(FORMAT_XML)) {
				jfc.addChoosableFileFilter(f3);
			}
			// A fileName in the run skips the dialog and keeps the run's format; otherwise the
			// chosen filter decides the format, and PDF when none matches.
			String fn = fileName;
			if ((fileName == null || fileName.length() == 0)
					&& jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				fn = jfc.getSelectedFile().getAbsolutePath();
				if (jfc.getFileFilter() == f1) {
					recentFormatType = FORMAT_PDF;
				} else if (jfc.getFileFilter() == f2) {
					recentFormatType = FORMAT_HTML;
				} else if (jfc.getFileFilter() == f3) {
					recentFormatType = FORMAT_XML;
				} else {
					recentFormatType = FORMAT_PDF;
				}
			}
			// An extension is added only when the path has no dot at all, so a dot in a directory
			// name also suppresses it.
			if (fn != null && fn.length() > 0) {
				int dot = fn.lastIndexOf('.');
				if (dot < 0) {
					if (recentFormatType.equals(FORMAT_PDF)) {
						fn += ".pdf";
					} else if (recentFormatType.equals(FORMAT_HTML)) {
						fn += ".htm";
					} else if (recentFormatType.equals(FORMAT_XML)) {
						fn += ".xml";
					}
				}
				export(recentFormatType, fn);
			}
		} else if (action.equalsIgnoreCase("remote")) {
			// For a remote bill printer, the printer type and name travel in the extra info.
			HashMap<String, Object> sendtoParams = new HashMap<String, Object>();
			if (printerType != null
					&& printerType.equalsIgnoreCase("billPrinter")) {
				sendtoParams = new HashMap<String, Object>();
				sendtoParams.put("printerType", printerType);
				sendtoParams.put("printerName", printerName);
			}
			remotePrint(remotePrinter, sendtoParams);
		} else if (printerType != null
				&& printerType.equalsIgnoreCase("billPrinter")) {
			// The bill printer receives the print as XML exported into memory; each copy re-reads
			// the same bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			this.exportToStream("XML", baos);
			try {
				BillPrinter bp = BillPrinterFactory.getDevice(printerName);
				for (int i = 0; i < copies; i++) {
					bp.printXml(new ByteArrayInputStream(baos.toByteArray()));
					// With rebuildPerCopy the executor rebuilds the report and calls run once per
					// copy, so each call here prints once.
					if (this.rebuildPerCopy) {
						break;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (!withPrintDialog) {
			for (int i = 0; i < copies; i++) {
				print(false);
				// Same rule: a rebuilt copy prints once per call.
				if (this.rebuildPerCopy) {
					break;
				}
			}
		} else {
			// With the dialog, a single print call is made regardless of copies.
			print(true);
		}
	}

	public RemoteReportPrintable getRemotePrinter() {
		return remotePrinter;
	}

	public void setRemotePrinter(RemoteReportPrintable remotePrinter) {
		this.remotePrinter = remotePrinter;
	}
}
