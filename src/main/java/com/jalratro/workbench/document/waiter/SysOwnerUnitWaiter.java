/*
 * Reads business-unit rows that belong to an owner: getEr fetches one unit by internal id or by
 * owner-specific number, listEr fetches a filtered set, and getNumber and getId translate between
 * those two keys through SYS_UNIT_OWNER. getEr and listEr build their SQL the same way. The
 * semicolon-separated type list is split into plain types, which are filtered through
 * SYS_UNIT_CLSF, and extension types, whose classes named in a classpath mapping file supply
 * subqueries that are UNIONed into the X source. An optional ER class, named in a second mapping,
 * adds one more inner join. The two Properties maps are loaded once in the static block and the
 * inactive-unit setting is cached in a static field on first use, so all instances share them.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysOwnerUnitHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

public class SysOwnerUnitWaiter implements SysOwnerUnitHome {
  /**
   * Supplies the MSG_UNKNOWN_UNIT_IN_OWNER pattern used by getNumber and getId; the bundle is
   * looked up as Res in this class's package, and a missing bundle makes class initialisation
   * fail.
   */
  private final static ResourceBundle messageBundle = ResourceBundle
      .getBundle(SysOwnerUnitWaiter.class.getPackage().getName() + ".Res");

  /**
   * Maps a unit type code to the class name of a SysOwnerUnitExtType; a type with a non-empty
   * entry is read through that class's SQL instead of the plain SYS_UNIT_CLSF filter.
   */
  private final static Properties extTypeMappings = new Properties();
  /**
   * Maps an ER code to the class name of a SysUnitEr, whose parse(erArg) result is inner-joined as
   * ER on UNIT_ID.
   */
  private final static Properties unitErMappings = new Properties();
  /**
   * Cached SHIELD_INACTIVE_UNIT parameter, null until the first getEr call with a non-BigDecimal
   * key; because it is static and set only while null, later changes to the parameter are not
   * seen.
   */
  private static Boolean shieldInactive = null;

  static {
    try {
      // The path is built from the package, e.g.
      // "com/jalratro/workbench/document/waiter/SysOwnerUnitExtType.map". If a file is absent,
      // load fails and the exception is only printed; a failure on the first file also skips the
      // second. The maps then stay empty, so every type is treated as plain and every ER is
      // ignored.
      extTypeMappings.load(SysOwnerUnitWaiter.class.getClassLoader().getResourceAsStream(
          (SysOwnerUnitWaiter.class.getPackage().getName() + ".").replace('.', '/') + SysOwnerUnitExtType.class.getSimpleName()
              + ".map"));
      unitErMappings.load(SysOwnerUnitWaiter.class.getClassLoader().getResourceAsStream(
          (SysOwnerUnitWaiter.class.getPackage().getName() + ".").replace('.', '/') + "SysUnitEr.map"));
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }

  /**
   * 自有单体取数.
   * 按UNIT_ID/UNIT_NUM双号取数。
   *
   * <p>
   * LM_CODE			left outer join
   * CTRL_UNIT_CODE	left outer join
   *
   * @R	0	流水码
   * @R	1	用户键
   * @R	2	单体代码
   * @R	3	单体名称
   * @R	4	助记码
   * @R	5	工商注册类型
   * @R	6	工商注册号
   * @R	7	电话号码
   * @R	8	传真号码
   * @R	9	电子邮件地址
   * @R	10	邮政编码
   * @R	11	地址/省级
   * @R	12	地址/城市
   * @R	13	地址/所在区
   * @R	14	地址/街道
   * @R	15	招聘信息网站
   * @R	16	负责人(领导)
   * @R	17	负责人/代码
   * @R	18	负责人/姓名
   * @R	19	共享类型
   * @R	20	控制单体(集团总公司)
   * @R	21	控制单体(集团总公司)/代码
   * @R	22	控制单体(集团总公司)/名称
   * @R	23	是否招聘
   * @R	24	排序码
   * @R	25	单体状态
   * @R	26	操作员
   * @R	27	操作员/代码
   * @R	28	操作员/姓名
   * @R	29	数据戳
   * @R	30	附注
   * @P	0	所有者标识
   * @P	1	单体标识(BigDecimal)或单体号
   * @P	2	UNIT_TYPES(以";"分隔)
   */
  @Override
  public boolean get(
      BigDecimal ownerId,
      Object unitKey,
      String unitTypes,
      VariantHolder<Object> recordsHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    // Same lookup as getEr with no ER join; a null er skips the ER mapping lookup entirely.
    return this.getEr(ownerId, unitKey, unitTypes, null, null, recordsHolder, messageHolder);
  }

  /**
   * @param er ER类型
   * @param erArg ER类型附加参数
   */
  @Override
  public boolean getEr(
      BigDecimal ownerId,
      Object unitKey,
      String unitTypes,
      String er,
      Object erArg,
      VariantHolder<Object> recordsHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // Creating the record set when the holder is empty lets a caller pass an empty holder and
      // receive the rows in it; a null holder instead means the caller only asks whether the unit
      // exists.
      if ((recordsHolder != null) && (recordsHolder.value == null)) {
        recordsHolder.value = new TransientRecordSet();
      }

      RecordSet records = recordsHolder != null ? (RecordSet) recordsHolder.value : null;

      // A BigDecimal key (internal id) always matches any unit whose status is not D; only a
      // lookup by unit number consults the shield setting, which, when true, narrows the match to
      // status A.
      boolean m_ShieldInactive = !(unitKey instanceof BigDecimal);

      if (m_ShieldInactive) {
        if (shieldInactive == null) {
          shieldInactive = BoolStr
              .getBoolean(((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SHIELD_INACTIVE_UNIT"));
        }

        m_ShieldInactive = shieldInactive;
      }

      // A null or empty type string means no type filter and no SYS_UNIT_CLSF join.
      boolean m_HasTypes = (unitTypes != null) && (unitTypes.length() > 0);
      String m_UnitTypes = "";
      HashMap<String, String> extTypeSqls = null;
      HashMap<String, HashMap<String, String>> extTypeMaps = null;
      boolean ext = false;

      if (m_HasTypes) {
        // Empty items from doubled or trailing semicolons are skipped. Example: "P;Q" with only Q
        // mapped in extTypeMappings gives m_UnitTypes "'P'" and one extension entry under Q.
        for (String item : unitTypes.split(";")) {
          if (item.length() != 0) {
            String unitMap = extTypeMappings.getProperty(item);

            if ((unitMap != null) && (unitMap.length() > 0)) {
              if (extTypeSqls == null) {
                extTypeSqls = new HashMap<String, String>();
              }

              if (extTypeMaps == null) {
                extTypeMaps = new HashMap<String, HashMap<String, String>>();
              }

              // Each mapped type gets a new instance through its no-argument constructor; a
              // missing class or failed construction throws and is reported like any other failure
              // of this method.
              SysOwnerUnitExtType extType = (SysOwnerUnitExtType) Class.forName(unitMap).newInstance();
              HashMap<String, String> fieldMap = new HashMap<String, String>();

              // The returned subquery must yield UNIT_ID and UNIT_NUM, since the outer query reads
              // both from X, and must line up with SYS_UNIT_OWNER's columns when a plain-type
              // branch is UNIONed with it; an OWNER_ID entry in fieldMap names the parameter later
              // bound to the owner id.
              extTypeSqls.put(item, extType.parse(fieldMap));
              extTypeMaps.put(item, fieldMap);
              ext = true;
            } else {
              // Plain types form a comma-separated IN list, e.g. P and R become 'P', 'R'.
              if (m_UnitTypes.length() > 0) {
                m_UnitTypes += ", ";
              }

              // 单引号转义, 防止SQL注入
              m_UnitTypes += "'" + item.replace("'", "''") + "'";
            }
          }
        }

        // When the string held only separators, e.g. ";", no type was collected, so the single
        // literal '#' keeps the IN clause valid while the type filter still applies.
        if ((m_UnitTypes.length() == 0) && ((extTypeSqls == null))) {
          m_UnitTypes = "'#'";
        }
      }

      String extTableSql = "";

      if (ext) {
        if (m_UnitTypes.length() > 0) {
          // With extension types present, plain types are not filtered in the outer WHERE; they
          // become one more UNION branch over SYS_UNIT_OWNER joined to SYS_UNIT_CLSF, limited to
          // the owner through :OWNER_ID.
          extTableSql = "SELECT A.* FROM (SYS_UNIT_OWNER A INNER JOIN SYS_UNIT_CLSF B ON (A.UNIT_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE B.OWNER_ID = :OWNER_ID AND B.UNIT_TYPE IN ("
              + m_UnitTypes + ")";
        }

        // Extension branches are appended in HashMap order, not in the order given in unitTypes.
        for (String key : extTypeSqls.keySet()) {
          if (extTableSql.length() > 0) {
            extTableSql += " UNION ";
          }

          extTableSql += extTypeSqls.get(key);
        }
      }

      String personSql = null;

      // An ER code absent from unitErMappings is ignored and the query runs without the ER join.
      if ((er != null) && (unitErMappings.containsKey(er))) {
        String personMap = unitErMappings.getProperty(er);

        try {
          // Any failure while loading or running the ER class, Errors included, is wrapped in an
          // Exception so the outer catch reports it.
          personSql = ((SysUnitEr) Class.forName(personMap).newInstance()).parse(erArg);
        } catch (Throwable ex) {
          throw new Exception(ex);
        }
      }

      // The FROM clause nests every join in parentheses: four are opened, plus one when the
      // SYS_UNIT_CLSF join is added and one for the ER join, and each join closes one, so a new
      // join needs one more opening parenthesis. In extension mode X is the UNIONed subquery and
      // the OWNER_ID, DELETED and type conditions stay out of WHERE; otherwise X is SYS_UNIT_OWNER
      // and Y is SYS_UNIT_CLSF. Column order matches the @R list.
      String sql =
          "SELECT "
              + "A.UNIT_ID,"
              + " X.UNIT_NUM,"
              + " A.UNIT_CODE,"
              + " A.UNIT_NAME,"
              + " A.INPUT_CODE,"
              + " A.LIC_TYPE,"
              + " A.LIC_NUM,"
              + " A.TEL_NUM,"
              + " A.FAX_NUM,"
              + " A.EMAIL_ADDR,"
              + " A.POSTCODE,"
              + " A.PROVINCE,"
              + " A.CITY,"
              + " A.DISTRICT,"
              + " A.ADDRESS,"
              + " A.WEBSITE,"
              + " A.LM_ID,"
              + " B.PRSNL_CODE AS LM_CODE,"
              + " B.FULL_NAME AS LM_NAME,"
              + " A.SHARED,"
              + " A.CTRL_UNIT_ID,"
              + " C.UNIT_CODE AS CTRL_UNIT_CODE,"
              + " C.UNIT_NAME AS CTRL_UNIT_NAME,"
              + " A.RECRUITABLE,"
              + " A.SEQ_NUM,"
              + " A.UNIT_STATUS,"
              + " A.OPR_ID, "
              + " D.PRSNL_CODE AS OPR_CODE,"
              + " D.FULL_NAME AS OPR_NAME,"
              + " A.UPD_TIME,"
              + " A.REMARKS "
              + "FROM "
              + (personSql != null ? "(" : "")
              + (ext ? "(((("
                  + "SYS_UNIT A INNER JOIN (" + extTableSql + ") X ON (A.UNIT_ID = X.UNIT_ID)) " : (m_HasTypes ? "(" : "")
                  + "((((SYS_UNIT A INNER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.UNIT_ID)) "
                  + (m_HasTypes ? "INNER JOIN SYS_UNIT_CLSF Y ON (X.UNIT_ID = Y.UNIT_ID AND X.OWNER_ID = Y.OWNER_ID)) " : ""))
              + (personSql != null ? " INNER JOIN " + personSql + " ER ON (A.UNIT_ID = ER.UNIT_ID))" : "") + "LEFT OUTER JOIN SYS_PRSNL B ON (A.LM_ID = B.PRSNL_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT C ON (A.CTRL_UNIT_ID = C.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) " + "WHERE "
              + (unitKey instanceof BigDecimal ? "X.UNIT_ID = :UNIT_ID" : "X.UNIT_NUM = :UNIT_NUM") + " AND " + (m_ShieldInactive
              ? "A.UNIT_STATUS = :UNIT_STATUS" : "A.UNIT_STATUS <> :UNIT_STATUS") + (ext
              ? ""
              : " AND X.OWNER_ID = :OWNER_ID" + " AND X.DELETED = :DELETED" + (m_HasTypes ? " AND Y.UNIT_TYPE IN (" + m_UnitTypes + ")" : ""));
      // Runs on the connection of the current TxUnit transaction, which this method does not
      // close.
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(sql);

      // Any key that is not a BigDecimal is cast to String, so another key type fails with a
      // ClassCastException that reaches the caller as RemoteException.
      if (unitKey instanceof BigDecimal) {
        statement.setBigDecimal("UNIT_ID", (BigDecimal) unitKey);
      } else {
        statement.setString("UNIT_NUM", (String) unitKey);
      }

      // 'A' pairs with the = test chosen when shielding and 'D' with the <> test otherwise.
      statement.setString("UNIT_STATUS", m_ShieldInactive ? "A" : "D");

      // In extension mode :OWNER_ID exists only in the plain-type branch, so it is bound only when
      // that branch was built; each extension subquery gets the owner id under the name its class
      // reported for OWNER_ID, and one without such an entry gets none.
      if (ext) {
        if (m_UnitTypes.length() > 0) {
          statement.setBigDecimal("OWNER_ID", ownerId);
        }

        for (String key : extTypeMaps.keySet()) {
          String paramName = extTypeMaps.get(key).get("OWNER_ID");

          if (paramName != null) {
            statement.setBigDecimal(paramName, ownerId);
          }
        }
      } else {
        // Without extensions the WHERE always has :OWNER_ID and :DELETED, and only rows with
        // DELETED F are read.
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setString("DELETED", "F");
      }

      ResultSet resultSet = statement.executeQuery();
      boolean found;

      // With a record set every row is loaded and found means at least one record; without one
      // only the first row is tested and the result set is closed.
      if (records != null) {
        RecordSetHelper.loadFromResultSet(resultSet, records);
        found = records.recordCount() > 0;
      } else {
        found = resultSet.next();
        resultSet.close();
      }

      statement.close();

      // A miss is not an error: the message names the SYS_UNIT caption and the key as given, and
      // false is returned.
      if (!found) {
        messageHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_UNIT"),
            unitKey);
      }

      return found;
    } catch (Exception ex) {
      // Every failure, SQL and class-loading errors included, is rethrown as RemoteException with
      // the formatted message, so false always means "not found".
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * 批量取数.
   * 查询子集条件：UNIT_TYPES(以";"分隔)
   */
  @Override
  public boolean list(
      BigDecimal ownerId,
      String unitTypes,
      Object condition,
      VariantHolder<Object> recordsHolder,
      VariantHolder<String> messageHolder) {
    // Forwards with no ER; condition is passed through unchanged.
    return this.listEr(ownerId, unitTypes, null, null, condition, recordsHolder, messageHolder);
  }

  /**
   * @param er ER类型
   * @param erArg ER类型附加参数
   */
  @Override
  public boolean listEr(
      BigDecimal ownerId,
      String unitTypes,
      String er,
      Object erArg,
      Object condition,
      VariantHolder<Object> recordsHolder,
      VariantHolder<String> messageHolder) {
    try {
      // Unlike getEr, no record set is created here, so the holder must already hold one to
      // receive the rows.
      RecordSet records = (RecordSet) recordsHolder.value;

      boolean m_HasTypes = (unitTypes != null) && (unitTypes.length() > 0);
      String m_UnitTypes = "";
      HashMap<String, String> extTypeSqls = null;
      HashMap<String, HashMap<String, String>> extTypeMaps = null;
      boolean ext = false;

      // Type parsing, the extension UNION and the ER join below repeat getEr's steps line for
      // line.
      if (m_HasTypes) {
        for (String item : unitTypes.split(";")) {
          if (item.length() != 0) {
            String unitMap = extTypeMappings.getProperty(item);

            if ((unitMap != null) && (unitMap.length() > 0)) {
              if (extTypeSqls == null) {
                extTypeSqls = new HashMap<String, String>();
              }

              if (extTypeMaps == null) {
                extTypeMaps = new HashMap<String, HashMap<String, String>>();
              }

              SysOwnerUnitExtType extType = (SysOwnerUnitExtType) Class.forName(unitMap).newInstance();
              HashMap<String, String> fieldMap = new HashMap<String, String>();

              extTypeSqls.put(item, extType.parse(fieldMap));
              extTypeMaps.put(item, fieldMap);
              ext = true;
            } else {
              if (m_UnitTypes.length() > 0) {
                m_UnitTypes += ", ";
              }

              // 单引号转义, 防止SQL注入
              m_UnitTypes += "'" + item.replace("'", "''") + "'";
            }
          }
        }

        if ((m_UnitTypes.length() == 0) && ((extTypeSqls == null))) {
          m_UnitTypes = "'#'";
        }
      }

      String extTableSql = "";

      if (ext) {
        if (m_UnitTypes.length() > 0) {
          extTableSql = "SELECT A.* FROM (SYS_UNIT_OWNER A INNER JOIN SYS_UNIT_CLSF B ON (A.UNIT_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE B.OWNER_ID = :OWNER_ID AND B.UNIT_TYPE IN ("
              + m_UnitTypes + ")";
        }

        for (String key : extTypeSqls.keySet()) {
          if (extTableSql.length() > 0) {
            extTableSql += " UNION ";
          }

          extTableSql += extTypeSqls.get(key);
        }
      }

      String personSql = null;

      if ((er != null) && (unitErMappings.containsKey(er))) {
        String personMap = unitErMappings.getProperty(er);

        try {
          personSql = ((SysUnitEr) Class.forName(personMap).newInstance()).parse(erArg);
        } catch (Throwable ex) {
          throw new Exception(ex);
        }
      }

      // DISTINCT is added when types are given, since a unit classified under several of the
      // listed types joins several SYS_UNIT_CLSF rows. The FROM clause ends without WHERE because
      // composeSql adds the filter.
      String sql =
          "SELECT "
              + (m_HasTypes ? "DISTINCT " : "")
              + "A.UNIT_ID,"
              + " X.UNIT_NUM,"
              + " A.UNIT_CODE,"
              + " A.UNIT_NAME,"
              + " A.INPUT_CODE,"
              + " A.LIC_TYPE,"
              + " A.LIC_NUM,"
              + " A.TEL_NUM,"
              + " A.FAX_NUM,"
              + " A.EMAIL_ADDR,"
              + " A.POSTCODE,"
              + " A.PROVINCE,"
              + " A.CITY,"
              + " A.DISTRICT,"
              + " A.ADDRESS,"
              + " A.WEBSITE,"
              + " A.LM_ID,"
              + " B.PRSNL_CODE AS LM_CODE,"
              + " B.FULL_NAME AS LM_NAME,"
              + " A.SHARED,"
              + " A.CTRL_UNIT_ID,"
              + " C.UNIT_CODE AS CTRL_UNIT_CODE,"
              + " C.UNIT_NAME AS CTRL_UNIT_NAME,"
              + " A.RECRUITABLE,"
              + " A.SEQ_NUM,"
              + " A.UNIT_STATUS,"
              + " A.OPR_ID, "
              + " D.PRSNL_CODE AS OPR_CODE,"
              + " D.FULL_NAME AS OPR_NAME,"
              + " A.UPD_TIME,"
              + " A.REMARKS "
              + "FROM "
              + (personSql != null ? "(" : "")
              + (ext ? "(((("
                  + "SYS_UNIT A INNER JOIN (" + extTableSql + ") X ON (A.UNIT_ID = X.UNIT_ID)) " : (m_HasTypes ? "(" : "")
                  + "((((SYS_UNIT A INNER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.UNIT_ID)) "
                  + (m_HasTypes ? "INNER JOIN SYS_UNIT_CLSF Y ON (X.UNIT_ID = Y.UNIT_ID AND X.OWNER_ID = Y.OWNER_ID)) " : ""))
              + (personSql != null ? " INNER JOIN " + personSql + " ER ON (A.UNIT_ID = ER.UNIT_ID))" : "") + "LEFT OUTER JOIN SYS_PRSNL B ON (A.LM_ID = B.PRSNL_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT C ON (A.CTRL_UNIT_ID = C.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID))";
      // Maps each result column name to the expression it is selected from, e.g. LM_CODE to
      // B.PRSNL_CODE, so a condition written against result names can be turned into SQL on the
      // underlying tables.
      HashMap<String, String> queryMap = new HashMap<String, String>();

      queryMap.put("UNIT_ID", "A.UNIT_ID");
      queryMap.put("UNIT_CODE", "A.UNIT_CODE");
      queryMap.put("UNIT_NAME", "A.UNIT_NAME");
      queryMap.put("INPUT_CODE", "A.INPUT_CODE");
      queryMap.put("LIC_TYPE", "A.LIC_TYPE");
      queryMap.put("LIC_NUM", "A.LIC_NUM");
      queryMap.put("TEL_NUM", "A.TEL_NUM");
      queryMap.put("FAX_NUM", "A.FAX_NUM");
      queryMap.put("EMAIL_ADDR", "A.EMAIL_ADDR");
      queryMap.put("POSTCODE", "A.POSTCODE");
      queryMap.put("PROVINCE", "A.PROVINCE");
      queryMap.put("CITY", "A.CITY");
      queryMap.put("DISTRICT", "A.DISTRICT");
      queryMap.put("ADDRESS", "A.ADDRESS");
      queryMap.put("WEBSITE", "A.WEBSITE");
      queryMap.put("LM_ID", "A.LM_ID");
      queryMap.put("LM_CODE", "B.PRSNL_CODE");
      queryMap.put("LM_NAME", "B.FULL_NAME");
      queryMap.put("SHARED", "A.SHARED");
      queryMap.put("CTRL_UNIT_ID", "A.CTRL_UNIT_ID");
      queryMap.put("CTRL_UNIT_CODE", "C.UNIT_CODE");
      queryMap.put("CTRL_UNIT_NAME", "C.UNIT_NAME");
      queryMap.put("RECRUITABLE", "A.RECRUITABLE");
      queryMap.put("SEQ_NUM", "A.SEQ_NUM");
      queryMap.put("UNIT_STATUS", "A.UNIT_STATUS");
      queryMap.put("OPR_ID", "A.OPR_ID");
      queryMap.put("OPR_CODE", "D.PRSNL_CODE");
      queryMap.put("OPR_NAME", "D.FULL_NAME");
      queryMap.put("UPD_TIME", "A.UPD_TIME");
      queryMap.put("REMARKS", "A.REMARKS");

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The fixed filter excludes status D and, outside extension mode, limits rows to the owner,
      // to DELETED F and to the listed plain types; the caller's condition is combined with it by
      // composeSql.
      ProvideHelper.composeSql(statement, sql, "A.UNIT_STATUS <> :UNIT_STATUS" + (ext
          ? ""
          : " AND X.OWNER_ID = :OWNER_ID" + " AND X.DELETED = :DELETED" + (m_HasTypes
              ? " AND Y.UNIT_TYPE IN (" + m_UnitTypes + ")"
              : "")), "", "", "X.UNIT_NUM", condition, queryMap);

      // List queries never shield inactive units: every status except D is returned.
      statement.setString("UNIT_STATUS", "D");

      // Owner binding follows the same rules as in getEr.
      if (ext) {
        if (m_UnitTypes.length() > 0) {
          statement.setBigDecimal("OWNER_ID", ownerId);
        }

        for (String key : extTypeMaps.keySet()) {
          String paramName = extTypeMaps.get(key).get("OWNER_ID");

          if (paramName != null) {
            statement.setBigDecimal(paramName, ownerId);
          }
        }
      } else {
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setString("DELETED", "F");
      }

      // Returns true even when no row matches; only a failure gives false.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);
      statement.close();

      return true;
    } catch (Exception ex) {
      // Errors go to messageHolder with a false result rather than being thrown, unlike getEr.
      ExceptionFormat.format(ex, messageHolder);

      return false;
    }
  }

  /**
   * @POA 通过单体标识(内码)和所有者标识取得单体号.
   * @P	0	单体标识
   * @P	1	所有者标识
   */
  public String getNumber(BigDecimal unitId, BigDecimal ownerId) throws Exception {
    // A missing row and a null UNIT_NUM both raise an Exception with MSG_UNKNOWN_UNIT_IN_OWNER,
    // filled with the unit id and the owner id.
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    String unitNum = null;

    statement.prepare("SELECT UNIT_NUM FROM SYS_UNIT_OWNER WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setBigDecimal("OWNER_ID", ownerId);

    ResultSet resultSet = statement.executeQuery();

    // Only the first row is read; any further rows for the same id and owner are ignored.
    if (resultSet.next()) {
      unitNum = resultSet.getString("UNIT_NUM");
    }

    resultSet.close();
    statement.close();

    if (unitNum == null) {
      throw new Exception(MessageFormat.format(
          messageBundle.getString("MSG_UNKNOWN_UNIT_IN_OWNER"),
          unitId,
          ownerId));
    }

    return unitNum;
  }

  /**
   * @POA 通过单体号和所有者标识取得单体标识.
   * @P	0	单体号
   * @P	1	所有者标识
   */
  public BigDecimal getId(String unitNum, BigDecimal ownerId) throws Exception {
    // Reverse of getNumber: finds the internal id for a unit number within one owner and throws
    // the same message, filled with the number and the owner, when none is found.
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    BigDecimal unitId = null;

    statement.prepare("SELECT UNIT_ID FROM SYS_UNIT_OWNER WHERE UNIT_NUM = :UNIT_NUM AND OWNER_ID = :OWNER_ID");
    statement.setString("UNIT_NUM", unitNum);
    statement.setBigDecimal("OWNER_ID", ownerId);

    ResultSet resultSet = statement.executeQuery();

    if (resultSet.next()) {
      unitId = resultSet.getBigDecimal("UNIT_ID");
    }

    resultSet.close();
    statement.close();

    if (unitId == null) {
      throw new Exception(MessageFormat.format(
          messageBundle.getString("MSG_UNKNOWN_UNIT_IN_OWNER"),
          unitNum,
          ownerId));
    }

    return unitId;
  }
}
