/*
 * Moves application data between the database and on-disk archives, and removes old data, driven
 * by table-group definitions in a SysData.properties resource next to this class. Export writes
 * each group's tables into a directory as chunked marshaled record files, plus an archive.inf
 * header and an archive.lst group list. Each table is joined to its configured parent chain and
 * filtered by named parameters taken from the caller's options. getArchive reads the header and
 * list back, import replays the chunk files parent-first as update-or-insert, and purge deletes or
 * blanks rows child-first using EXISTS subqueries over the same parent chain. Each table failure
 * is logged to an .err file and, unless halting is requested, processing continues, so the public
 * entry points return false with a message rather than throwing.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataDictionary;
import com.jalratro.econnect.db.Database;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysDataGuardHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Every public entry point catches all exceptions and reports them through the error holder,
 * returning false. The private workers throw, and each keeps its own per-table catch so that one
 * bad table normally does not stop a run.
 */
public class SysDataGuardWaiter implements SysDataGuardHome {
	/**
	 * Default chunk size in rows for export, used when the DATA_ARCHIVE_MAX_ROWS parameter is
	 * missing or not an integer; each chunk becomes one .dat file.
	 */
	private int batchSize = 100000;

	/**
	 * Messages for relation errors and partial-success results, read from the Res bundle in this
	 * class's package; a missing bundle fails class initialization.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(SysDataGuardWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Fills the caller's RecordSet, reset to the DATA record format, from a classpath list
	 * resource named tableListName plus .properties. Each non-blank line not starting with '#' is
	 * either a bare data id or 'id=KEY=value;KEY=value', where NAME, CAPTION, PARN_DATA_ID and
	 * IS_PATH are recognised case-insensitively and other keys are ignored. For example
	 * 'T1=CAPTION=Orders;IS_PATH=T' yields DATA_ID T1, caption Orders, parent '*' and IS_PATH T.
	 */
	private void loadTableList(String tableListName, RecordSet records) throws Exception {
		records.clear(DataModel.getDefault().getFormatTable().getRecord("DATA"));
		records.setTrace(false);
		// The resource path is the package name with dots turned into slashes, so the list must
		// sit beside this class; a missing resource yields a null stream, which this line cannot
		// wrap.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(SysDataGuardWaiter.class.getClassLoader().getResourceAsStream((SysDataGuardWaiter.class.getPackage().getName() + ".").replace('.', '/') + tableListName + ".properties")));
		for (String tableName = null; (tableName = bufferedReader.readLine()) != null;) {
			tableName = tableName.trim();
			int tabStop = -1;
			for (int i = 0; i < tableName.length(); ++i)
				if (tableName.charAt(i) != '\t') {
					tabStop = i;
					break;
				}
			if (tabStop >= 0) tableName = tableName.substring(tabStop);
			if (tableName.length() != 0 && tableName.charAt(0) != '#') {
				String dataId = null;
				String name = null;
				String caption = null;
				// Defaults used when the line omits the key: '*' as parent id and 'F' for IS_PATH.
				String parnDataId = "*";
				String isPath = "F";
				int eq = tableName.indexOf('=');
				if (eq >= 0) {
					dataId = tableName.substring(0, eq);
					String[] tokens = tableName.substring(eq + 1).split(";");
					for (String token:tokens) {
						// Values are cut at the next '=', so 'CAPTION=a=b' keeps only 'a'; tokens
						// without '=' are skipped.
						String[] items = token.split("=");
						if (items.length >= 2)
							if (items[0].equalsIgnoreCase("NAME"))
								name = items[1];
							else if (items[0].equalsIgnoreCase("CAPTION"))
								caption = items[1];
							else if (items[0].equalsIgnoreCase("PARN_DATA_ID"))
								parnDataId = items[1];
							else if (items[0].equalsIgnoreCase("IS_PATH")) isPath = items[1];
					}
				} else dataId = tableName;
				// Without an explicit caption, the data model's caption for NAME is used, or for
				// DATA_ID when NAME is absent.
				if (caption == null) caption = DataModel.getDefault().getCaption(name == null ? dataId : name);
				Record record = records.append();
				record.getField("DATA_ID").setString(dataId);
				record.getField("NAME").setString(name);
				record.getField("CAPTION").setString(caption);
				record.getField("PARN_DATA_ID").setString(parnDataId);
				record.getField("IS_PATH").setString(isPath);
				record.post();
			}
		}
	}

	/**
	 * Orders a group's tables so that every table follows its configured PARENT, by repeated
	 * passes that each append tables whose parent is already placed, or that have none. For tables
	 * C, B, A with B under A and C under B, pass one adds A, pass two B and pass three C, giving
	 * A, B, C. If a pass adds nothing before all are placed, it throws the relation error. That
	 * happens on a cycle, on a parent outside the list, or on a duplicated entry, which can never
	 * be added twice.
	 */
	private String[] sortTablesByParent(String group, String[] tables, Properties sysData) throws Exception {
		ArrayList<String> sortedTables = new ArrayList<String>();
		int size;
		do {
			size = sortedTables.size();
			for (int i = 0; i < tables.length; ++i) {
				if (sortedTables.contains(tables[i])) continue;
				String parent = sysData.getProperty(group + ".TABLE." + tables[i] + ".PARENT");
				if (parent == null || parent.length() == 0)
					sortedTables.add(tables[i]);
				else {
					int idx = sortedTables.indexOf(parent);
					if (idx >= 0 && idx < sortedTables.size()) sortedTables.add(tables[i]);
				}
			}
			// Success is checked after each pass so a fully placed list returns at once; the loop
			// condition ends the loop only when a pass made no progress.
			if (sortedTables.size() >= tables.length) return sortedTables.toArray(new String[0]);
		} while (size != sortedTables.size());
		throw new Exception(MessageFormat.format(messages.getString("MSG_TABLE_RELATION_ERROR"), group));
	}

	/**
	 * Exports each requested group into the archVwSrc directory and returns false if any table
	 * failed but processing was allowed to continue. Options must hold FROM_DATE and TO_DATE as
	 * dates and HALT_ON_ERROR as a Boolean. Any other entries whose keys match named parameters in
	 * a table's FILTER are bound to the query. The archive.inf header is written before any table,
	 * so a failed run still leaves a header.
	 */
	private boolean exportTables(Object archVwSrc, HashMap<String, Object> options, String[] tableGroups) throws Exception {
		boolean noError = true;
		File exportVw = new File((String)archVwSrc);
		// An existing non-empty directory is rejected rather than mixed with a new archive; an
		// empty one is reused and a missing one created.
		if (exportVw.exists()) {
			if (exportVw.listFiles().length > 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("DATA_ARCH"), archVwSrc));
		}
		else
			exportVw.mkdir();
		SysInformationHome sysInformationHome = (SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class);
		SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
		Properties properties = new Properties();
		properties.setProperty("SYSTEM_ID", sysParameterHome.getValue("SYSTEM_ID"));
		properties.setProperty("DB_VER", sysParameterHome.getValue("DATABASE_VERSION"));
		// Dates are stored as yyyyMMdd text; getArchive parses them back with the same pattern.
		properties.setProperty("FROM_DATE", new SimpleDateFormat("yyyyMMdd").format(options.get("FROM_DATE")));
		properties.setProperty("TO_DATE", new SimpleDateFormat("yyyyMMdd").format(options.get("TO_DATE")));
		// The operator id comes from the session's USER_ID topic and is left out of the header
		// when absent, which getArchive tolerates.
		BigDecimal oprId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
		if (oprId != null) properties.setProperty("OPR_ID", oprId.toString());
		// The operation time comes from the system information service's clock, stored to the
		// second.
		properties.setProperty("OP_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(sysInformationHome.now()));
		File archInfVw = new File((String)archVwSrc + File.separator + "archive.inf");
		archInfVw.createNewFile();
		FileOutputStream infOutputStream = new FileOutputStream(archInfVw);
		properties.store(infOutputStream, null);
		infOutputStream.close();
		// Unboxing throws if HALT_ON_ERROR is absent, so callers must always supply it.
		boolean haltOE = (Boolean)options.get("HALT_ON_ERROR");
		int fetchSize = batchSize;
		try {
			// Any lookup or parse failure keeps the batchSize default.
			fetchSize = Integer.parseInt(sysParameterHome.getValue("DATA_ARCHIVE_MAX_ROWS"));
		}
		catch (Exception ex) {}
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		RecordSet rs = new RecordSet();
		rs.setTrace(false);
		Connection db = TxUnit.getConnection();
		DataDictionary dd;
		// Reuses the connection's own dictionary when it is a Database, otherwise builds one over
		// the plain connection; upsertRecords and purgeTables use the same pattern.
		if (db instanceof Database)
			dd = ((Database)db).getDictionary();
		else
			dd = new DataDictionary(db);
		properties = new Properties();
		// Table-group definitions: group.TABLES lists tables separated by ';', and per-table keys
		// group.TABLE.t.PARENT, FOREIGN_KEY, FILTER, OMITTED_FIELDS, PURGED_FIELDS and
		// DEFAULT_VALUES drive the SQL built below.
		properties.load(SysDataGuardWaiter.class.getClassLoader().getResourceAsStream((SysDataGuardWaiter.class.getPackage().getName() + ".").replace('.', '/') + "SysData.properties"));
		RandomAccessFile archLstVw = new RandomAccessFile((String)archVwSrc + File.separator + "archive.lst", "rw");
		// The error log path is relative, so the log lands in the process working directory and is
		// truncated at the start of every export.
		RandomAccessFile expErrVw = new RandomAccessFile("export.err", "rw");
		expErrVw.setLength(0);
		try {
			for (String group:tableGroups) {
				// Each group name is listed before its tables are exported, so the list names a
				// group even when its tables fail.
				archLstVw.writeBytes(group);
				archLstVw.writeBytes(System.getProperty("line.separator"));
				String tables = properties.getProperty(group + ".TABLES");
				// A group without a TABLES entry is treated as a single table of the same name.
				if (tables == null || tables.length() == 0) tables = group;
				for (String table:tables.split(";"))
					try {
						ArrayList<String> parents = new ArrayList<String>();
						// Walks PARENT links upward, inserting each ancestor at the front so the
						// list runs from the root down to this table; seeing an ancestor twice
						// means a cycle and aborts this table.
						for (String parent = properties.getProperty(group + ".TABLE." + table + ".PARENT"); parent != null && parent.length() > 0; parent = properties.getProperty(group + ".TABLE." + parent + ".PARENT")) {
							if (parents.indexOf(parent) >= 0) throw new Exception(MessageFormat.format(messages.getString("MSG_TABLE_RELATION_ERROR"), group));
							parents.add(0, parent);
						}
						parents.add(table);
						String sourceSql = "";
						String filterSql = "";
						// Builds a nested inner join from the root down. For root A, child B and
						// this table C, the source becomes ((A INNER JOIN B ON (A.k=B.k)) INNER
						// JOIN C ON (B.k=C.k)), and every level's FILTER is ANDed into one WHERE
						// clause.
						for (int i = 0; i < parents.size(); ++i) {
							if (i != 0) {
								// Join columns default to the parent's primary key names on both
								// sides. A FOREIGN_KEY entry 'pcol:ccol;...' overrides them, and
								// an item without ':' uses the same name for parent and child, so
								// both arrays always have equal length.
								String[] parentKeys = dd.getKeyFieldNames(parents.get(i - 1), dd.getPrimaryKey(parents.get(i - 1)));
								String[] keys = parentKeys;
								String foreignKey = properties.getProperty(group + ".TABLE." + parents.get(i) + ".FOREIGN_KEY");
								if (foreignKey != null && foreignKey.length() > 0) {
									String[] items = foreignKey.split(";");
									parentKeys = new String[items.length];
									keys = new String[items.length];
									for (int x = 0; x < keys.length; ++x) {
										String[] subKeys = items[x].split(":");
										parentKeys[x] = subKeys[0];
										if (subKeys.length > 1)
											keys[x] = subKeys[1];
										else
											keys[x] = subKeys[0];
									}
								}
								sourceSql = "(" + sourceSql + " INNER JOIN " + parents.get(i) + " ON (";
								for (int x = 0; x < parentKeys.length; ++x) {
									if (x > 0) sourceSql += " AND ";
									sourceSql += parents.get(i - 1) + "." + parentKeys[x] + "=" + parents.get(i) + "." + keys[x];
								}
								sourceSql += "))";
							}
							else
								sourceSql = parents.get(i);
							String filter = properties.getProperty(group + ".TABLE." + parents.get(i) + ".FILTER");
							if (filter != null && filter.length() > 0) {
								if (filterSql.length() > 0) filterSql += " AND ";
								filterSql += filter;
							}
						}
						// OMITTED_FIELDS are left out of the select list and filled from
						// DEFAULT_VALUES on import. Only this table's columns are selected, each
						// qualified by the table name so columns of joined ancestors cannot clash.
						String omittedFields = properties.getProperty(group + ".TABLE." + table + ".OMITTED_FIELDS");
						String[] originUnselFields = null;
						if (omittedFields != null && omittedFields.length() > 0) originUnselFields = omittedFields.split(";");
						String selFields = "";
						for (String field:dd.getColumnNames(table)) {
							if (originUnselFields != null) {
								boolean unset = false;
								for (int i = 0; i < originUnselFields.length; ++i)
									if (originUnselFields[i].equals(field)) {
										unset = true;
										break;
									}
								if (unset) continue;
							}
							if (selFields.length() > 0) selFields += ",";
							selFields = selFields + table + "." + field;
						}
						ns.prepare("SELECT " + selFields + " FROM " + sourceSql + (filterSql.length() == 0 ? "" : " WHERE " + filterSql));
						// Only parameters present in options are bound; a FILTER parameter without
						// a matching option stays unbound.
						for (String param:ns.getParameterNames())
							if (options.containsKey(param)) {
								Object value = options.get(param);
								// Only plain java.util.Date values are converted, and subclasses
								// pass through unchanged. A value with hour, minute and second all
								// zero is bound as an SQL date. Otherwise a value whose year is
								// 1970 or earlier is bound as an SQL time, and anything else as a
								// timestamp.
								if (value != null && value.getClass().equals(Date.class)) {
									Calendar c = Calendar.getInstance();
									c.setTime((Date)value);
									if (c.get(Calendar.HOUR) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0)
										value = new java.sql.Date(((Date)value).getTime());
									else if (c.get(Calendar.YEAR) <= 1970)
										value = new Time(((Date)value).getTime());
									else
										value = new Timestamp(((Date)value).getTime());
								}
								ResolveHelper.setParameter(ns, param, value);
							}

						ResultSet rslt = ns.executeQuery();
						ResultSetMetaData mrs = rslt.getMetaData();
						// The record format is derived from the result set's metadata, so chunk
						// files carry the exported columns in select order.
						RecordFormat rf = new RecordFormat("@");
						RecordSetHelper.loadFormatFromResultSet(mrs, rf);
						rs.clear(rf);
						// Reads up to fetchSize rows at a time, writing each non-empty chunk to
						// group.table.n.dat and clearing the set. A short read ends the table:
						// with fetchSize 100000 and 250000 rows, chunks 0 and 1 hold 100000 each
						// and chunk 2 holds 50000. With exactly 200000 rows, a third, empty read
						// writes nothing and stops. Only the final read can be empty, so numbering
						// stays contiguous, which import relies on.
						for (int n = 0;; ++n) {
							RecordSetHelper.appendFromResultSet(rslt, rs, null, null, fetchSize);
							int fetched = rs.recordCount();
							if (fetched > 0) {
								File file = new File((String)archVwSrc + File.separator + group + "." + table + "." + n + ".dat");
								file.createNewFile();
								FileOutputStream fileOutputStream = new FileOutputStream(file);
								fileOutputStream.write(rs.marshal());
								fileOutputStream.close();
								rs.clear();
							}
							if (fetched < fetchSize) {
								// Interruption is checked only once a table's rows are exhausted;
								// Thread.interrupted clears the flag, and the InterruptedException
								// is always rethrown by the catch below.
								if (Thread.interrupted()) throw new InterruptedException();
								break;
							}
						}
					}
					catch (Exception ex) {
						// Logs the group and table, the SQL for database errors and the formatted
						// exception. Halting mode and interruption rethrow, and so does an
						// SQLException with no SQLState. Other failures only mark the run as
						// partial and move on to the next table.
						noError = false;
						expErrVw.write((group + ":" + table).getBytes());
						expErrVw.writeBytes(System.getProperty("line.separator"));
						if (ex instanceof SQLException) {
							expErrVw.write(ns.getSql().getBytes());
							expErrVw.writeBytes(System.getProperty("line.separator"));
						}
						expErrVw.write(ExceptionFormat.format(ex).getBytes());
						expErrVw.writeBytes(System.getProperty("line.separator"));
						if (haltOE || ex instanceof InterruptedException)
							throw ex;
						else if (ex instanceof SQLException) {
							String sqlState = ((SQLException)ex).getSQLState();
							if (sqlState == null || sqlState.length() == 0) throw ex;
						}
					}
			}
		}
		finally {
			// Both files are closed even when an error is rethrown; the exception then reaches
			// exportData.
			expErrVw.close();
			archLstVw.close();
		}
		return noError;
	}

	/**
	 * Turns DEFAULT_VALUES strings into objects matching each column's type, position by position
	 * with fields. A missing or shorter array leaves the remaining values null, and types other
	 * than those handled below stay null too.
	 */
	private Object[] convertValues(DataDictionary dd, String tableName, String[] fields, String[] strValues) throws Exception {
		Object[] objValues = new Object[fields.length];
		for (int i = 0; i < fields.length; ++i) {
			// field type codes as returned by RecordSetHelper.getSqlFieldType
			int type = RecordSetHelper.getSqlFieldType(dd.getColumnDataType(tableName, fields[i]));
			Object objValue = null;
			// Codes 21 and 22 keep the text as is, and code 1 parses a BigDecimal. Codes 11, 12
			// and 13 parse with the yyyyMMdd, HHmmss and yyyyMMddHHmmss patterns, and unparsable
			// text throws and fails the whole table.
			if (strValues != null && strValues.length > i) if (type == 1)
				objValue = new BigDecimal(strValues[i]);
			else if (type == 21 || type == 22)
				objValue = strValues[i];
			else if (type == 11)
				objValue = new SimpleDateFormat("yyyyMMdd").parse(strValues[i]);
			else if (type == 12)
				objValue = new SimpleDateFormat("HHmmss").parse(strValues[i]);
			else if (type == 13) objValue = new SimpleDateFormat("yyyyMMddHHmmss").parse(strValues[i]);
			objValues[i] = objValue;
		}
		return objValues;
	}

	/**
	 * Writes every record of rs into tableName by trying an UPDATE keyed on the table's primary
	 * key and, when that touches no row, an INSERT. The insert also carries the extra fields with
	 * their converted default values, so existing rows keep their current values for those fields.
	 * The table must have a primary key whose columns are all present in rs.
	 */
	private void upsertRecords(String tableName, RecordSet rs, String[] fields, String[] defaultValues) throws Exception {
		Connection db = TxUnit.getConnection();
		DataDictionary dd;
		if (db instanceof Database)
			dd = ((Database)db).getDictionary();
		else
			dd = new DataDictionary(db);
		NamedStatement updStmt = new NamedStatement(db);
		NamedStatement insStmt = new NamedStatement(db);
		String[] primaryKeyFields = dd.getKeyFieldNames(tableName, dd.getPrimaryKey(tableName));
		ArrayList<String> nonKeyFields = new ArrayList<String>();
		ArrayList<Integer> nonKeyIdx = new ArrayList<Integer>();
		// Starts from every record column, then removes the key columns, keeping nonKeyIdx aligned
		// so each remaining name still knows its position in the record.
		for (int i = 0; i < rs.getFormat().fieldCount(); ++i) {
			nonKeyFields.add(rs.getFormat().getFields().get(i).getName());
			nonKeyIdx.add(i);
		}
		for (String field:primaryKeyFields) {
			int idx = nonKeyFields.indexOf(field);
			if (idx >= 0) {
				nonKeyFields.remove(idx);
				nonKeyIdx.remove(idx);
			}
		}
		StringBuffer updSql = new StringBuffer();
		updSql.append("UPDATE " + tableName + " SET ");
		if (nonKeyFields.size() > 0) {
			for (int i = 0; i < nonKeyFields.size(); ++i) {
				if (i > 0) updSql.append(",");
				String field = nonKeyFields.get(i);
				updSql.append(field + "=:" + field);
			}
		}
		else
			updSql.append(primaryKeyFields[0] + "=" + primaryKeyFields[0]);
		updSql.append(" WHERE ");
		for (int i = 0; i < primaryKeyFields.length; ++i) {
			if (i > 0) updSql.append(" AND ");
			updSql.append(primaryKeyFields[i] + "=:" + primaryKeyFields[i]);
		}
		updStmt.prepare(updSql.toString());
		int fc = rs.getFormat().fieldCount();
		String[] fullFields = new String[fc];
		for (int i = 0; i < fullFields.length; ++i)
			fullFields[i] = rs.getFormat().getFields().get(i).getName();
		updSql.setLength(0);
		updSql.append("INSERT INTO " + tableName + "(");
		for (int i = 0; i < fullFields.length; ++i) {
			if (i > 0) updSql.append(",");
			updSql.append(fullFields[i]);
		}
		// A comma precedes each extra field whenever record columns come first; with none, the
		// first extra field starts the list bare.
		if (fields != null) for (int i = 0; i < fields.length; ++i) {
			if (i > 0 || fullFields.length > 0) updSql.append(",");
			updSql.append(fields[i]);
		}
		updSql.append(") VALUES (");
		for (int i = 0; i < fullFields.length; ++i) {
			if (i > 0) updSql.append(",");
			updSql.append(":" + fullFields[i]);
		}
		if (fields != null) for (int i = 0; i < fields.length; ++i) {
			if (i > 0 || fullFields.length > 0) updSql.append(",");
			updSql.append(":" + fields[i]);
		}
		updSql.append(")");
		insStmt.prepare(updSql.toString());
		Object[] insDefValues = null;
		// Defaults are converted once and reused for every inserted row.
		if (fields != null) insDefValues = convertValues(dd, tableName, fields, defaultValues);
		for (int i = 0; i < rs.recordCount(); ++i) {
			Record r = rs.getRecord(i);
			for (int n = 0; n < nonKeyFields.size(); ++n)
				ResolveHelper.setParameter(updStmt, nonKeyFields.get(n), dd.getColumnDataType(tableName, nonKeyFields.get(n)), r.getField(nonKeyIdx.get(n).intValue()));
			for (int n = 0; n < primaryKeyFields.length; ++n)
				ResolveHelper.setParameter(updStmt, primaryKeyFields[n], dd.getColumnDataType(tableName, primaryKeyFields[n]), r.getField(primaryKeyFields[n]));
			// A zero count means no row with this key exists, so the full record is inserted
			// instead; a key matching several rows updates them all.
			int cnUpdated = updStmt.executeUpdate();
			if (cnUpdated == 0) {
				for (int n = 0; n < fc; ++n)
					ResolveHelper.setParameter(insStmt, fullFields[n], dd.getColumnDataType(tableName, fullFields[n]), r.getField(n));
				if (fields != null) for (int n = 0; n < fields.length; ++n)
					ResolveHelper.setParameter(insStmt, fields[n], dd.getColumnDataType(tableName, fields[n]), insDefValues[n]);
				insStmt.executeUpdate();
			}
		}
		updStmt.close();
		insStmt.close();
	}

	/**
	 * Loads each group's tables parent-first, reading chunk files 0, 1, 2 and so on until the
	 * first missing number and upserting each chunk; a table with no chunk files is skipped.
	 * Options need HALT_ON_ERROR. Failures go to import.err in the working directory, with the
	 * same continue-or-rethrow rules as export but without the SQL text.
	 */
	private boolean importTables(Object archVwSrc, HashMap<String, Object> options, String[] tableGroups) throws Exception {
		boolean noError = true;
		boolean haltOE = (Boolean)options.get("HALT_ON_ERROR");
		ResolveHelper helper = new ResolveHelper();
		helper.db = TxUnit.getConnection();
		helper.option = 6;
		RecordSet rs = new RecordSet();
		rs.setTrace(false);
		Properties properties = new Properties();
		properties.load(SysDataGuardWaiter.class.getClassLoader().getResourceAsStream((SysDataGuardWaiter.class.getPackage().getName() + ".").replace('.', '/') + "SysData.properties"));
		RandomAccessFile impErrVw = new RandomAccessFile("import.err", "rw");
		impErrVw.setLength(0);
		try {
			for (String group:tableGroups) {
				String tables = properties.getProperty(group + ".TABLES");
				if (tables == null || tables.length() == 0) tables = group;
				// Parent-first order writes parent rows before their children. A bad PARENT setup
				// throws here, outside the per-table catch, and ends the whole import.
				for (String table:sortTablesByParent(group, tables.split(";"), properties))
					try {
						for (int n = 0;; ++n) {
							File file = new File((String)archVwSrc + File.separator + group + "." + table + "." + n + ".dat");
							if (!file.exists()) break;
							FileInputStream fileInputStream = new FileInputStream(file);
							// Each chunk is read whole into memory and unmarshaled into the shared
							// record set before upserting.
							byte[] buffer = new byte[fileInputStream.available()];
							fileInputStream.read(buffer);
							rs.unmarshal(buffer);
							fileInputStream.close();
							String omittedFields = properties.getProperty(group + ".TABLE." + table + ".OMITTED_FIELDS");
							String[] fields = null;
							if (omittedFields != null && omittedFields.length() > 0) fields = omittedFields.split(";");
							String defaultValueFields = properties.getProperty(group + ".TABLE." + table + ".DEFAULT_VALUES");
							String[] defaultValues = null;
							if (defaultValueFields != null && defaultValueFields.length() > 0) defaultValues = defaultValueFields.split(";");
							upsertRecords(table, rs, fields, defaultValues);
							// Interruption is checked after every chunk, so an import can stop
							// mid-table with earlier chunks already written.
							if (Thread.interrupted()) throw new InterruptedException();
						}
					}
					catch (Exception ex) {
						noError = false;
						impErrVw.write((group + ":" + table).getBytes());
						impErrVw.writeBytes(System.getProperty("line.separator"));
						impErrVw.write(ExceptionFormat.format(ex).getBytes());
						impErrVw.writeBytes(System.getProperty("line.separator"));
						if (haltOE || ex instanceof InterruptedException)
							throw ex;
						else if (ex instanceof SQLException) {
							String sqlState = ((SQLException)ex).getSQLState();
							if (sqlState == null || sqlState.length() == 0) throw ex;
						}
					}
			}
		}
		finally {
			impErrVw.close();
		}
		return noError;
	}

	/**
	 * Deletes the rows of each group's tables that match their filters and still have a matching
	 * ancestor row, or blanks them when PURGED_FIELDS is set. Tables go in reverse parent order,
	 * so a child's EXISTS check runs while its ancestors are still present and before they are
	 * purged themselves.
	 */
	private boolean purgeTables(HashMap<String, Object> options, String[] tableGroups) throws Exception {
		boolean noError = true;
		boolean haltOE = (Boolean)options.get("HALT_ON_ERROR");
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		RecordSet rs = new RecordSet();
		rs.setTrace(false);
		Connection db = TxUnit.getConnection();
		DataDictionary dd;
		if (db instanceof Database)
			dd = ((Database)db).getDictionary();
		else
			dd = new DataDictionary(db);
		Properties properties = new Properties();
		properties.load(SysDataGuardWaiter.class.getClassLoader().getResourceAsStream((SysDataGuardWaiter.class.getPackage().getName() + ".").replace('.', '/') + "SysData.properties"));
		RandomAccessFile purErrVw = new RandomAccessFile("purge.err", "rw");
		purErrVw.setLength(0);
		try {
			for (String group:tableGroups) {
				String tables = properties.getProperty(group + ".TABLES");
				if (tables == null || tables.length() == 0) tables = group;
				String[] sortedTables = sortTablesByParent(group, tables.split(";"), properties);
				// children are purged before their parents
				for (int t = sortedTables.length - 1; t >= 0; --t) {
					String table = sortedTables[t];
					try {
						ArrayList<String> parents = new ArrayList<String>();
						for (String parent = properties.getProperty(group + ".TABLE." + table + ".PARENT"); parent != null && parent.length() > 0; parent = properties.getProperty(group + ".TABLE." + parent + ".PARENT")) {
							if (parents.indexOf(parent) >= 0) throw new Exception(MessageFormat.format(messages.getString("MSG_TABLE_RELATION_ERROR"), group));
							parents.add(0, parent);
						}
						parents.add(table);
						String sourceSql = "";
						String relationSql = "";
						String filterSql = "";
						// Ancestors add their joins to sourceSql and their filters to relationSql.
						// The target table adds its own filter to filterSql and its join to the
						// nearest ancestor to relationSql, which correlates the subquery. For A
						// above B, purging B gives DELETE FROM B WHERE (B filter) AND EXISTS
						// (SELECT 1 FROM A WHERE (A filter) AND A.k=B.k).
						for (int i = 0; i < parents.size(); ++i) {
							String[] parentKeys;
							String[] keys;
							String filter = properties.getProperty(group + ".TABLE." + parents.get(i) + ".FILTER");
							parentKeys = keys = null;
							if (i > 0) {
								parentKeys = dd.getKeyFieldNames(parents.get(i - 1), dd.getPrimaryKey(parents.get(i - 1)));
								keys = parentKeys;
								String foreignKey = properties.getProperty(group + ".TABLE." + parents.get(i) + ".FOREIGN_KEY");
								if (foreignKey != null && foreignKey.length() > 0) {
									String[] items = foreignKey.split(";");
									parentKeys = new String[items.length];
									keys = new String[items.length];
									for (int x = 0; x < keys.length; ++x) {
										String[] subKeys = items[x].split(":");
										parentKeys[x] = subKeys[0];
										if (subKeys.length > 1)
											keys[x] = subKeys[1];
										else
											keys[x] = subKeys[0];
									}
								}
							}
							if (i < parents.size() - 1) {
								if (filter != null && filter.length() > 0) {
									if (relationSql.length() > 0) relationSql += " AND ";
									relationSql += filter;
								}
								if (i != 0) {
									sourceSql = "(" + sourceSql + " INNER JOIN " + parents.get(i) + " ON (";
									for (int x = 0; x < parentKeys.length; ++x) {
										if (x > 0) sourceSql += " AND ";
										sourceSql += parents.get(i - 1) + "." + parentKeys[x] + "=" + parents.get(i) + "." + keys[x];
									}
									sourceSql += "))";
								}
								else
									sourceSql = parents.get(i);
							}
							else {
								if (filter != null && filter.length() > 0) {
									if (filterSql.length() > 0) filterSql += " AND ";
									filterSql += filter;
								}
								// keys and parentKeys are null only when i is 0, and this loop
								// runs only when the target has an ancestor, so it always sees the
								// nearest ancestor's join columns.
								if (parents.size() > 1) for (int x = 0; x < keys.length; ++x) {
									if (relationSql.length() > 0) relationSql += " AND ";
									relationSql += parents.get(i - 1) + "." + parentKeys[x] + "=" + parents.get(i) + "." + keys[x];
								}
							}
						}
						String purgedFields = properties.getProperty(group + ".TABLE." + table + ".PURGED_FIELDS");
						String[] purgedFieldsArr = null;
						if (purgedFields != null && purgedFields.length() > 0) purgedFieldsArr = purgedFields.split(";");
						String defaultValueFields = properties.getProperty(group + ".TABLE." + table + ".DEFAULT_VALUES");
						String[] defaultValues = null;
						if (defaultValueFields != null && defaultValueFields.length() > 0) defaultValues = defaultValueFields.split(";");
						StringBuffer purgeSql = new StringBuffer();
						// With PURGED_FIELDS the rows are kept and those columns are set to their
						// DEFAULT_VALUES, which are bound below after the option parameters.
						if (purgedFieldsArr != null) {
							purgeSql.append("UPDATE " + table + " SET ");
							for (int i = 0; i < purgedFieldsArr.length; ++i) {
								if (i > 0) purgeSql.append(",");
								purgeSql.append(purgedFieldsArr[i] + "=:" + purgedFieldsArr[i]);
							}
						}
						else
							purgeSql.append("DELETE FROM " + table);
						// A root table has no sourceSql, so without its own FILTER the statement
						// gets no WHERE clause and affects every row of the table.
						if (filterSql.length() > 0 || sourceSql.length() > 0) {
							purgeSql.append(" WHERE ");
							if (filterSql.length() > 0) purgeSql.append(filterSql);
							if (sourceSql.length() > 0) {
								if (filterSql.length() > 0) purgeSql.append(" AND ");
								purgeSql.append("EXISTS (SELECT 1 FROM " + sourceSql);
								if (relationSql.length() > 0)
									purgeSql.append(" WHERE " + relationSql);
								purgeSql.append(")");
							}
						}
						ns.prepare(purgeSql.toString());
						for (String param:ns.getParameterNames())
							if (options.containsKey(param)) {
								Object value = options.get(param);
								if (value != null && value.getClass().equals(Date.class)) {
									Calendar c = Calendar.getInstance();
									c.setTime((Date)value);
									if (c.get(Calendar.HOUR) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0)
										value = new java.sql.Date(((Date)value).getTime());
									else if (c.get(Calendar.YEAR) <= 1970)
										value = new Time(((Date)value).getTime());
									else
										value = new Timestamp(((Date)value).getTime());
								}
								ResolveHelper.setParameter(ns, param, value);
							}
						if (purgedFieldsArr != null) {
							// Each purged field is bound under its own name as the named parameter
							// of its SET assignment.
							Object[] defaultObjValues = convertValues(dd, table, purgedFieldsArr, defaultValues);
							for (int i = 0; i < purgedFieldsArr.length; ++i)
								ResolveHelper.setParameter(ns, purgedFieldsArr[i], dd.getColumnDataType(table, purgedFieldsArr[i]), defaultObjValues[i]);
						}
						ns.executeUpdate();
						// Checked after each table's statement; the rethrown interrupt aborts the
						// remaining tables of all groups.
						if (Thread.interrupted()) throw new InterruptedException();
					}
					catch (Exception ex) {
						// Same logging and rethrow rules as export, including the failing SQL for
						// database errors.
						noError = false;
						purErrVw.write((group + ":" + table).getBytes());
						purErrVw.writeBytes(System.getProperty("line.separator"));
						if (ex instanceof SQLException) {
							purErrVw.write(ns.getSql().getBytes());
							purErrVw.writeBytes(System.getProperty("line.separator"));
						}
						purErrVw.write(ExceptionFormat.format(ex).getBytes());
						purErrVw.writeBytes(System.getProperty("line.separator"));
						if (haltOE || ex instanceof InterruptedException)
							throw ex;
						else if (ex instanceof SQLException) {
							String sqlState = ((SQLException)ex).getSQLState();
							if (sqlState == null || sqlState.length() == 0) throw ex;
						}
					}
				}
			}
		}
		finally {
			purErrVw.close();
		}
		return noError;
	}

	/**
	 * Returns the exportable table list from the SysDataExportable resource into the RecordSet
	 * held by v; v.value must already be a RecordSet.
	 */
	@Override
	public boolean listExportable(VariantHolder<Object> v, VariantHolder<String> error) {
		try {
			loadTableList("SysDataExportable", (RecordSet)v.value);
			return true;
		}
		catch (Exception ex) {
			error.value = ExceptionFormat.format(ex);
			return false;
		}
	}

	/**
	 * Checks that the data-guard feature is enabled and that the user may run SYS_DATA_EXPORT,
	 * then exports. An audit entry is written after any completed export, partial ones included,
	 * but not when an exception escapes.
	 */
	@Override
	public boolean exportData(Object archVwSrc, Object options, Object tableGroups, VariantHolder<String> error) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.DATA-GUARD");
			// A failed permission check leaves its reason in error.value, which is thrown here so
			// the catch formats it like any other failure.
			if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_DATA_EXPORT", Global.UNKNOWN_ID, error)) throw new Exception(error.value);
			boolean result = exportTables(archVwSrc, (HashMap<String, Object>)options, (String[])tableGroups);
			// A partial export still returns false, but with this summary message; the details are
			// in export.err.
			if (!result) error.value = messages.getString("MSG_DATA_EXPORTED_WITH_ERROR");
			SysAuditHome sysAuditHome = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "SYS_DATA_EXPORT", null);
			return result;
		}
		catch (Exception ex) {
			error.value = ExceptionFormat.format(ex);
			return false;
		}
	}

	/**
	 * Reads an archive directory's header and group list back into the caller's holders.
	 * vOptions.value must be a map; it receives the header fields as parsed dates and strings,
	 * plus OPR_CODE and OPR_NAME when the operator can be found. vArch.value is reset to a DATA_ID
	 * and CAPTION record set with one row per archive.lst line.
	 */
	@Override
	public boolean getArchive(Object archVwSrc, VariantHolder<Object> vOptions, VariantHolder<Object> vArch, VariantHolder<String> error) {
		try {
			File archVw = new File((String)archVwSrc);
			// A missing path or a plain file is reported as an unknown archive.
			if (!archVw.exists() || archVw.isDirectory() == false) throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("DATA_ARCH"), archVwSrc));
			Properties properties = new Properties();
			properties.load(new FileInputStream((String)archVwSrc + File.separator + "archive.inf"));
			HashMap<String, Object> options = (HashMap<String, Object>)vOptions.value;
			options.put("SYSTEM_ID", properties.getProperty("SYSTEM_ID"));
			options.put("DB_VER", properties.getProperty("DB_VER"));
			options.put("FROM_DATE", new SimpleDateFormat("yyyyMMdd").parse(properties.getProperty("FROM_DATE")));
			String oprIdText = properties.getProperty("OPR_ID");
			BigDecimal oprId = oprIdText == null ? null : new BigDecimal(oprIdText);
			VariantHolder prsnlVh = new VariantHolder();
			prsnlVh.value = new RecordSet();
			// Operator details are added only when the header names an operator and the personnel
			// lookup succeeds; otherwise the archive still opens without them.
			if (oprId != null && ((SysPersonnelHome)WaiterFactory.getWaiter(SysPersonnelHome.class)).get(oprId, prsnlVh, error)) {
				Record r = ((RecordSet)prsnlVh.value).getRecord(0);
				options.put("OPR_CODE", r.getField("PRSNL_CODE").getString());
				options.put("OPR_NAME", r.getField("FULL_NAME").getString());
			}
			options.put("TO_DATE", new SimpleDateFormat("yyyyMMdd").parse(properties.getProperty("TO_DATE")));
			options.put("OP_TIME", new SimpleDateFormat("yyyyMMddHHmmss").parse(properties.getProperty("OP_TIME")));
			RecordSet rs = (RecordSet)vArch.value;
			RecordFormat rf = new RecordFormat("@");
			rf.appendField(new RecordFieldFormat("DATA.DATA_ID"));
			rf.appendField(new RecordFieldFormat("DATA.CAPTION"));
			rs.clear(rf);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream((String)archVwSrc + File.separator + "archive.lst")));
			for (String tableName = null; (tableName = bufferedReader.readLine()) != null;) {
				tableName = tableName.trim();
				String dataId = null;
				String caption = null;
				// Lines use the same 'id=KEY=value;...' form as the table lists, though only
				// CAPTION is read. Export writes bare group names, so captions here come from the
				// data model.
				int eq = tableName.indexOf('=');
				if (eq >= 0) {
					dataId = tableName.substring(0, eq);
					String[] tokens = tableName.substring(eq + 1).split(";");
					for (String token:tokens) {
						String[] items = token.split("=");
						if (items.length >= 2)
							if (items[0].equalsIgnoreCase("CAPTION")) caption = items[1];
					}
				}
				else
					dataId = tableName;
				if (caption == null) caption = DataModel.getDefault().getCaption(dataId);
				Record r = rs.append();
				r.getField("DATA_ID").setString(dataId);
				r.getField("CAPTION").setString(caption);
				r.post();
			}
			bufferedReader.close();
			return true;
		}
		catch (Exception ex) {
			error.value = ExceptionFormat.format(ex);
			return false;
		}
	}

	/**
	 * After the feature and SYS_DATA_IMPORT permission checks, dispatches through the waiter
	 * obtained from WaiterFactory rather than calling this instance directly. It chooses
	 * importDataWithTx when the REQUIRED_TX option is true and importDataNonTx otherwise, and an
	 * absent option counts as false.
	 */
	@Override
	public boolean importData(Object archVwSrc, Object options, Object tableGroups, VariantHolder<String> error) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.DATA-GUARD");
			if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_DATA_IMPORT", Global.UNKNOWN_ID, error)) throw new Exception(error.value);
			HashMap<String, Object> hashOptions = (HashMap<String, Object>)options;
			String[] tables = (String[])tableGroups;
			boolean requiredTx = false;
			Object obj = hashOptions.get("REQUIRED_TX");
			if (obj != null && (Boolean)obj) requiredTx = true;
			boolean result;
			SysDataGuardHome sysDataGuardHome = (SysDataGuardHome)WaiterFactory.getWaiter(SysDataGuardHome.class);
			if (requiredTx)
				result = sysDataGuardHome.importDataWithTx(archVwSrc, hashOptions, tables);
			else
				result = sysDataGuardHome.importDataNonTx(archVwSrc, hashOptions, tables);
			if (!result) error.value = messages.getString("MSG_DATA_IMPORTED_WITH_ERROR");
			SysAuditHome sysAuditHome = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "SYS_DATA_IMPORT", null);
			return result;
		}
		catch (Exception ex) {
			error.value = ExceptionFormat.format(ex);
			return false;
		}
	}

	/**
	 * Same as listExportable but reads the SysDataPurgeable list.
	 */
	@Override
	public boolean listPurgeable(VariantHolder<Object> v, VariantHolder<String> error) {
		try {
			loadTableList("SysDataPurgeable", (RecordSet)v.value);
			return true;
		}
		catch (Exception ex) {
			error.value = ExceptionFormat.format(ex);
			return false;
		}
	}

	/**
	 * Mirrors importData for SYS_DATA_PURGE: REQUIRED_TX picks purgeDataWithTx or purgeDataNonTx
	 * on the factory-supplied waiter. A partial purge sets MSG_DATA_PURGED_WITH_ERROR and still
	 * returns false, after the audit entry is written.
	 */
	@Override
	public boolean purgeData(Object options, Object tableGroups, VariantHolder<String> error) {
		try {
			AttributeJudger.checkEnabled("SYSTEM.DATA-GUARD");
			if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_DATA_PURGE", Global.UNKNOWN_ID, error)) throw new Exception(error.value);
			HashMap<String, Object> hashOptions = (HashMap<String, Object>)options;
			String[] tables = (String[])tableGroups;
			boolean requiredTx = false;
			Object obj = hashOptions.get("REQUIRED_TX");
			if (obj != null && (Boolean)obj) requiredTx = true;
			boolean result;
			SysDataGuardHome sysDataGuardHome = (SysDataGuardHome)WaiterFactory.getWaiter(SysDataGuardHome.class);
			if (requiredTx)
				result = sysDataGuardHome.purgeDataWithTx(hashOptions, tables);
			else
				result = sysDataGuardHome.purgeDataNonTx(hashOptions, tables);
			if (!result) error.value = messages.getString("MSG_DATA_PURGED_WITH_ERROR");
			SysAuditHome sysAuditHome = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "SYS_DATA_PURGE", null);
			return result;
		}
		catch (Exception ex) {
			error.value = ExceptionFormat.format(ex);
			return false;
		}
	}

	/**
	 * Runs importTables directly; importDataWithTx has the same body.
	 */
	@Override
	public boolean importDataNonTx(Object archVwSrc, HashMap<String, Object> options, String[] tableGroups) throws Exception {
		return importTables(archVwSrc, options, tableGroups);
	}

	@Override
	public boolean importDataWithTx(Object archVwSrc, HashMap<String, Object> options, String[] tableGroups) throws Exception {
		return importTables(archVwSrc, options, tableGroups);
	}

	/**
	 * Runs purgeTables directly; purgeDataWithTx has the same body.
	 */
	@Override
	public boolean purgeDataNonTx(HashMap<String, Object> options, String[] tableGroups) throws Exception {
		return purgeTables(options, tableGroups);
	}

	@Override
	public boolean purgeDataWithTx(HashMap<String, Object> options, String[] tableGroups) throws Exception {
		return purgeTables(options, tableGroups);
	}
}
