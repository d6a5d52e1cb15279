/*
 * Composes and runs the SQL for an analysis model stored in SYS_ALM tables, and reads, saves and
 * removes the model's templates stored in SYS_ATP tables. composeModel does the core work: it
 * loads the model, its parameters, entities and fields, and the chosen template. It builds a
 * relation tree through createEntityNode and joinRelations, which call back into composeModel for
 * entities that are themselves models. It also builds the field and sort lists and derives the
 * empty result record set whose columns the query fills. run checks rights, calls composeModel,
 * executes the query on the model's data source, and returns the rows or writes them to a file.
 * prepare, prepareTemplet, saveTemplet and removeTemplet read or maintain the metadata, and every
 * public method reports failure by returning false with a formatted message.
 */
package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.CalculateFieldNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.FieldList;
import com.jalratro.econnect.condutil.RelationJointNode;
import com.jalratro.econnect.condutil.RelationLeafNode;
import com.jalratro.econnect.condutil.RelationNode;
import com.jalratro.econnect.condutil.SimpleFieldNode;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.TokenParser;
import com.jalratro.workbench.analysis.homeintf.ModelAnalyzerHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.maintenance.homeintf.SysFileHome;
import com.jalratro.workbench.monitor.homeintf.SysAnalyzationLogHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ModelAnalyzerWaiter implements ModelAnalyzerHome {
	/**
	 * Messages for model-structure and file errors come from a bundle named Res in this class's
	 * package; if the bundle cannot be found, the class fails to initialise.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ModelAnalyzerWaiter.class.getPackage().getName() + ".Res");
	
	/**
	 * Turns one SYS_ALM_ENT row into a leaf of the relation tree, named by ENT_ID. Type T uses
	 * table TBL_ID directly. Type M composes sub-model SUB_ALM_ID with template SUB_ATP_NUM in
	 * internal mode and wraps the resulting SQL in parentheses as a derived table. Type S wraps
	 * the row's own SQL after ParameterHandler.parse. Any other type throws
	 * IllegalArgumentException, which aborts the whole composition. For example, an M row with
	 * SUB_ALM_ID 'B' gives a leaf whose source is '(' + SQL of model B + ')'.
	 */
	private RelationLeafNode createEntityNode(Record relation,
			RecordSet parameters,
			HashMap<String, Object> options) throws Exception {
		String entId = relation.getField("ENT_ID").getString();
		String entType = relation.getField("ENT_TYPE").getString();
		String tblId = relation.getField("TBL_ID").getString();
		String subAlmId = relation.getField("SUB_ALM_ID").getString();
		String subAtpNum = relation.getField("SUB_ATP_NUM").getString();
		String sql = relation.getField("SQL").getString();
		
		if (entType.equals("T")) {
			return new RelationLeafNode(entId, tblId);
		} else if (entType.equals("M")) {
			// Only the template number and the caller's original parameters go down. Because
			// internal mode drops filter, sort and row limits, the sub-query carries just its
			// template's bound and fields.
			HashMap<String, Object> rsOptions = new HashMap<String, Object>();

			rsOptions.put("atpNumber", subAtpNum);
			rsOptions.put("parameters", options.get("parameters"));
			
			HashMap<String, Object> map = composeModel(true, subAlmId,
					rsOptions);
			
			String subSql = (String) map.get("sql");

			return new RelationLeafNode(entId, "(" + subSql + ")");
		} else if (entType.equals("S")) {
			// The stored SQL is run through ParameterHandler.parse with the model's resolved
			// parameter rows before it is wrapped as a derived table.
			return new RelationLeafNode(entId,
					"(" + ParameterHandler.parse(sql, parameters,
						VariableParser.defaultParser) + ")");
		} else {
			throw new IllegalArgumentException("Invalid entity type: "
					+ entType);
		}
	}
	
	/**
	 * Attaches every entity whose REL_ENT_ID equals currentEntId to the tree built so far,
	 * recursing into each attached entity so its children join right after it. It relies on
	 * relations being ordered by parent key, which composeModel guarantees. That ordering lets
	 * locate find the first child and lets the loop stop at the first row with another parent.
	 * Each joint takes the previous tree as its left side, so for root A with children B and C,
	 * and B's child D, the result is ((A join B) join D) join C.
	 */
	private RelationNode joinRelations(RelationNode root,
			String currentEntId, RecordSet relations,
			RecordSet parameters, HashMap<String, Object> options)
			throws Exception {
		int iParent = relations.locate(0, "REL_ENT_ID", currentEntId, 0);
		// No child rows (a negative locate result) leaves the tree unchanged; this ends the
		// recursion at leaf entities.
		if (iParent < 0)
			return root;

		RelationNode node = root;
		for (int r = iParent; r < relations.recordCount(); r++) {
			Record relation = relations.getRecord(r);

			if (!relation.getField("REL_ENT_ID").getString()
					.equals(currentEntId))
				break;

			RelationLeafNode entityNode = createEntityNode(relation,
					parameters, options);

			// REL_COND is always parenthesised. A non-empty FLTR_COND is parameter-parsed and
			// ANDed in, so REL_COND 'A.K=B.K' with a filter becomes '((A.K=B.K) AND (<parsed
			// filter>))'.
			String condition = "("
					+ relation.getField("REL_COND").getString() + ")";
			String filter = relation.getField("FLTR_COND")
					.getString();
			if (filter.length() > 0) {
				condition = "("
						+ condition
						+ " AND ("
						+ ParameterHandler.parse(filter, parameters,
								VariableParser.defaultParser) + "))";
			}
			
			RelationJointNode jointNode = new RelationJointNode(node, entityNode,
					relation.getField("REL_TYPE").getString(), condition);
			
			// The returned subtree, including this entity's descendants, becomes the left side for
			// the next sibling.
			node = joinRelations(jointNode, entityNode.name, relations,
					parameters, options);
		}

		return node;
	}

	/**
	 * Converts template field rows into the FieldList handed to ProvideHelper.composeSql, keeping
	 * row order. Kind S becomes a plain column node. Kind C becomes a calculated node with an
	 * aggregate mapped from SUM_OPR. Rows of any other kind are dropped silently.
	 */
	private FieldList buildFieldList(RecordSet fields) {
		FieldList fieldNodes = new FieldList();
		
		for (int i = 0; i < fields.recordCount(); i++) {
			Record field = fields.getRecord(i);
			
			String fldId = field.getField("FLD_ID").getString();
			String fldKind = field.getField("FLD_KIND").getString();
			String sumOpr = field.getField("SUM_OPR").getString();
			String expression = field.getField("EXPRESSION")
					.getString();
			
			if (fldKind.equals("S")) {
				fieldNodes.add(new SimpleFieldNode(fldId));
			} else if (fldKind.equals("C")) {
				// CNT and RWC both map to COUNT, but RWC replaces the expression with the constant
				// 1, so it counts every row instead of non-null expression values. An empty or
				// unknown SUM_OPR gives an empty aggregate name.
				String aggregate;
				
				if (sumOpr.equals("SUM")) {
					aggregate = "SUM";
				} else if (sumOpr.equals("CNT")) {
					aggregate = "COUNT";				
				} else if (sumOpr.equals("MAX")) {
					aggregate = "MAX";
				} else if (sumOpr.equals("MIN")) {
					aggregate = "MIN";
				} else if (sumOpr.equals("AVG")) {
					aggregate = "AVG";
				} else if (sumOpr.equals("RWC")) {
					aggregate = "COUNT";
					expression = "1";
				} else {
					aggregate = "";
				}
				
				fieldNodes.add(new CalculateFieldNode(fldId, aggregate, expression));
			}
		}
		
		return fieldNodes;
	}
	
	/**
	 * Sort rows become sort nodes in their given order, and TREND is passed through untranslated.
	 */
	private SortList buildSortList(RecordSet sorts) {
		SortList sortNodes = new SortList();
		
		for (int i = 0; i < sorts.recordCount(); i++) {
			Record sort = sorts.getRecord(i);
			
			String fldId = sort.getField("FLD_ID").getString();
			String trend = sort.getField("TREND").getString();
			
			sortNodes.add(new SortNode(fldId, trend));
		}
		
		return sortNodes;
	}
	
	/**
	 * Builds the SQL for model almId. For external calls it also builds the empty result record
	 * set that describes the columns. Options may carry parameters, fields, bound, filter, sort,
	 * userId, atpNumber, dsId, maxRows and saveToFile; external calls also write the model's dsId
	 * back into options. The returned map always holds sql, and for external calls also dsId,
	 * maxRows and resultRs.
	 */
	private HashMap<String, Object> composeModel(boolean internalUse,
			String almId, HashMap<String, Object> options) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		RecordSet parameters = (RecordSet) options.get("parameters");
		RecordSet fields = (RecordSet) options.get("fields");
		ConditionTree bound = (ConditionTree) options.get("bound");
		ConditionTree filter = (ConditionTree) options.get("filter");
		SortList sort = (SortList) options.get("sort");
		BigDecimal userId = (BigDecimal) options.get("userId");
		String atpNumber = (String) options.get("atpNumber");
		String dsId = (String) options.get("dsId");
		// A missing maxRows counts as 0, which everywhere in this method means no row limit.
		int maxRows = options.get("maxRows") == null ? 0 :
			((Number) options.get("maxRows")).intValue();
		// saveToFile matters only for external calls with a template, where it brings the
		// file-mode row limit into play.
		boolean saveToFile = BoolStr.getBoolean((String) options
				.get("saveToFile"));

		if (internalUse) {
			// Internal calls always read templates of the global user and must name a template,
			// because sub-models have no runtime arguments of their own.
			userId = Global.GLOBAL_ID;
			
			if (atpNumber == null) {
				throw new IllegalArgumentException();
			}
			
			// Ignore runtime, runtime related arguments when internalUse is true
			filter = null;
			sort = null;
			maxRows = 0;
		} else {
			// External callers that give no userId act as the session user, which selects that
			// user's rows in SYS_ATP.
			if (userId == null) {
				userId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			}
		}

		// This one statement is reused for every metadata query below; each prepare replaces the
		// previous query. It is closed only after the SQL is composed, because composeSql may need
		// its DBMS.
		NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());
		RecordSet rows = new TransientRecordSet();
		String privId;

		// SYS_ALM
		statement
				.prepare("SELECT PRIV_ID, DS_ID, FLTR_COND FROM SYS_ALM WHERE ALM_ID = :ALM_ID");
		statement.setString("ALM_ID", almId);
		RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);
		// An unknown model aborts with the generic unknown-object sentence, filled with the
		// SYS_ALM caption and the id.
		if (rows.recordCount() == 0) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
					.getCaption("SYS_ALM"), almId));
		}
		privId = rows.getRecord(0).getField("PRIV_ID").getString();
		// Only external calls take the model's data source. Internal calls pass no dsId, so
		// sub-model SQL is composed for the default connection's DBMS.
		if (!internalUse) {
			dsId = rows.getRecord(0).getField("DS_ID").getString();
			options.put("dsId", dsId);
		}
		String almFilter = rows.getRecord(0).getField("FLTR_COND")
				.getString();

		SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// One holder collects the message from each privilege check; only failures that throw pass
		// it on to the caller.
		VariantHolder<String> message = new VariantHolder<String>();

		// Validate SYS_ALM privId
		if (!internalUse) {
			// An empty PRIV_ID means the model needs no privilege to run.
			String thisPrivId = privId;
			if (thisPrivId.length() > 0) {
				if (!sysUserPaHome.validate(null, thisPrivId, Global.UNKNOWN_ID,
						message)) {
					throw new Exception(message.value);
				}
			}
		}
		
		// SYS_ATP
		if (atpNumber != null) {
			// Without a template number, the bound, fields, filter, sort and row limit come only
			// from options. No template or mandatory row cap applies in that case, and the caller
			// must supply fields, because the later loops read them.
			rows = new TransientRecordSet();
			statement
					.prepare("SELECT PRIV_ID, BND_TREE, COND_TREE, MAX_ROWS FROM SYS_ATP WHERE ALM_ID = :ALM_ID AND USER_ID = :USER_ID AND ATP_NUM = :ATP_NUM");
			statement.setString("ALM_ID", almId);
			statement.setBigDecimal("USER_ID", userId);
			statement.setString("ATP_NUM", atpNumber);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);
			// The template is looked up by model, user and number, so a user template and a global
			// template with the same number are distinct rows.
			if (rows.recordCount() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_ATP"), atpNumber));
			}
	
			// Validate SYS_ALM privId again
			if (!internalUse) {
				String thisPrivId = privId;
				if (thisPrivId.length() > 0) {
					if (!sysUserPaHome.validate(null, thisPrivId,
							Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
				}
			}
	
			// Check template's bound
			boolean hasSystemDefineRight = sysUserPaHome.validate(null,
					"SYS_ANALYSIS_TEMPLET_SYSTEM_DEFINE", Global.UNKNOWN_ID, message);
			// The stored bound is used when the caller supplies none, or when a global template
			// runs for a user without the system-define right. Only holders of that right can
			// therefore replace a global template's bound at run time.
			if (bound == null || (userId.compareTo(Global.GLOBAL_ID) == 0 && !hasSystemDefineRight)) {
				bound = new ConditionTree();
				bound.unmarshal(rows.getRecord(0).getField("BND_TREE")
						.getString().getBytes());
			}
	
			// SYS_ATP_FLD
			if (internalUse || fields == null) {
				// Internal use always takes the template's fields. External callers may supply
				// their own rows, but these must carry the same columns as this query, because
				// buildFieldList and the structure loop read them.
				fields = new TransientRecordSet();
				statement
						.prepare("SELECT LINE_NUM, FLD_ID, FLD_KIND, FLD_RS_ID, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, CODE_TBL, SUM_OPR, EXPRESSION"
								+ " FROM SYS_ATP_FLD WHERE ALM_ID = :ALM_ID AND USER_ID = :USER_ID AND ATP_NUM = :ATP_NUM"
								+ " ORDER BY LINE_NUM");
				statement.setString("ALM_ID", almId);
				statement.setBigDecimal("USER_ID", userId);
				statement.setString("ATP_NUM", atpNumber);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						fields);
			}
	
			// Use runtime filter, sort and recordset maximum rows
			if (!internalUse) {
				// Template's filter will be overrode by runtime args
				if (filter == null) {
					// The template filter applies only when the caller supplied none; a runtime
					// filter replaces it completely instead of being combined with it.
					filter = new ConditionTree();
					filter.unmarshal(rows.getRecord(0).getField("COND_TREE")
							.getString().getBytes());
				}
	
				// Template's sort will be overrode by runtime args
				if (sort == null) {
					// Sorts are loaded only when none were given, and buildSortList keeps their
					// LINE_NUM order.
					TransientRecordSet sorts = new TransientRecordSet();
					statement
							.prepare("SELECT FLD_ID, LINE_NUM, TREND"
									+ " FROM SYS_ATP_SORT WHERE ALM_ID = :ALM_ID AND USER_ID = :USER_ID AND ATP_NUM = :ATP_NUM"
									+ " ORDER BY LINE_NUM");
					statement.setString("ALM_ID", almId);
					statement.setBigDecimal("USER_ID", userId);
					statement.setString("ATP_NUM", atpNumber);
					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							sorts);
	
					sort = buildSortList(sorts);
				}

				// Template's recordset maximum rows will be further limited
				// by run time arg
				int maxRowsParameter = rows.getRecord(0).getField("MAX_ROWS")
						.getInt();
				// A positive template MAX_ROWS caps the runtime value. Runtime 500 with template
				// 200 gives 200, and runtime 0 with template 200 also gives 200. A template value
				// of 0 leaves the runtime value unchanged.
				if (maxRowsParameter > 0) {
					if (maxRows <= 0) {
						maxRows = maxRowsParameter;
					} else {
						maxRows = Math.min(maxRows, maxRowsParameter);
					}
				}

				// Both system parameters are fetched in one call and read as strings from the
				// returned map.
				HashMap sysParameterMap = ((SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class)).getKeysMap(
						new String[] { "MANDATORY_MAX_ROWS",
								"FILE_MODE_MAX_ROWS" });

				// Will be further limited by mandatory maximum rows parameter
				int mandatoryMaxRows = 0;
				
				// A missing or non-numeric MANDATORY_MAX_ROWS is ignored and leaves 0, which means
				// no mandatory cap.
				try {
					mandatoryMaxRows = Integer.parseInt((String) sysParameterMap
							.get("MANDATORY_MAX_ROWS"));
				} catch (Exception e) {
				}
				
				// Save to file, may be replaced by file mode
				// maximum rows parameter
				if (saveToFile) {
					// In file mode a non-empty FILE_MODE_MAX_ROWS replaces the limit computed so
					// far instead of capping it. A missing value throws inside this try and is
					// ignored, so the earlier limit stays.
					try {
						String fileModeMaxRows = (String) sysParameterMap
								.get("FILE_MODE_MAX_ROWS");
						if (fileModeMaxRows.length() > 0) {
							maxRows = Integer.parseInt(fileModeMaxRows);
						}
					} catch (Exception e) {
					}
				}

				// Apply mandatory maximum rows parameter
				if (mandatoryMaxRows > 0) {
					// The mandatory cap is applied last, so it bounds every earlier choice, file
					// mode included: file mode 100000 with mandatory 50000 gives 50000.
					if (maxRows <= 0) {
						maxRows = mandatoryMaxRows;
					} else {
						maxRows = Math.min(maxRows, mandatoryMaxRows);
					}					
				}
			}
		}

		// SYS_ALM_PARM
		statement
				.prepare("SELECT PARM_ID, PARM_RS_ID, DATA_TYPE, DATA_LEN, DATA_DEC, VAL_REQD, IGN_EMP, IS_ARRAY, ITR_TYPE, PARM_DFLT_SRC, DFLT_FML, VISIBLE FROM SYS_ALM_PARM WHERE ALM_ID = :ALM_ID");
		// Parameters are loaded into a format built from the query's own columns plus a PARM_VAL
		// column. The set is cleared with that format before rows are appended, so every row has a
		// PARM_VAL slot for the loop below.
		statement.setString("ALM_ID", almId);
		ResultSet parmResultSet = statement.executeQuery();
		RecordFormat parmFormat = new RecordFormat("@");
		RecordSetHelper.loadFormatFromResultSet(parmResultSet.getMetaData(),
				parmFormat);
		parmFormat.appendField(new RecordFieldFormat("PARM_VAL", "PARM_VAL",
				23, 0, 0));
		RecordSet parmRows = new TransientRecordSet();
		parmRows.clear(parmFormat);
		RecordSetHelper.appendFromResultSet(parmResultSet, parmRows);

		for (int row = 0; row < parmRows.recordCount(); row++) {
			Record parmRow = parmRows.getRecord(row);
			String parmId = parmRow.getField("PARM_ID").getString();
			String paramRecordSetId = parmRow.getField("PARM_RS_ID")
					.getString();
			// When PARM_RS_ID is set, the type description, length and decimals come from the
			// RecordFieldFormat built from that id, overriding the stored columns.
			if (paramRecordSetId.length() > 0) {
				RecordFieldFormat fieldFormat = new RecordFieldFormat(
						paramRecordSetId);
				parmRow.getField("DATA_TYPE").setString(
						DataType.getDescription(fieldFormat.getType()));
				parmRow.getField("DATA_LEN")
						.setInt(fieldFormat.getLength());
				parmRow.getField("DATA_DEC").setInt(
						fieldFormat.getDecimal());
			}

			// Only visible parameters take a value from the caller, matched by PARM_ID; hidden and
			// unmatched parameters keep an empty PARM_VAL. The caller's parameters set must be
			// present whenever any parameter is visible.
			if (BoolStr.getBoolean(parmRow.getField("VISIBLE").getString())) {
				int iParameter = parameters.locate(0, "PARM_ID", parmId, 0);
	
				if (iParameter >= 0) {
					Record parameter = parameters.getRecord(iParameter);
					parmRow.getField("PARM_VAL")
							.setString(parameter.getField("PARM_VAL")
									.getString());
				}
			}
		}

		// SYS_ALM_ENT
		statement
				.prepare("SELECT COUNT(*) AS CNT FROM SYS_ALM_ENT WHERE ALM_ID = :ALM_ID AND (REL_ENT_ID IS NULL OR $STRLEN$(REL_ENT_ID) = 0)");
		// Exactly one entity must have a null or empty REL_ENT_ID. Zero or several roots abort
		// with the matching bundle message before any entity is loaded.
		statement.setString("ALM_ID", almId);
		ResultSet countResultSet = statement.executeQuery();
		countResultSet.next();
		int count = countResultSet.getInt("CNT");
		if (count == 0) {
			throw new Exception(MessageFormat.format(resourceBundle
					.getString("MSG_NO_ROOT_ENTITY_FOUND_IN_MODEL"), almId));
		}
		if (count > 1) {
			throw new Exception(MessageFormat.format(resourceBundle
					.getString("MSG_MORE_THAN_ONE_ROOT_ENTITY_FOUND_IN_MODEL"),
					almId));
		}
		countResultSet.close();

		// Load entities. Sorted so that the root entity, which has no
		// REL_ENT_ID, comes first.
		rows = new TransientRecordSet();
		// The key is '#' followed by the parent id. The root's key is '#' alone and sorts before
		// every '#'+id key, and rows with the same parent sit together, which joinRelations
		// depends on.
		statement
				.prepare("SELECT LINE_NUM, ENT_ID, ENT_TYPE, TBL_ID, SUB_ALM_ID, SUB_ATP_NUM, SQL, REL_ENT_ID, REL_TYPE, REL_COND, FLTR_COND,"
						+ " '#' $+$ $IIF$(REL_ENT_ID IS NULL, '', REL_ENT_ID) AS SORT_FLD"
						+ " FROM SYS_ALM_ENT WHERE ALM_ID = :ALM_ID"
						+ " ORDER BY '#' $+$ $IIF$(REL_ENT_ID IS NULL, '', REL_ENT_ID), LINE_NUM, ENT_ID");
		statement.setString("ALM_ID", almId);
		RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);
		if (rows.recordCount() == 0) {
			throw new Exception(MessageFormat.format(resourceBundle
					.getString("MSG_NO_ENTITY_FOUND_IN_MODEL"), almId));
		}
		// If the first sorted row still has a parent, no row had an empty parent key, so the model
		// is reported as having no root.
		Record relation = rows.getRecord(0);
		if (relation.getField("REL_ENT_ID").getString().length() > 0) {
			throw new Exception(MessageFormat.format(resourceBundle
					.getString("MSG_NO_ROOT_ENTITY_FOUND_IN_MODEL"), almId));
		}
		// Entity nodes get parmRows, this model's resolved parameters, while options still carries
		// the caller's raw parameters for any sub-model.
		RelationLeafNode rootNode = createEntityNode(relation, parmRows, options);
		// The root entity has no join condition, so its FLTR_COND is kept here and later merged
		// into the WHERE clause.
		String condition = relation.getField("FLTR_COND").getString();
		RelationNode joinNode = joinRelations(rootNode, rootNode.name, rows,
				parmRows, options);

		// SYS_ALM_FLD
		RecordSet allRows = new TransientRecordSet();
		statement
				.prepare("SELECT ENT_ID, FLD_ID, FLD_RS_ID, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, PRIV_ID"
						+ " FROM SYS_ALM_FLD WHERE ALM_ID = :ALM_ID"
						+ " ORDER BY ENT_ID, LINE_NUM");
		statement.setString("ALM_ID", almId);
		RecordSetHelper.loadFromResultSet(statement.executeQuery(), allRows);
		// fldSources maps each bare field id to ENT_ID.FLD_ID. Rows are ordered by ENT_ID, so when
		// an id repeats across entities the last entity wins. hiddenFields lists fields whose
		// PRIV_ID the user fails, under both the qualified and the bare name, and serves only as a
		// key set.
		HashMap<String, String> fldSources = new HashMap<String, String>();
		HashMap<String, String> hiddenFields = new HashMap<String, String>();
		for (int r = 0; r < allRows.recordCount(); r++) {
			Record aRow = allRows.getRecord(r);
			String thisEntId = aRow.getField("ENT_ID").getString();
			String thisFldId = aRow.getField("FLD_ID").getString();
			String thisPrivId = aRow.getField("PRIV_ID")
					.getString();
			if (thisPrivId.length() > 0) {
				if (!sysUserPaHome.validate(null, thisPrivId, Global.UNKNOWN_ID,
						message)) {
					hiddenFields.put(thisEntId + "." + thisFldId, null);
					hiddenFields.put(thisFldId, null);
				}
			}
			fldSources.put(thisFldId, thisEntId + "." + thisFldId);
		}

		// Compose condition and sql
		String whereClause = almFilter;
		// The model filter and the root filter are ANDed, each in parentheses, so 'X>0' and 'Y=1'
		// give '(X>0) AND (Y=1)'. Parameters are parsed once over the combined text, and an empty
		// clause is passed on unparsed.
		if (condition.length() > 0) {
			if (whereClause.length() > 0) {
				whereClause = "(" + whereClause + ") AND (" + condition + ")";
			} else {
				whereClause = condition;
			}
		}
		if (whereClause.length() > 0) {
			whereClause = ParameterHandler.parse(whereClause, parmRows,
					VariableParser.defaultParser);
		}

		// A template simple field whose trimmed EXPRESSION differs from its id is an alias. Its
		// entry in fldSources is set to that expression for composeSql; for example, id TOTAL with
		// expression ORD.AMT maps TOTAL to ORD.AMT.
		for (int r = 0; r < fields.recordCount(); r++) {
			Record field = fields.getRecord(r);
			if (field.getField("FLD_KIND").getString().equals("S")) {
				String fldId = field.getField("FLD_ID").getString().trim();
				String expression = field.getField("EXPRESSION")
						.getString().trim();

				if (expression.length() > 0 && !expression.equals(fldId)) {
					fldSources.put(fldId, expression);					
				}
			}
		}

		HashMap<String, Object> sqlOptions = new HashMap<String, Object>();
		sqlOptions.put("fields", buildFieldList(fields));
		sqlOptions.put("bound", bound);
		sqlOptions.put("filter", filter);
		sqlOptions.put("sort", sort);
		// The TOP marker is passed to composeSql only when a positive limit exists; otherwise it
		// is null.
		String topClause = null;
		if (maxRows > 0) {
			topClause = "{TOP=" + maxRows + "}";
		}
		// The SQL is composed for the target data source's DBMS. A statement on that source is
		// opened only to report its DBMS and is closed right after composition, followed by the
		// shared metadata statement.
		NamedStatement currentStatement = statement;
		if (dsId != null && dsId.length() > 0) {
			currentStatement = new NamedStatement(TxUnit.getConnection(dsId));
		}
		String sql = ProvideHelper.composeSql(currentStatement
				.getDbms(), joinNode, whereClause, sqlOptions,
				fldSources, topClause);
		if (currentStatement != statement) {
			currentStatement.close();
		}
		statement.close();

		RecordSet dynamicRecordSet = null;
		// The result structure is built only for external calls. It lists, in template order, the
		// fields that pass the privilege and reference checks below.
		if (!internalUse) {
			RecordFormat structure = new RecordFormat("@");
			for (int r = 0; r < fields.recordCount(); r++) {
				Record field = fields.getRecord(r);
				String fldId = field.getField("FLD_ID").getString();
				String expression = field.getField("FLD_NAME")
						.getString();
				String fldKind = field.getField("FLD_KIND").getString();
				String subExpression = field.getField("EXPRESSION")
						.getString();
	
				// A simple field's source is resolved in steps. An empty EXPRESSION means the
				// field id itself, and a hidden name drops the column. An unqualified name is
				// looked up in fldSources and falls back to the id. Only a name of exactly two
				// dot-separated parts that exists in SYS_ALM_FLD adds a column: 'ORD.AMT' looks up
				// ENT_ID ORD and FLD_ID AMT, while a three-part or unknown name adds nothing.
				if (fldKind.equals("S")) {
					if (subExpression.length() == 0) {
						subExpression = fldId;
					}

					if (hiddenFields.containsKey(subExpression)) {
						continue;
					}

					if (subExpression.indexOf('.') < 0) {
						subExpression = fldSources.get(fldId);
						if (subExpression == null) {
							subExpression = fldId;
						}
					}
					String[] parts = subExpression.split("\\.");

					if (parts.length == 2) {
						// Find the source field
						int iFdr = allRows.locate(0, new String[] { "ENT_ID", "FLD_ID" },
								new Object[] { parts[0], parts[1] },
								0);

						if (iFdr >= 0) {
							Record fdr = allRows.getRecord(iFdr);
		
							int type, length, decimal, width;
							CharacterCase characterCase;
							String useFieldName, paramRecordSetId;
		
							// The template's FLD_NAME is the column caption. When it is empty, the
							// caption falls back to the format label or to the source field's
							// FLD_NAME.
							useFieldName = expression;
							paramRecordSetId = fdr.getField("FLD_RS_ID").getString();
		
							// Metadata comes from the FLD_RS_ID format when that id is set,
							// otherwise from the source field's stored columns.
							if (paramRecordSetId.length() > 0) {
								RecordFieldFormat format = new RecordFieldFormat(paramRecordSetId);
								if (useFieldName.length() == 0)
									useFieldName = format.getLabel();
								type = format.getType();
								length = format.getLength();
								decimal = format.getDecimal();
								width = format.getWidth();
								characterCase = format.getCharacterCase();
							} else {
								if (useFieldName.length() == 0)
									useFieldName = fdr.getField("FLD_NAME").getString();
								type = DataType.getType(fdr.getField("DATA_TYPE")
										.getString());
								length = fdr.getField("DATA_LEN").getInt();
								decimal = fdr.getField("DATA_DEC").getInt();
								// A null WIDTH becomes -1. CHAR_CASE U and L select upper and
								// lower case, and any other value selects normal case.
								width = fdr.getField("WIDTH").isNull() ? -1 : fdr.getField(
										"WIDTH").getInt();
								String strCharacterCase = fdr.getField("CHAR_CASE")
										.getString();
								characterCase = strCharacterCase.equals("U") ? CharacterCase.upperCase
										: strCharacterCase.equals("L") ? CharacterCase.lowerCase
												: CharacterCase.normal;
							}
		
							// Dots in the field id become '$' in the column name, so 'ORD.AMT' is
							// named 'ORD$AMT'.
							structure.appendField(new RecordFieldFormat(
									fldId.replace('.', '$'), useFieldName, type, length, decimal, width,
									characterCase));
						}
					}
				} else if (fldKind.equals("C")) {
					// A calculated field is kept only if each identifier token refers to a known,
					// visible source. Only tokens starting with an ASCII letter count as
					// identifiers. Tokens wrapped in '$' on both sides, and tokens the scan below
					// treats as calls, are exempt.
					TokenParser parser = new TokenParser(subExpression);
					boolean skip = false;
					while (parser.find()) {
						String token = parser.get();
						char firstChar = token.charAt(0);

						if ((firstChar >= 'A' && firstChar <= 'Z')
								|| (firstChar >= 'a' && firstChar <= 'z')) {	
							if (parser.getBeginIndex() > 0
									&& parser.getEndIndex() < subExpression.length()
									&& subExpression.charAt(parser.getBeginIndex()
											- 1) == '$'
									&& subExpression.charAt(parser.getEndIndex()) == '$') {
								// Ignore
							} else {
								boolean hasMethodInvoker = false;
								for (int i = parser.getEndIndex(); i < subExpression.length(); i++) {
									char ch = subExpression.charAt(i);
									if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
										if (ch == '(') {
											hasMethodInvoker = true;
											break;
										}
									}
								}
								
								// A checked token must not be hidden and must equal some
								// fldSources value exactly, such as 'ORD.AMT' or an alias
								// expression. A bare 'AMT' is therefore skipped unless some source
								// is literally 'AMT'. The first failing token drops the whole
								// field.
								if (!hasMethodInvoker) {
									// Skip the field if it refers to a hidden
									// or unknown field.
									skip = hiddenFields.containsKey(token);
									if (!skip) {
										skip = !fldSources.containsValue(token);
									}
									if (skip) {
										break;
									}
								}
							}
						}
					}
					
					if (skip) {
						continue;
					}
					
					int type, length, decimal, width;
					CharacterCase characterCase;

					String paramRecordSetId = field.getField("FLD_RS_ID")
							.getString();

					// Calculated fields take their metadata from the template row itself, using
					// the FLD_RS_ID format when it is set, with the same width and case rules as
					// simple fields.
					if (paramRecordSetId.length() > 0) {
						RecordFieldFormat format = new RecordFieldFormat(paramRecordSetId);
						if (expression.length() == 0)
							expression = format.getLabel();
						type = format.getType();
						length = format.getLength();
						decimal = format.getDecimal();
						width = format.getWidth();
						characterCase = format.getCharacterCase();
					} else {
						type = DataType.getType(field.getField("DATA_TYPE")
								.getString());
						length = field.getField("DATA_LEN").getInt();
						decimal = field.getField("DATA_DEC").getInt();
						width = field.getField("WIDTH").isNull() ? -1 : field.getField(
								"WIDTH").getInt();
						String strCharacterCase = field.getField("CHAR_CASE")
								.getString();
						characterCase = strCharacterCase.equals("U") ? CharacterCase.upperCase
								: strCharacterCase.equals("L") ? CharacterCase.lowerCase
										: CharacterCase.normal;
					}

					structure.appendField(new RecordFieldFormat(fldId,
							expression, type, length, decimal, width,
							characterCase));
				}
			}

			// The structure becomes the format of an empty record set, which run fills directly
			// from the query.
			dynamicRecordSet = new TransientRecordSet();
			dynamicRecordSet.clear(structure);
		}

		// External results also carry the final row limit and data source that run needs; internal
		// results carry only the SQL.
		result.put("sql", sql);
		if (!internalUse) {
			result.put("dsId", dsId);
			result.put("maxRows", maxRows);
			result.put("resultRs", dynamicRecordSet);
		}

		return result;
	}

	/**
	 * Loads what a client needs to set up a run of almId. The model's own privilege is required,
	 * while fields, templates and objects whose PRIV_ID the user fails are removed from the lists
	 * rather than reported. On success values holds six record sets: header, parameters with
	 * defaults, visible entities, visible fields, available templates and model objects.
	 */
	public boolean prepare(String almId, VariantHolder<Object> values,
			VariantHolder<String> message) {
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// SYS_ALM
			RecordSet currentALM = new TransientRecordSet();
			statement
					.prepare("SELECT ALM_NAME, PRIV_ID, REMARKS FROM SYS_ALM WHERE ALM_ID = :ALM_ID");
			statement.setString("ALM_ID", almId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					currentALM);
			if (currentALM.recordCount() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_ALM"), almId));
			}

			// Validate SYS_ALM privId
			String privId = currentALM.getRecord(0).getField("PRIV_ID")
					.getString();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (privId.length() > 0) {
				if (!sysUserPaHome.validate(null, privId, Global.UNKNOWN_ID,
						message)) {
					throw new Exception(message.value);
				}
			}

			// SYS_ALM_PARM
			RecordSet orderedParameters = new TransientRecordSet();
			statement
					.prepare("SELECT LINE_NUM, PARM_ID, PARM_NAME, PARM_RS_ID, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, IS_ARRAY, PARM_DFLT_SRC, DFLT_FML, EDT_FML"
							+ " FROM SYS_ALM_PARM"
							+ " WHERE ALM_ID = :ALM_ID AND VISIBLE = :VISIBLE"
							+ " ORDER BY LINE_NUM");
			statement.setString("ALM_ID", almId);
			statement.setString("VISIBLE", "T");
			ResultSet resultSet = statement.executeQuery();
			// As in composeModel, a PARM_VAL column is added to the queried format so the default
			// values can be stored per row.
			RecordFormat structure = new RecordFormat("@");
			RecordSetHelper.loadFormatFromResultSet(resultSet.getMetaData(),
					structure);
			structure.appendField(new RecordFieldFormat("PARM_VAL",
					"PARM_VAL", 23, 0, 0));
			orderedParameters.clear(structure);
			RecordSetHelper.appendFromResultSet(resultSet, orderedParameters);

			// Fill default value
			for (int i = 0; i < orderedParameters.recordCount(); i++) {
				Record parmRow = orderedParameters.getRecord(i);

				String defaultSource = parmRow.getField("PARM_DFLT_SRC")
						.getString();
				String defaultFormula = parmRow.getField("DFLT_FML")
						.getString();

				// A default needs both a source and a formula. Source V resolves the formula
				// through the default variable parser; any other source uses the formula text as
				// the value.
				if (defaultSource.length() > 0 && defaultFormula.length() > 0) {
					parmRow.getField("PARM_VAL").setString(
							defaultSource.equals("V") ? VariableParser.defaultParser
									.get(defaultFormula)
									: defaultFormula);
				}
			}

			// SYS_ALM_ENT
			TransientRecordSet allEntities = new TransientRecordSet();
			// Each entity is joined to its sub-model's global template to show that template's
			// name. Entities without a matching global template get a null SUB_ALM_NAME. GLOBAL_ID
			// is written into the SQL text rather than bound.
			statement
					.prepare("SELECT A.LINE_NUM, A.ENT_ID, A.ENT_TYPE, A.TBL_ID, B.ATP_NAME AS SUB_ALM_NAME, A.ENT_NAME"
							+ " FROM SYS_ALM_ENT A LEFT OUTER JOIN SYS_ATP B ON (A.SUB_ALM_ID = B.ALM_ID AND B.USER_ID = "
							+ Global.GLOBAL_ID
							+ " AND A.SUB_ATP_NUM = B.ATP_NUM)"
							+ " WHERE A.ALM_ID = :ALM_ID AND A.VISIBLE = :VISIBLE"
							+ " ORDER BY A.LINE_NUM");
			statement.setString("ALM_ID", almId);
			statement.setString("VISIBLE", "T");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					allEntities);

			// SYS_ALM_FLD
			RecordSet allFields = new TransientRecordSet();
			// Joining on VISIBLE keeps only visible fields that belong to a visible entity.
			statement
					.prepare("SELECT A.ENT_ID, A.LINE_NUM, A.FLD_ID, A.FLD_RS_ID, A.FLD_NAME, A.DATA_TYPE, A.DATA_LEN, A.DATA_DEC, A.WIDTH, A.CHAR_CASE, A.CODE_TBL, A.EDT_FML, A.PRIV_ID"
							+ " FROM SYS_ALM_FLD A INNER JOIN SYS_ALM_ENT B ON (A.ALM_ID = B.ALM_ID AND A.ENT_ID = B.ENT_ID AND A.VISIBLE = B.VISIBLE) WHERE A.ALM_ID = :ALM_ID AND A.VISIBLE = :VISIBLE"
							+ " ORDER BY A.ENT_ID, A.LINE_NUM");
			statement.setString("ALM_ID", almId);
			statement.setString("VISIBLE", "T");
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), allFields);

			// Validate SYS_ALM_FLD
			for (int i = allFields.recordCount() - 1; i >= 0; i--) {
				// Rows are deleted from the end so the indexes of rows not yet checked stay valid.
				String fieldPrivid = allFields.getRecord(i).getField(
						"PRIV_ID").getString();
				if (fieldPrivid.length() > 0) {
					if (!sysUserPaHome.validate(null, fieldPrivid,
							Global.UNKNOWN_ID, message)) {
						allFields.delete(i);
					}
				}
			}

			// SYS_ATP
			RecordSet accessibilities = new TransientRecordSet();
			// The templates offered are global ones of type S plus the session user's own
			// templates of type U, ordered by user and number.
			statement
					.prepare("SELECT USER_ID, ATP_NUM, ATP_NAME, ATP_TYPE, PRIV_ID FROM SYS_ATP"
							+ " WHERE ALM_ID = :ALM_ID AND ((USER_ID = :USER_ID_1 AND ATP_TYPE = :ATP_TYPE_1) OR (USER_ID = :USER_ID_2 AND ATP_TYPE = :ATP_TYPE_2))"
							+ " ORDER BY USER_ID, ATP_NUM");
			statement.setString("ALM_ID", almId);
			statement.setBigDecimal("USER_ID_1", Global.GLOBAL_ID);
			statement.setString("ATP_TYPE_1", "S");
			statement.setBigDecimal("USER_ID_2", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			statement.setString("ATP_TYPE_2", "U");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					accessibilities);

			// Validate SYS_ATP
			for (int i = accessibilities.recordCount() - 1; i >= 0; i--) {
				// Templates failing their PRIV_ID are removed from the list, not reported, using
				// the same back-to-front deletion.
				String atpPrivId = accessibilities.getRecord(i)
						.getField("PRIV_ID").getString();
				if (atpPrivId.length() > 0) {
					if (!sysUserPaHome.validate(null, atpPrivId,
							Global.UNKNOWN_ID, message)) {
						accessibilities.delete(i);
					}
				}
			}

			// SYS_ALM_OBJ
			RecordSet objects = new TransientRecordSet();
			statement
					.prepare("SELECT OBJ_ID, OBJ_NAME, DSP_FML, KEY_FLDS, PRIV_ID FROM SYS_ALM_OBJ"
							+ " WHERE ALM_ID = :ALM_ID ORDER BY OBJ_ID");
			statement.setString("ALM_ID", almId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					objects);

			// Validate SYS_ALM_OBJ
			for (int i = objects.recordCount() - 1; i >= 0; i--) {
				// Model objects are filtered the same way as templates.
				String objPrivId = objects.getRecord(i).getField("PRIV_ID")
						.getString();
				if (objPrivId.length() > 0) {
					if (!sysUserPaHome.validate(null, objPrivId,
							Global.UNKNOWN_ID, message)) {
						objects.delete(i);
					}
				}
			}

			statement.close();

			// Clients depend on this array order.
			values.value = new RecordSet[] { currentALM, orderedParameters,
					allEntities, allFields, accessibilities, objects };
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Saves the delta of one template; changes holds deltas for the SYS_ATP header, fields,
	 * summaries and sorts in that order. Kind S needs the system-define right and uses the global
	 * user, and any other kind needs the user-define right and uses the session user. Keys ALM_ID,
	 * USER_ID and ATP_NUM are supplied through fks. Any failure formats the message and marks the
	 * transaction for rollback.
	 */
	public boolean saveTemplet(String almId, String templetKind,
			String atpNumber, Object values, VariantHolder<String> message) {
		try {
			DeltaRecordSet[] changes = (DeltaRecordSet[]) values;
			DeltaRecordSet atp = changes[0];
			DeltaRecordSet fields = changes[1];
			DeltaRecordSet sums = changes[2];
			DeltaRecordSet sorts = changes[3];

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (templetKind.equals("S")) {
				if (!sysUserPaHome.validate(null,
						"SYS_ANALYSIS_TEMPLET_SYSTEM_DEFINE",
						Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}
			} else {
				if (!sysUserPaHome.validate(null,
						"SYS_ANALYSIS_TEMPLET_USER_DEFINE",
						Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}
			}

			// Simple fields without FLD_RS_ID have their type columns cleared before saving.
			// composeModel takes a simple field's metadata from its SYS_ALM_FLD source row, never
			// from these template columns.
			for (int i = 0; i < fields.recordCount(); i++) {
				if (fields.getNewRecord(i).getField("FLD_KIND").getString()
						.equals("S")
						&& fields.getNewRecord(i)
								.getField("FLD_RS_ID").getString().length() == 0) {
					fields.getNewRecord(i).getField("FLD_RS_ID").clear();
					fields.getNewRecord(i).getField("DATA_TYPE").clear();
					fields.getNewRecord(i).getField("DATA_LEN").clear();
					fields.getNewRecord(i).getField("DATA_DEC").clear();
					fields.getNewRecord(i).getField("WIDTH").clear();
					fields.getNewRecord(i).getField("CHAR_CASE").clear();
				}
			}

			BigDecimal userId = (BigDecimal) (templetKind.equals("S") ? Global.GLOBAL_ID
					: WaiterFactory.getSession().getContext().getTopic("USER_ID"));

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.option = 1;

			HashMap<String, Object> fks = new HashMap<String, Object>();
			fks.put("ALM_ID", almId);
			fks.put("USER_ID", userId);
			fks.put("ATP_NUM", atpNumber);
			resolver.foreignKeyValues = fks;

			// The header is saved first, naming its three child tables; each child set is then
			// saved on its own.
			if (atp.recordCount() > 0) {
				resolver.table = "SYS_ATP";
				resolver.childTables = new String[] { "SYS_ATP_FLD",
						"SYS_ATP_SORT", "SYS_ATP_SUM" };
				resolver.save(atp);
			}

			// The changed option applies to every child-table save below.
			resolver.option = 5;

			if (fields.recordCount() > 0) {
				resolver.table = "SYS_ATP_FLD";
				resolver.childTables = null;
				resolver.save(fields);
			}

			if (sums.recordCount() > 0) {
				resolver.table = "SYS_ATP_SUM";
				resolver.childTables = null;
				resolver.save(sums);
			}

			if (sorts.recordCount() > 0) {
				resolver.table = "SYS_ATP_SORT";
				resolver.childTables = null;
				resolver.save(sorts);
			}

			// Register download places
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			// The download-control object id joins model, user and template with colons; model
			// SALES, user 12 and template 3 give 'SALES:12:3'.
			String objId = almId + ":" + userId + ":" + atpNumber;
			SysDownloadControlHome sysDownloadControlHome = (SysDownloadControlHome) WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			SysDataExchangePlugInHome sysDataExchangePlugInHome = (SysDataExchangePlugInHome) WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			// Kind S registers under the global owner with no user map. Other kinds register under
			// the session owner with the map for that user and owner. This method passes 'O',
			// while removeTemplet passes 'D'.
			sysDownloadControlHome.register(templetKind.equals("S") ? null
					: sysDataExchangePlugInHome.getUserMap(userId,
							ownerId), templetKind.equals("S") ? Global.GLOBAL_ID
					: ownerId, "SYS_ANALYSIS_TEMPLET", objId, objId, "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes one template, together with its field, sort and summary rows, by the key (ALM_ID,
	 * user, ATP_NUM). It applies the same right checks and user choice as saveTemplet, then
	 * registers the removal with download control.
	 */
	public boolean removeTemplet(String almId, String templetKind,
			String atpNumber, VariantHolder<String> message) {
		try {
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (templetKind.equals("S")) {
				if (!sysUserPaHome.validate(null,
						"SYS_ANALYSIS_TEMPLET_SYSTEM_DEFINE",
						Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}
			} else {
				if (!sysUserPaHome.validate(null,
						"SYS_ANALYSIS_TEMPLET_USER_DEFINE",
						Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}
			}

			BigDecimal userId = (BigDecimal) (templetKind.equals("S") ? Global.GLOBAL_ID
					: WaiterFactory.getSession().getContext().getTopic("USER_ID"));

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "SYS_ATP";
			resolver.childTables = new String[] { "SYS_ATP_FLD",
					"SYS_ATP_SORT", "SYS_ATP_SUM" };
			// The key values must follow the table's key order: model id, user id, template
			// number.
			resolver.removeByKey(new Object[] { almId, userId, atpNumber });

			// Register download places
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			String objId = almId + ":" + userId + ":" + atpNumber;
			SysDownloadControlHome sysDownloadControlHome = (SysDownloadControlHome) WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			SysDataExchangePlugInHome sysDataExchangePlugInHome = (SysDataExchangePlugInHome) WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			sysDownloadControlHome
					.register(templetKind.equals("S") ? null : sysDataExchangePlugInHome
							.getUserMap(userId, (BigDecimal) WaiterFactory
									.getSession().getContext().getTopic("OWNER_ID")),
							templetKind.equals("S") ? Global.GLOBAL_ID : ownerId,
							"SYS_ANALYSIS_TEMPLET", objId, objId, "D");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reads one template for editing, with the global user for kind S and the session user
	 * otherwise. values receives four sets: header, fields, summaries, and sorts joined to their
	 * field for FLD_NAME. A missing header fails with the unknown-object message.
	 */
	public boolean prepareTemplet(String almId, String templetKind,
			String atpNumber, VariantHolder<Object> values,
			VariantHolder<String> message) {
		try {
			BigDecimal userId = (BigDecimal) (templetKind.equals("S") ? Global.GLOBAL_ID
					: WaiterFactory.getSession().getContext().getTopic("USER_ID"));

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// SYS_ATP
			RecordSet currentATP = new TransientRecordSet();
			statement
					.prepare("SELECT USER_ID, ATP_NUM, ATP_NAME, ATP_TYPE, PRIV_ID, BND_TREE, COND_TREE, MAX_ROWS, KEY_FML, VAL_FML, TD_KEY, TD_CODE_TBL, TD_ARG_TYPE, DFLT_TD, RPT_ID, DSP_MODE, DFLT_MDA_ID, DFLT_CHT_ID, REMARKS"
							+ " FROM SYS_ATP"
							+ " WHERE ALM_ID = :ALM_ID AND USER_ID = :USER_ID AND ATP_NUM = :ATP_NUM");
			statement.setString("ALM_ID", almId);
			statement.setBigDecimal("USER_ID", userId);
			statement.setString("ATP_NUM", atpNumber);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					currentATP);
			if (currentATP.recordCount() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_ATP"),
						atpNumber));
			}

			// SYS_ATP_FLD
			RecordSet subFields = new TransientRecordSet();
			statement
					.prepare("SELECT LINE_NUM, FLD_ID, FLD_KIND, FLD_RS_ID, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, CODE_TBL, SUM_OPR, EXPRESSION"
							+ " FROM SYS_ATP_FLD WHERE ALM_ID = :ALM_ID AND USER_ID = :USER_ID AND ATP_NUM = :ATP_NUM"
							+ " ORDER BY LINE_NUM");
			statement.setString("ALM_ID", almId);
			statement.setBigDecimal("USER_ID", userId);
			statement.setString("ATP_NUM", atpNumber);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					subFields);

			// SYS_ATP_SUM
			RecordSet sumRows = new TransientRecordSet();
			statement
					.prepare("SELECT LINE_NUM, FLD_ID, FLD_RS_ID, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, SUM_OPR, EXPRESSION"
							+ " FROM SYS_ATP_SUM WHERE ALM_ID = :ALM_ID AND USER_ID = :USER_ID AND ATP_NUM = :ATP_NUM"
							+ " ORDER BY LINE_NUM");
			statement.setString("ALM_ID", almId);
			statement.setBigDecimal("USER_ID", userId);
			statement.setString("ATP_NUM", atpNumber);
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), sumRows);

			// SYS_ATP_SORT
			RecordSet sorts = new TransientRecordSet();
			// The left join keeps sort rows whose field no longer exists in the template; their
			// FLD_NAME is null.
			statement
					.prepare("SELECT A.LINE_NUM, A.FLD_ID, B.FLD_NAME, A.TREND"
							+ " FROM SYS_ATP_SORT A LEFT OUTER JOIN SYS_ATP_FLD B ON (A.ALM_ID = B.ALM_ID AND A.USER_ID = B.USER_ID AND A.ATP_NUM = B.ATP_NUM AND A.FLD_ID = B.FLD_ID)"
							+ " WHERE A.ALM_ID = :ALM_ID AND A.USER_ID = :USER_ID AND A.ATP_NUM = :ATP_NUM"
							+ " ORDER BY A.LINE_NUM");
			statement.setString("ALM_ID", almId);
			statement.setBigDecimal("USER_ID", userId);
			statement.setString("ATP_NUM", atpNumber);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), sorts);

			values.value = new RecordSet[] { currentATP, subFields, sumRows, sorts };
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Runs model almId with runtime options: composeModel's keys plus atpNumber and fileName. It
	 * delivers the filled record set, or with saveToFile the name of a file holding its marshalled
	 * bytes. It checks the feature switch and run right, composes the SQL, validates the target
	 * path, and executes with the final row limit. When a monitor rule is configured, it logs the
	 * run as the rule decides.
	 */
	public boolean run(String almId, Object options,
			VariantHolder<Object> resultRs, VariantHolder<String> message) {
		try {
			// Must be enabled
			AttributeJudger.checkEnabled("WEB@SYSTEM.ANALYSIS");

			// Validate run privilege
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "SYS_ANALYSIS_MODEL_RUN",
					Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			// options must be a HashMap of String keys; composeModel may add dsId to it.
			HashMap<String, Object> args = (HashMap<String, Object>) options;

			BigDecimal userId = (BigDecimal) args.get("userId");
			if (userId == null) {
				userId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("USER_ID");
			}

			boolean saveToFile = BoolStr.getBoolean((String) args.get("saveToFile"));
			
			// The returned maxRows already reflects template, file-mode and mandatory limits.
			HashMap<String, Object> models = composeModel(false, almId, args);
			
			String sql = (String) models.get("sql");
			String dsId = (String) models.get("dsId");
			// The unboxing is safe here because external composition always puts maxRows into the
			// map.
			int maxRows = (Integer) models.get("maxRows");
			RecordSet dynamicRecordSet = (RecordSet) models.get("resultRs");

			NamedStatement currentStatement = new NamedStatement(TxUnit.getConnection(dsId));
			currentStatement.prepare(sql);
			
			// Monitor
			PatternedCodeTable monitor = null;
			HashMap sysParameterMap = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class)).getKeysMap(
					new String[] { "ANALYZATION_MONITOR", "ANALYZATION_DATA_FILE_SUFFIX" });
			// An empty ANALYZATION_MONITOR disables run logging. The parameter is expected to be
			// present, because its length is read directly.
			String analyzationMonitorRule = (String) sysParameterMap.get("ANALYZATION_MONITOR");
			if (analyzationMonitorRule.length() > 0) {
				monitor = new PatternedCodeTable(analyzationMonitorRule);
			}
			
			// The suffix is lowercased and defaults to datx, which later also decides whether the
			// file is zipped.
			String fileExtension = ((String) sysParameterMap.get("ANALYZATION_DATA_FILE_SUFFIX")).toLowerCase();
			
			if (fileExtension.length() == 0) {
				fileExtension = "datx";
			}
			
			SysInformation sysInfo = (SysInformation)
					WaiterFactory.getWaiter(SysInformation.class);
			
			Date timeBegan = sysInfo.now();
			
			File dataFile = null;
			if (saveToFile) {
				String atpNumber = (String) args.get("atpNumber");
				String fileName = (String) args.get("fileName");
				// The default name is built from model, S or U for a global or user template,
				// template number, start time and suffix. For example:
				// ALM-SALES-U-3-<yyyyMMdd-HHmmss>.datx.
				if (fileName == null || fileName.length() == 0) {
					fileName = "ALM-" + almId + "-"
							+ (userId.compareTo(Global.GLOBAL_ID) == 0 ?
									"S" : "U") + "-" + atpNumber
									+ "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(timeBegan)
									+ "." + fileExtension;					
				} 
				
				String filePath = ((SysFileHome)
						WaiterFactory.getWaiter(SysFileHome.class)).getPath(false, true);
				
				dataFile = new File(filePath + File.separator + fileName);

				// The target's canonical path must start with the canonical directory plus a
				// trailing separator. A fileName such as '../x.datx' is therefore rejected before
				// any file is touched. The trailing separator keeps a sibling directory such as
				// 'files2' from matching a base of 'files'.
				String basePath = new File(filePath + File.separator).getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath += File.separator;
				}
				if (!dataFile.getCanonicalPath().startsWith(basePath)) {
					throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_FAILED_TO_CREATE_FILE"),
							fileName));
				}
			}
			
			// Set to 1 when execution or output fails, so the monitor records the run as
			// cancelled.
			int isCanceled = 0;
			
			// Executing
			try {
				// The same limit that produced the TOP marker in the SQL is passed to the loader.
				RecordSetHelper.appendFromResultSet(
						currentStatement.executeQuery(),
						dynamicRecordSet, null, null, maxRows);
				if (!saveToFile) {
					resultRs.value = dynamicRecordSet;
				} else {
					// An existing file of the same name is replaced; failure to delete it or to
					// create the new file aborts the run.
					if (dataFile.exists() && !dataFile.getAbsoluteFile().delete()) {
						throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_FAILED_TO_DELETE_FILE"),
								dataFile.getName()));
					}
					if (!dataFile.createNewFile()) {
						throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_FAILED_TO_CREATE_FILE"),
								dataFile.getName()));
					}
					// Only a name ending in .datx, in any case, is written as a zip with one entry
					// named data. Any other suffix receives the raw marshalled bytes.
					boolean compressed = dataFile.getName().toLowerCase().endsWith(".datx");
					FileOutputStream fos = new FileOutputStream(dataFile);					
					try {
						ZipOutputStream ozs = null;
						if (compressed) {
							ozs = new ZipOutputStream(new FileOutputStream(dataFile));
							ozs.putNextEntry(new ZipEntry("data"));
						}
						(compressed ? ozs : fos).write(dynamicRecordSet.marshal());
						if (compressed) {
							ozs.closeEntry();
							ozs.finish();
							ozs.close();
						}
					} finally {
						fos.close();
					}
					// Only the file name, not its directory, is returned.
					resultRs.value = dataFile.getName();
				}
			} catch (Exception e) {
				// The flag is set before rethrowing so the finally block logs the failure.
				isCanceled = 1;
				throw e;
			} finally {
				// The statement is closed and the monitor consulted on both success and failure.
				currentStatement.close();
				
				if (monitor != null) {
					Date timeEnded = sysInfo.now();
					
					String atpNumber = (String) args.get("atpNumber");
					String objectId = (userId.compareTo(Global.GLOBAL_ID) == 0 ?
							"S" : "U") + ":" + atpNumber;
					
					// The rule receives the kind, the cancelled flag, the model and the template
					// key, with the duration in whole seconds; 2500 ms becomes 2. A true answer
					// writes the log entry.
					if (BoolStr.getBoolean(monitor.get(new String[] {"ALM",
							isCanceled != 0 ? "T" : "F", almId, objectId},
							new BigDecimal[] { new BigDecimal((timeEnded.getTime()
									- timeBegan.getTime())/1000) }))) {
						SysAnalyzationLogHome sysAnalyzationLogHome = (SysAnalyzationLogHome)
								WaiterFactory.getWaiter(SysAnalyzationLogHome.class);
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						
						hashMap.put("ALZ_TYPE", "ALM");
						hashMap.put("ALZ_ID", almId);
						hashMap.put("ALZ_ITEM", objectId);
						hashMap.put("FROM_TIME", timeBegan);
						hashMap.put("TO_TIME", timeEnded);
						hashMap.put("CANCELLED", isCanceled != 0 ? "T" : "F");

						sysAnalyzationLogHome.log(hashMap);
					}
				}
			}

			return true;
		} catch (Exception e) {
			// Any failure, including rights, composition, path and output errors, becomes a
			// formatted message with a false result, and no rollback is requested.
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
