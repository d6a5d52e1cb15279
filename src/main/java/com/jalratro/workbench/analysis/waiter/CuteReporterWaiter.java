/*
 * Serves reports defined in the SYS_CRP tables in two steps. prepare loads a report's header, its
 * visible parameters with their defaults, and its fields, summaries and objects. It drops rows
 * whose privilege the current user fails, strips removed fields from the key and value formulas,
 * and returns the five record sets. run re-reads the definition, merges caller values into the
 * visible parameters, builds the result format from permitted fields, fills parameters into the
 * SQL and caps the row count from report and system limits. It then returns the rows or writes
 * them to a file, and logs timing when a monitor pattern is configured; both methods report
 * failure by returning false with a formatted message.
 */
package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.analysis.homeintf.CuteReporterHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.maintenance.homeintf.SysFileHome;
import com.jalratro.workbench.monitor.homeintf.SysAnalyzationLogHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CuteReporterWaiter implements CuteReporterHome {
	public CuteReporterWaiter() {
		super();
	}
	
	/**
	 * Bundle named "Res" in this package, read only for the file error messages in run.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle.
			getBundle(CuteReporterWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. Appending the separator stops a sibling such as "/data/out2/x" from matching the
	 * folder "/data/out".
	 */
	private static boolean isWithinFolder(java.io.File folder, java.io.File file) throws java.io.IOException {
		String base = folder.getCanonicalPath();
		if(!base.endsWith(java.io.File.separator))
			base += java.io.File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * On success result.value holds five RecordSets: header, parameters, fields, summaries,
	 * objects. Any exception is formatted into message and false is returned.
	 */
	public boolean prepare(String crpId, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			NamedStatement namedStatement = new NamedStatement(TxUnit.
					getConnection());
			RecordSet crpData = new TransientRecordSet();
			namedStatement
					.prepare("SELECT CRP_NAME, PRIV_ID, SQL AS SRP_LST, MAX_ROWS," +
							" KEY_FML, VAL_FML, TD_KEY, TD_CODE_TBL," +
							" TD_ARG_TYPE, DFLT_TD, RPT_ID, DSP_MODE," +
							" DFLT_MDA_ID, DFLT_CHT_ID, REMARKS" +
							" FROM SYS_CRP WHERE CRP_ID = :CRP_ID");
			namedStatement.setString("CRP_ID", crpId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					crpData);
			// An unknown id fails with MSG_UNKNOWN_OBJECT, filled with the SYS_CRP caption and the
			// id.
			if (crpData.recordCount() == 0)
				throw new Exception(java.text.MessageFormat.format(DataModel.
						getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_CRP"), crpId));
			//Replace SRP_LST with simple SQL
			String SRPList = crpData.getRecord(0).getField("SRP_LST")
					.getString();
			// SRP_LST is kept only when its first nonblank line is {COMPLEX}, in any case; the
			// later nonblank lines are trimmed and joined by newlines. For example "\n{complex}\n
			// a \n\n b" becomes "a\nb". Text starting with anything else clears the field.
			java.io.BufferedReader reader = new java.io.BufferedReader(
					new java.io.StringReader(SRPList));
			StringBuffer simpleSQL = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				else if (simpleSQL == null) {
					// The first nonblank line decides: without the marker the loop stops at once
					// and simpleSQL stays null.
					if (line.equalsIgnoreCase("{COMPLEX}"))
						simpleSQL = new StringBuffer();
					else
						break;
					
				} else {
					if (simpleSQL.length() > 0)
						simpleSQL.append('\n');
					simpleSQL.append(line);
				}
			}
			reader.close();
			if(simpleSQL != null) {
				crpData.getRecord(0).getField("SRP_LST")
				.setString(simpleSQL.toString());
			} else {
				crpData.getRecord(0).getField("SRP_LST") .clear();
			}
			String privId = crpData.getRecord(0).getField("PRIV_ID").getString();
			SysUserPaHome uph = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// An empty PRIV_ID means the report needs no privilege; otherwise a failed check
			// aborts with validate's message.
			if (privId.length() > 0
					&& !uph.validate(null, privId, Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			//处理KEY_FML,VAL_FML中关于权限的设置问题
 			String[] keyFml = crpData.getRecord(0).getField("KEY_FML")
					.getString().split("\\|");
			String[] valFml = crpData.getRecord(0).getField("VAL_FML")
					.getString().split("\\|");
			// Both formulas are '|'-separated lists of "left=right" entries. They are rewritten
			// only when a removed field touched them.
			boolean keyMod = false, valMod = false;
			RecordSet parms = new TransientRecordSet();
			namedStatement
					.prepare("SELECT LINE_NUM, PARM_ID, PARM_NAME, PARM_RS_ID, DATA_TYPE, DATA_LEN,"
							+ " DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, IS_ARRAY, PARM_DFLT_SRC, DFLT_FML, EDT_FML"
							+ " FROM SYS_CRP_PARM WHERE CRP_ID = :CRP_ID AND VISIBLE = :VISIBLE ORDER BY LINE_NUM");
			namedStatement.setString("CRP_ID", crpId);
			namedStatement.setString("VISIBLE","T");
			ResultSet rs = namedStatement.executeQuery();
			// The format comes from the query metadata and is extended with PARM_VAL before rows
			// are appended, so each parameter row carries a value slot. clear(fmt) has to run
			// before appendFromResultSet.
			RecordFormat fmt = new RecordFormat("@");
			RecordSetHelper.loadFormatFromResultSet(rs.getMetaData(), fmt);
			// 为结果集添加一个PARM_VAL字段
			fmt.appendField(new RecordFieldFormat("PARM_VAL", "PARM_VAL",
					23, 0, 0));
			parms.clear(fmt);
			RecordSetHelper.appendFromResultSet(rs, parms);
			// 设置默认值
			for (int i = 0; i < parms.recordCount(); i++) {
				Record parmRec = parms.getRecord(i);
				String dfltSrc = parmRec.getField("PARM_DFLT_SRC").getString();
				String dfltFml = parmRec.getField("DFLT_FML").getString();
				// A default is applied only when both source and formula are nonempty. Source "V"
				// looks the formula up in VariableParser.defaultParser; any other source uses the
				// formula text as the value.
				if(dfltSrc.length() > 0 && dfltFml.length() > 0) {
					parmRec.getField("PARM_VAL").setString(
					(dfltSrc.equals("V") ? VariableParser.defaultParser.get(dfltFml) : dfltFml));
				}
			}
			RecordSet flds = new TransientRecordSet();
			namedStatement
					.prepare("SELECT LINE_NUM, FLD_ID, FLD_RS_ID, FLD_NAME, DATA_TYPE, DATA_LEN,"
							+ " DATA_DEC, WIDTH, CHAR_CASE, CODE_TBL, PRIV_ID"
							+ " FROM SYS_CRP_FLD WHERE CRP_ID = :CRP_ID"
							+ " ORDER BY LINE_NUM");
			namedStatement.setString("CRP_ID", crpId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					flds);
			// Walks backwards so that delete(i) never shifts rows not yet visited.
			for (int i = flds.recordCount() - 1; i >= 0; i--) {
				Record fldRec = flds.getRecord(i);
				String fldId = fldRec.getField("FLD_ID").getString();
				String fldPrivId = fldRec.getField("PRIV_ID").getString();
				if (fldPrivId.length() > 0
						&& !uph.validate(null, fldPrivId, Global.UNKNOWN_ID,
								message)) {
					flds.delete(i);
					for (int j = 0; j < keyFml.length; j++) {
						if (keyFml[j].length() == 0)
							continue;
						// A key entry is dropped whole when its left side is the field id or
						// starts with "id:". Otherwise the field is cut from the ';'-list on the
						// right; the added ';' lets the last item match. With field B, "A=B"
						// becomes "A" and "A=B;C" becomes "A=C;".
						String[] element = keyFml[j].split("=");
						if (element[0].equals(fldId)
								|| element[0].startsWith(fldId + ':')) {
							keyFml[j] = "";
							keyMod = true;
						} else if (element.length >= 2
								&& ( element[1] + ';').indexOf(fldId + ';') >= 0) {
							element[1] = ( element[1] + ';')
									.replaceAll(fldId + ';', "");
							keyFml[j] = element[0]
									+ (element[1].length() > 0 ? "=" + element[1]
											: "");
							keyMod = true;
						}
					}
					for (int j = 0; j < valFml.length; j++) {
						if (valFml[j].length() == 0)
							continue;
						String[] element = valFml[j].split("=");
						// Only the first value entry whose left side equals the field id is
						// blanked.
						if (element[0].equals(fldId)) {
							valFml[j] = "";
							valMod = true;
							break;
						}
					}
				}
			}
			// Rejoins the surviving nonempty entries with '|', so blanked slots leave no empty
			// separators.
			if (keyMod) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < keyFml.length; i++)
					if (keyFml[i].length() != 0) {
						if (sb.length() > 0)
							sb.append('|');
						sb.append(keyFml[i]);
					}
				crpData.getRecord(0).getField("KEY_FML").setString(sb.toString());
			}
			if (valMod) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < valFml.length; i++)
					if (valFml[i].length() != 0) {
						if (sb.length() > 0)
							sb.append('|');
						sb.append(valFml[i]);
					}
				crpData.getRecord(0).getField("VAL_FML").setString(sb.toString());
			}
			// Commits the edited SRP_LST, KEY_FML and VAL_FML values into the header record.
			crpData.getRecord(0).post();

			RecordSet sums = new TransientRecordSet();
			namedStatement
					.prepare("SELECT LINE_NUM, FLD_ID, FLD_NAME, FLD_RS_ID, DATA_TYPE, DATA_LEN, DATA_DEC, "
							+ "WIDTH, CHAR_CASE, SUM_OPR, EXPRESSION, PRIV_ID"
							+ " FROM SYS_CRP_SUM WHERE CRP_ID = :CRP_ID ORDER BY LINE_NUM");
			namedStatement.setString("CRP_ID", crpId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					sums);
			// Summary and object rows follow the same rule: rows with an empty PRIV_ID are always
			// kept.
			for (int i = sums.recordCount() - 1; i >= 0; i--) {
				Record sumRec = sums.getRecord(i);
				String sumPrivId = sumRec.getField("PRIV_ID").getString();
				if (sumPrivId.length() > 0
						&& !uph.validate(null, sumPrivId, Global.UNKNOWN_ID,
								message)) {
					sums.delete(i);
				}
			}
			
			RecordSet objs = new TransientRecordSet();
			namedStatement
					.prepare("SELECT OBJ_ID, OBJ_NAME, DSP_FML, KEY_FLDS, PRIV_ID"
							+ " FROM SYS_CRP_OBJ WHERE CRP_ID = :CRP_ID"
							+ " ORDER BY OBJ_ID");
			namedStatement.setString("CRP_ID", crpId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					objs);
			for (int i = objs.recordCount() - 1; i >= 0; i--) {
				Record objRec = objs.getRecord(i);
				String objPrivId = objRec.getField("PRIV_ID").getString();
				if (objPrivId.length() > 0
						&& !uph.validate(null, objPrivId, Global.UNKNOWN_ID,
								message)) {
					objs.delete(i);
				}
			}

			namedStatement.close();

			result.value = new RecordSet[] { crpData, parms, flds, sums, objs };

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * params must be a HashMap. "parameters" is a RecordSet with PARM_ID and PARM_VAL, "maxRows"
	 * is an optional Number, "saveToFile" is read with BoolStr, and "fileName" is optional.
	 * result.value becomes the result RecordSet, or the file name when saving.
	 */
	public boolean run(String crpId, Object params,
			VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			// The feature switch and the general run privilege are checked before any report data
			// is read.
			AttributeJudger.checkEnabled("WEB@SYSTEM.ANALYSIS");
			SysUserPaHome uph = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!uph.validate(null, "SYS_CUTE_REPORT_RUN", Global.UNKNOWN_ID,
					message))
				throw new Exception(message.value);
			HashMap<?, ?> p = (HashMap<?, ?>) params;
			RecordSet parms = (RecordSet) p.get("parameters");
			int maxRows = (p.get("maxRows") != null ? ((Number) p
					.get("maxRows")).intValue() : 0);
			boolean saveToFile = BoolStr.getBoolean((String)p.get("saveToFile"));
			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());
			RecordSet crpData = new TransientRecordSet();
			namedStatement
					.prepare("SELECT PRIV_ID, DS_ID, SQL, MAX_ROWS FROM SYS_CRP WHERE CRP_ID = :CRP_ID");
			namedStatement.setString("CRP_ID", crpId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					crpData);
			if (crpData.recordCount() == 0)
				throw new Exception(java.text.MessageFormat.format(DataModel.
						getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_CRP"), crpId));
			String privId = crpData.getRecord(0).getField("PRIV_ID")
					.getString();
			String dbId = crpData.getRecord(0).getField("DS_ID").getString();
			String sql = crpData.getRecord(0).getField("SQL").getString();
			int rowLimit = crpData.getRecord(0).getField("MAX_ROWS")
					.getInt();
			// A limit of zero or less means unlimited, and the report's MAX_ROWS caps the caller's
			// request. A caller asking 500 against a report limit of 200 gets 200; a caller asking
			// 0 also gets 200.
			if(rowLimit > 0) {
				if(maxRows <= 0) {
					maxRows = rowLimit;
				} else {
					maxRows = Math.min(maxRows, rowLimit);
				}
			}
			HashMap keysMap = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getKeysMap(new String[] { "MANDATORY_MAX_ROWS",
							"FILE_MODE_MAX_ROWS", "ANALYZATION_MONITOR",
							"ANALYZATION_DATA_FILE_SUFFIX" });
			int keysLimit = 0;
			// A missing or unparsable MANDATORY_MAX_ROWS leaves 0, meaning no system cap.
			try {
				keysLimit = Integer.parseInt((String)keysMap.get("MANDATORY_MAX_ROWS"));
			} catch (Exception e) {}
			// In file mode a nonempty FILE_MODE_MAX_ROWS replaces the limit so far rather than
			// lowering it, but the mandatory cap still applies afterwards. For example, report
			// 200, file mode 10000 and mandatory 5000 give 5000.
			if (saveToFile) {
				try {
					String fileLimitText = (String)keysMap.get("FILE_MODE_MAX_ROWS");
					if(fileLimitText.length() > 0)
						maxRows = Integer.parseInt(fileLimitText);
				} catch (Exception e) {}
			}
			if(keysLimit > 0) {
				if(maxRows <= 0) {
					maxRows = keysLimit;
				} else {
					maxRows = Math.min(maxRows, keysLimit);
				}
			}
			if (privId.length() > 0
					&& !uph.validate(null, privId, Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			// All parameters are loaded, hidden ones included. Hidden rows get no caller value but
			// still reach ParameterHandler with their default columns.
			namedStatement
					.prepare("SELECT PARM_ID, PARM_RS_ID, DATA_TYPE, DATA_LEN, DATA_DEC, VAL_REQD, IGN_EMP,"
							+ " IS_ARRAY, ITR_TYPE, PARM_DFLT_SRC, DFLT_FML, VISIBLE"
							+ " FROM SYS_CRP_PARM WHERE CRP_ID = :CRP_ID");
			namedStatement.setString("CRP_ID", crpId);
			ResultSet rs = namedStatement.executeQuery();
			RecordFormat fmt = new RecordFormat("@");
			RecordSetHelper.loadFormatFromResultSet(rs.getMetaData(), fmt);
			// 为结果集添加一个PARM_VAL字段
			fmt.appendField(new RecordFieldFormat("PARM_VAL", "PARM_VAL",
					23, 0, 0));
			RecordSet parmValues = new TransientRecordSet();
			parmValues.clear(fmt);
			RecordSetHelper.appendFromResultSet(rs, parmValues);
			// 对Report Parameters的处理
			for (int i = 0; i < parmValues.recordCount(); i++) {
				Record parmValue = parmValues.getRecord(i);
				String parmId = parmValue.getField("PARM_ID").getString();
				String parmRsId = parmValue.getField("PARM_RS_ID").getString();
				// A nonempty PARM_RS_ID overrides the stored type, length and decimals with those
				// of the format built from it.
				if (parmRsId.length() > 0) {
					RecordFieldFormat fmt2 = new RecordFieldFormat(parmRsId);
					parmValue.getField("DATA_TYPE").setString(DataType.getDescription(fmt2.getType()));
					parmValue.getField("DATA_LEN").setInt(fmt2.getLength());
					parmValue.getField("DATA_DEC").setInt(fmt2.getDecimal());
				}
				if(BoolStr.getBoolean(parmValue.getField("VISIBLE").getString())) {
					// Caller values are matched by PARM_ID; an unmatched visible parameter keeps
					// PARM_VAL unset.
					int idx = parms.locate(0, "PARM_ID", parmId, 0);
					if (idx >= 0) {
						parmValue.getField("PARM_VAL").setString(
								parms.getRecord(idx).getField("PARM_VAL").getString());
					}					
				}
			}
			//获取SYS_CRP_FLD中的数据
			RecordSet flds = new TransientRecordSet();
			namedStatement
					.prepare("SELECT LINE_NUM, FLD_ID, FLD_RS_ID, FLD_NAME, DATA_TYPE,"
							+ " DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, PRIV_ID"
							+ " FROM SYS_CRP_FLD WHERE CRP_ID = :CRP_ID"
							+ " ORDER BY LINE_NUM");
			namedStatement.setString("CRP_ID", crpId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					flds);
			RecordFormat resultFmt = new RecordFormat("@");
			// A field that fails its privilege check is left out of the result format entirely.
			// Otherwise its format comes from FLD_RS_ID, renamed to FLD_ID and labelled by a
			// nonempty FLD_NAME. Without FLD_RS_ID it is built from the stored columns: a null
			// WIDTH passes -1, and CHAR_CASE "U" or "L" selects upper or lower case, any other
			// value normal.
			for (int i = 0; i < flds.recordCount(); i++) {
				Record fldRec = flds.getRecord(i);
				String fldPrivId = fldRec.getField("PRIV_ID").getString();
				if (fldPrivId.length() > 0
						&& !uph.validate(null, fldPrivId, Global.UNKNOWN_ID, message))
					continue;
				RecordFieldFormat fldInfo;
				String fldId = fldRec.getField("FLD_ID").getString();
				String fldRsId = fldRec.getField("FLD_RS_ID").getString();
				if (fldRsId.length() > 0) {
					fldInfo = new RecordFieldFormat(fldRsId);
					fldInfo.setName(fldId);
					if (fldRec.getField("FLD_NAME").getString().length() > 0)
						fldInfo.setLabel(fldRec.getField("FLD_NAME")
								.getString());
				} else {
					String fldName = fldRec.getField("FLD_NAME").getString();
					String dataType = fldRec.getField("DATA_TYPE").getString();
					int dataLen = fldRec.getField("DATA_LEN").getInt();
					int dataDec = fldRec.getField("DATA_DEC").getInt();
					int width = fldRec.getField("WIDTH").isNull() ? -1 : fldRec.getField("WIDTH").getInt();
					String charCase = fldRec.getField("CHAR_CASE").getString();
					fldInfo = new RecordFieldFormat(fldId, fldName, DataType
							.getType(dataType), dataLen, dataDec, width,
							"U".equals(charCase) ? CharacterCase.upperCase
									: "L".equals(charCase) ? CharacterCase.lowerCase
											: CharacterCase.normal);
				}
				resultFmt.appendField(fldInfo);
			}
			//获取返回的数据
			RecordSet results = new TransientRecordSet();
			results.clear(resultFmt);

			// Parameter values are substituted into the report SQL. A positive limit is prefixed
			// as, for example, "{TOP=5000}SELECT ...".
			sql = ParameterHandler.parse(sql, parmValues,
					VariableParser.defaultParser);
			if (maxRows > 0)
				sql = "{TOP=" + maxRows + "}" + sql;
			// A nonempty DS_ID runs the query on that data source's connection instead of the
			// transaction's default one.
			if(dbId != null && dbId.length() > 0) {
				//连接到其他的数据库
				namedStatement = new NamedStatement(TxUnit.getConnection(dbId));
			} 
			namedStatement.prepare(sql);
			PatternedCodeTable table = null;
			// An empty ANALYZATION_MONITOR leaves table null, which turns off the timing log in
			// the finally block.
			String alz = (String) keysMap.get("ANALYZATION_MONITOR");
			if(alz.length() > 0) {
				table = new PatternedCodeTable(alz);
			}
			// The suffix is lowercased, and an empty setting falls back to "datx".
			String suffix = ((String) keysMap.get("ANALYZATION_DATA_FILE_SUFFIX")).toLowerCase();
			if(suffix.length() == 0)
				suffix = "datx";
			SysInformation si = (SysInformation)WaiterFactory.getWaiter(SysInformation.class);
			java.util.Date now = si.now();
			java.io.File file = null;
			if(saveToFile) {
				// Without a caller name the file is named "CRP-<id>-<yyyyMMdd-HHmmss>.<suffix>".
				// Names that resolve outside the system file folder, such as "../x", are rejected
				// before any query runs.
				String fname = (String)p.get("fileName");
				if(fname == null || fname.length() == 0)
					fname = ("CRP-" + crpId + "-" +
							new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + "." + suffix);
				String path = ((SysFileHome)WaiterFactory.getWaiter(SysFileHome.class)).getPath(false, true);
				file = new java.io.File(path + java.io.File.separator + fname);
				if(!isWithinFolder(new java.io.File(path + java.io.File.separator), file))
					throw new Exception(MessageFormat.format(messageBundle.getString("MSG_FAILED_TO_CREATE_FILE"), fname));
			}
			// cancelled is set when the query or the write throws, and the exception is rethrown
			// for the outer catch to format. The finally block still closes the statement and
			// writes the log.
			boolean cancelled = false;
			try {
				RecordSetHelper.appendFromResultSet(namedStatement.executeQuery(), results, null, null, maxRows);
				if(!saveToFile) {
					result.value = results;
				} else {
					// An existing file is deleted and recreated; failure at either step raises a
					// message from the bundle.
					if(file.exists() && !file.getAbsoluteFile().delete())
						throw new Exception(MessageFormat.format(messageBundle.getString("MSG_FAILED_TO_DELETE_FILE"), file.getName()));
					if(!file.createNewFile())
						throw new Exception(MessageFormat.format(messageBundle.getString("MSG_FAILED_TO_CREATE_FILE"), file.getName()));
					// Only names ending in ".datx" get the marshalled bytes inside one zip entry
					// named "data"; other names get the raw bytes.
					boolean isZipFile = file.getName().toLowerCase().endsWith(".datx");
					FileOutputStream fout = new FileOutputStream(file);
					try {
						java.util.zip.ZipOutputStream zout = null;
						if(isZipFile) {
							zout = new java.util.zip.ZipOutputStream(new FileOutputStream(file));
							zout.putNextEntry(new java.util.zip.ZipEntry("data"));
						}
						(isZipFile ? zout : fout).write(results.marshal());
						if(isZipFile) {
							zout.closeEntry();
							zout.finish();
							zout.close();
						}
					} finally {
						fout.close();
					}
					result.value = file.getName();
				}
			} catch (Exception e) {
				cancelled = true;
				throw e;
			} finally {
				namedStatement.close();
				// The monitor pattern is keyed by "CRP", the cancel flag and the id, with elapsed
				// whole seconds; integer division turns 2999 ms into 2. A log row is written only
				// when the returned flag reads true.
				if(table != null) {
					java.util.Date end = si.now();
					String flag = table.get(new String[]{"CRP", cancelled ? "T" : "F", crpId}, 
							new java.math.BigDecimal[]{new java.math.BigDecimal((end.getTime() - now.getTime()) / 1000)});
					if(BoolStr.getBoolean(flag)) {
						SysAnalyzationLogHome ah = (SysAnalyzationLogHome)WaiterFactory.getWaiter(SysAnalyzationLogHome.class);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ALZ_TYPE", "CRP");
						map.put("ALZ_ID", crpId);
						map.put("FROM_TIME", now);
						map.put("TO_TIME", end);
						map.put("CANCELLED", cancelled ? "T" : "F");
						ah.log(map);
					}
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
