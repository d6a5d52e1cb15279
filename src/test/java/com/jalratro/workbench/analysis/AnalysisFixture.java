/*
 * Static helpers that seed a TestServer's database through its positional execute: insert builds
 * the placeholder list, and the other methods write the code tables, the report, its sum lines and
 * the model. cuteReport and model share parameter(), so the report and the model declare the same
 * PREFIX row in their own tables. Both the report SQL and the model read the code tables, so codes
 * should be written before either is run.
 */
package com.jalratro.workbench.analysis;

import com.jalratro.workbench.TestServer;

import java.math.BigDecimal;

/**
 * Test data (not a test) for the analysis tests, written into a {@link TestServer}'s database with
 * the values bound as parameters: two code tables with their codes (ZREGION: N 10, S 20, E 30;
 * ZCHANNEL: WEB 5, STO 7), the cute report ZCODES over them (codes and sequence sum per code
 * table, parameter PREFIX for CODE_TYPE LIKE) and the analysis model ZCODEM (entity A =
 * SYS_CODE_DTL joined to entity B = SYS_CODE, same parameter in A's filter).
 */
public final class AnalysisFixture {

	/**
	 * Grouped per code table; with the seeded codes and PREFIX Z% it yields ZCHANNEL with 2 codes
	 * and sum 5+7=12, then ZREGION with 3 codes and sum 10+20+30=60, ordered by CODE_TYPE.
	 */
	public static final String REPORT_SQL = "SELECT A.CODE_TYPE, B.DESCRIPTION AS TYPE_DESC, COUNT(*) AS CODE_CNT,"
			+ " SUM(A.SEQ_NUM) AS SEQ_SUM FROM SYS_CODE_DTL A INNER JOIN SYS_CODE B ON A.CODE_TYPE = B.CODE_TYPE"
			+ " WHERE A.CODE_TYPE LIKE :PREFIX GROUP BY A.CODE_TYPE, B.DESCRIPTION ORDER BY A.CODE_TYPE";

	private AnalysisFixture() {
	}

	/** INSERT INTO table (columns) with one bound value per column. */
	public static void insert(TestServer wb, String table, String columns, Object... values) throws Exception {
		// One mark per value, so three values give "?, ?, ?"; table and column names go into the
		// SQL text as given, and only the values are bound.
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		wb.execute("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
	}

	public static void codes(TestServer wb) throws Exception {
		insert(wb, "SYS_CODE", "CODE_TYPE, DESCRIPTION, IS_DOMAIN, UNIT_IDP, CODE_LEN", "ZREGION", "Sales regions", "F", "F", 4);
		insert(wb, "SYS_CODE", "CODE_TYPE, DESCRIPTION, IS_DOMAIN, UNIT_IDP, CODE_LEN", "ZCHANNEL", "Sales channels", "F", "F", 4);
		Object[][] codes = { { "ZREGION", "N", 10 }, { "ZREGION", "S", 20 }, { "ZREGION", "E", 30 },
				{ "ZCHANNEL", "WEB", 5 }, { "ZCHANNEL", "STO", 7 } };
		for (Object[] c : codes) {
			// The code letter is used as both CODE and DESCRIPTION.
			insert(wb, "SYS_CODE_DTL", "CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM", c[0], c[1], c[1], c[2]);
		}
	}

	/** The cute report ZCODES (no RPT_ID, no sums: add them per test). */
	public static void cuteReport(TestServer wb) throws Exception {
		insert(wb, "SYS_CRP", "CRP_ID, CRP_NAME, SQL", "ZCODES", "Codes per code table", REPORT_SQL);
		String[][] fields = { { "CODE_TYPE", "Code table", "VARCHAR", "40" }, { "TYPE_DESC", "Description", "VARCHAR", "200" },
				{ "CODE_CNT", "Codes", "NUMBER", "10" }, { "SEQ_SUM", "Sequence sum", "NUMBER", "12" } };
		// LINE_NUM follows array order from 1; the length is bound as a BigDecimal and the
		// decimals as 0.
		for (int i = 0; i < fields.length; i++) {
			insert(wb, "SYS_CRP_FLD", "CRP_ID, FLD_ID, LINE_NUM, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC", "ZCODES",
					fields[i][0], i + 1, fields[i][1], fields[i][2], new BigDecimal(fields[i][3]), 0);
		}
		parameter(wb, "SYS_CRP_PARM", "CRP_ID", "ZCODES");
	}

	/** A sum line of a cute report. */
	public static void crpSum(TestServer wb, String crpId, int line, String fldId, String operator, String column)
			throws Exception {
		// The field id is also the field name, and every sum is NUMBER with length 12 and 2
		// decimals; column is the expression the operator is applied to.
		insert(wb, "SYS_CRP_SUM", "CRP_ID, FLD_ID, LINE_NUM, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, SUM_OPR, EXPRESSION",
				crpId, fldId, line, fldId, "NUMBER", 12, 2, operator, column);
	}

	/** The analysis model ZCODEM: entity A (SYS_CODE_DTL, filter CODE_TYPE LIKE :PREFIX) joined to B (SYS_CODE). */
	public static void model(TestServer wb) throws Exception {
		insert(wb, "SYS_ALM", "ALM_ID, ALM_NAME", "ZCODEM", "Codes model");
		insert(wb, "SYS_ALM_ENT", "ALM_ID, ENT_ID, LINE_NUM, ENT_TYPE, TBL_ID, FLTR_COND, ENT_NAME, VISIBLE",
				"ZCODEM", "A", 1, "T", "SYS_CODE_DTL", "A.CODE_TYPE LIKE :PREFIX", "Codes", "T");
		insert(wb, "SYS_ALM_ENT", "ALM_ID, ENT_ID, LINE_NUM, ENT_TYPE, TBL_ID, REL_ENT_ID, REL_TYPE, REL_COND, ENT_NAME, VISIBLE",
				"ZCODEM", "B", 2, "T", "SYS_CODE", "A", "I", "A.CODE_TYPE = B.CODE_TYPE", "Code tables", "T");
		// The first column picks the entity: three fields belong to A and one to B.
		String[][] fields = { { "A", "CODE_TYPE", "Code table", "VARCHAR", "40" }, { "A", "CODE", "Code", "VARCHAR", "40" },
				{ "A", "SEQ_NUM", "Sequence", "NUMBER", "10" }, { "B", "DESCRIPTION", "Code table name", "VARCHAR", "200" } };
		for (int i = 0; i < fields.length; i++) {
			insert(wb, "SYS_ALM_FLD", "ALM_ID, ENT_ID, FLD_ID, LINE_NUM, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, VISIBLE",
					"ZCODEM", fields[i][0], fields[i][1], i + 1, fields[i][2], fields[i][3], new BigDecimal(fields[i][4]), 0, "T");
		}
		parameter(wb, "SYS_ALM_PARM", "ALM_ID", "ZCODEM");
	}

	/** The visible, required text parameter PREFIX ("Code table like"). */
	private static void parameter(TestServer wb, String table, String key, String id) throws Exception {
		// The same row goes into the report's or the model's table, which differ only in their key
		// column; IS_ARRAY and IGN_EMP are both F.
		insert(wb, table, key + ", PARM_ID, LINE_NUM, PARM_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, VAL_REQD, IS_ARRAY, VISIBLE, IGN_EMP",
				id, "PREFIX", 1, "Code table like", "VARCHAR", 40, 0, "T", "F", "T", "F");
	}
}
