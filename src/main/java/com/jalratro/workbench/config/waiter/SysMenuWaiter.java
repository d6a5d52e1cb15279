/*
 * Reads and writes menus: a header row in SYS_MENU and its tree of nodes in SYS_MENU_DTL, where
 * each node's HIERARCHY holds its ancestors' ids as "|a|b|". Reads fill a two-slot RecordSet array
 * (slot 0 header, slot 1 nodes), and writes take a matching two-slot DeltaRecordSet array. Every
 * method works on the connection from TxUnit. add, modify and copyDetail mark that transaction for
 * rollback on failure. add, modify, remove and copyDetail each register a SYS_MENU change with the
 * download-control waiter. Other methods report errors through errorHolder, while get throws
 * RemoteException instead.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysMenuHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysMenuWaiter implements SysMenuHome {
  /**
   * Header columns with no filter; each caller appends its own WHERE clause or passes the query to
   * ProvideHelper.
   */
  private static final String MENU_LIST_SQL = "SELECT "
      + "MENU_ID, "
      + "DESCRIPTION, "
      + "URL, "
      + "SEQ_NUM, "
      + "REMARKS "
    + "FROM "
      + "SYS_MENU";
  /**
   * The outer joins keep nodes that have no function, and functions that have no privilege, with
   * null B and C columns. get strips the text "B.ICON_PATH," from this query, so that column must
   * stay written exactly so.
   */
  private static final String MENU_DETAIL_SQL = "SELECT "
      + "A.NODE_ID, "
      + "A.DESCRIPTION, "
      + "A.PARN_NODE_ID, "
      + "A.HIERARCHY, "
      + "A.IS_PATH, "
      + "A.FUNC_ID, "
      + "A.URL, "
      + "A.SEQ_NUM, "
      + "A.REMARKS, "
      + "B.DESCRIPTION AS FUNC_DESC, "
      + "B.PRIV_SELF_CHK, "
      + "B.PRIV_ID, "
      + "B.MODULE, "
      + "B.METHOD, "
      + "B.PARM_STR, "
      + "B.ICON_PATH, "
      + "C.DESCRIPTION AS PRIV_DESC "
    + "FROM "
      + "((SYS_MENU_DTL A LEFT OUTER JOIN SYS_FUNCTION B ON (A.FUNC_ID = B.FUNC_ID)) "
      + "LEFT OUTER JOIN SYS_PRIVILEGE C ON (B.PRIV_ID = C.PRIV_ID))";

  public SysMenuWaiter() {
    
  }
  
//##begin##SysMenuHome.getStructure
  public boolean getStructure(VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) {
    // Stays false unless both queries finish; exceptions are written into errorHolder, not thrown.
    boolean result = false;

    try {
      // An empty holder gets a fresh pair, so both header and node structures are loaded.
      if (resultHolder.value == null) {
        resultHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()
        };
      }

      RecordSet mrec = null;
      RecordSet drec = null;

      // With a null slot 0 the header query still runs, into a local set that is not put back into
      // the holder.
      if (((RecordSet[])resultHolder.value)[0] != null) {
        mrec = ((RecordSet[])resultHolder.value)[0];
      } else {
        mrec = new TransientRecordSet();
      }

      // A null slot 1 leaves drec null, which skips the node query.
      if (((RecordSet[])resultHolder.value)[1] != null) {
        drec = ((RecordSet[])resultHolder.value)[1];
      }

      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);

      // "1 = 2" matches no rows, so only the query's columns are read into the set.
      stmt.prepare(MENU_LIST_SQL
          + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), mrec);
      if (drec != null) {
        stmt.prepare(MENU_DETAIL_SQL
          + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), drec);
      }

      stmt.close();
      result = true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
    }

    return result;
  }
//##end##SysMenuHome.getStructure

  public boolean get(Object paramObject, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    boolean result = false;

    try {
      String menuID = (String)paramObject;

      // A null resultHolder is allowed; the method then only checks whether the menu exists.
      if (resultHolder != null && resultHolder.value == null) {
        resultHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()
        };
      }

      RecordSet mrec = resultHolder != null ? ((RecordSet[])resultHolder.value)[0] : null;
      RecordSet drec = resultHolder != null ? ((RecordSet[])resultHolder.value)[1] : null;

      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);

      stmt.prepare(MENU_LIST_SQL
          + " WHERE MENU_ID = :MENU_ID");
      stmt.setString("MENU_ID", menuID);
      ResultSet rs = stmt.executeQuery();
      // With a header set, success means at least one row was loaded; without one, a single
      // rs.next() decides.
      if (mrec != null) {
        RecordSetHelper.loadFromResultSet(rs, mrec);
        result = mrec.recordCount() > 0;
      } else {
        result = rs.next();
        rs.close();
      }

      // Nodes are read only for a menu that was found and only when the caller supplied a node
      // slot.
      if (result && drec != null) {
        boolean hasIcon = true;

        // Older databases may lack the ICON_PATH column; probe for it first.
        try {
          stmt.prepare("SELECT ICON_PATH FROM SYS_FUNCTION WHERE 1 = 2");
          stmt.executeQuery();
        } catch (SQLException e) {
          hasIcon = false;
        }

        // Sorting on HIERARCHY followed by the node's own id puts each parent before its
        // descendants. For example, a parent "|" + "5" gives "|5", which sorts before its child
        // "|5|" + "7", giving "|5|7". The $...$ tokens are resolved by NamedStatement.
        stmt.prepare(
            (hasIcon ? MENU_DETAIL_SQL : MENU_DETAIL_SQL.replaceAll("B.ICON_PATH,", ""))
            + " WHERE A.MENU_ID = :MENU_ID "
            + "ORDER BY A.HIERARCHY $+$ $NUMBERTOSTR$(A.NODE_ID)");
        stmt.setString("MENU_ID", menuID);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), drec);
      }

      stmt.close();

      // A missing menu returns false with a formatted "unknown object" message naming the SYS_MENU
      // caption and the id.
      if (!result) {
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_MENU"), menuID);
      }
    } catch (Exception e) {
      // Unlike the other methods, get rethrows failures as RemoteException rather than filling
      // errorHolder.
      throw new RemoteException(ExceptionFormat.format(e));
    }

    return result;
  }

  public boolean list(Object paramObject, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) {
    boolean result = false;

    try {
      // The caller must put a RecordSet in resultHolder; it is cast, not created.
      RecordSet rec = (RecordSet)resultHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // ProvideHelper builds the final statement from the base query and paramObject, with
      // "MENU_ID" among its arguments.
      ProvideHelper.composeSql(stmt, MENU_LIST_SQL, "", "",
          "", "MENU_ID", paramObject, null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rec);
      stmt.close();
      result = true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
    }

    return result;
  }

  /**
   * Saves a new menu header from the first delta in paramObject2 and its nodes from the second,
   * when given, then returns the menu id in the first output holder.
   */
  public boolean add(Object paramObject1, Object paramObject2,
      VariantHolder<Object> paramVariantHolder1, VariantHolder<Object> paramVariantHolder2,
      VariantHolder<String> errorHolder) {
    boolean result = false;

    try {
      String menuID = (String)paramObject1;
      // paramObject2 must be an array of at least two deltas; slot 1 may be null when no nodes are
      // sent.
      DeltaRecordSet mDelta = ((DeltaRecordSet[])paramObject2)[0];
      DeltaRecordSet dDelta = null;

      if (((DeltaRecordSet[])paramObject2)[1] != null) {
        dDelta = ((DeltaRecordSet[])paramObject2)[1];
      }

      Connection db = TxUnit.getConnection();
      // Hands the menu id to the helper under MENU_ID for the node table.
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      foreignKeyValues.put("MENU_ID", menuID);

      ResolveHelper helper = new ResolveHelper();

      helper.db = db;
      helper.table = "SYS_MENU";
      helper.option = 5;
      helper.save(mDelta);

      if (dDelta != null) {
        // The helper is cleared between tables, so db, table and option are set again before
        // saving nodes.
        helper.clear();
        helper.db = db;
        helper.table = "SYS_MENU_DTL";
        helper.foreignKeyValues = foreignKeyValues;
        helper.option = 5;
        helper.foreignKeyValues = foreignKeyValues;
        helper.save(dDelta);
      }

      paramVariantHolder1.value = menuID;
      // add produces no backup deltas, so the second output is always null.
      paramVariantHolder2.value = null;

      SysDownloadControlHome dct = (SysDownloadControlHome)WaiterFactory
          .getWaiter(SysDownloadControlHome.class);

      // Registers the change with wildcard arguments so download control notices SYS_MENU was
      // altered.
      dct.register(null, Global.GLOBAL_ID, "SYS_MENU", "*", "*", "O");

      result = true;
    } catch (Exception e) {
      // Marking rollback undoes the header already saved when the node save or registration fails.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
    }

    return result;
  }

  public boolean modify(Object paramObject1, Object paramObject2,
      VariantHolder<Object> paramVariantHolder1, VariantHolder<Object> paramVariantHolder2,
      VariantHolder<String> errorHolder) {
    boolean result = false;

    try {
      String oldMenuID = (String)paramObject1;

      // A null new id means the key is unchanged; the holder then returns the old id as the
      // effective one.
      if (paramVariantHolder1.value == null) {
        paramVariantHolder1.value = oldMenuID;
      }

      String newMenuID = (String)paramVariantHolder1.value;
      DeltaRecordSet mDelta = null;
      DeltaRecordSet dDelta = null;
      DeltaRecordSet mDeltaBak = null;
      DeltaRecordSet dDeltaBak = null;

      if (((DeltaRecordSet[])paramObject2)[0] != null) {
        mDelta = ((DeltaRecordSet[])paramObject2)[0];
      }

      if (((DeltaRecordSet[])paramObject2)[1] != null) {
        dDelta = ((DeltaRecordSet[])paramObject2)[1];
      }

      Connection db = TxUnit.getConnection();
      ResolveHelper helper = new ResolveHelper();

      helper.db = db;
      helper.table = "SYS_MENU";
      helper.childTables = new String[] {"SYS_MENU_DTL"};
      helper.option = 5;

      // The key is renamed, with SYS_MENU_DTL listed as a child table, before any delta is saved,
      // so both saves run under the new id.
      if (!paramObject1.equals(paramVariantHolder1.value)) {
        helper.changeKey(paramObject1, newMenuID);
      }

      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      // Node rows are tied to the new id taken from the holder, not to paramObject1.
      foreignKeyValues.put("MENU_ID", paramVariantHolder1.value);
      helper.foreignKeyValues = foreignKeyValues;

      if (mDelta != null) {
        helper.save(mDelta);
      }

      if (dDelta != null) {
        helper.clear();
        helper.table = "SYS_MENU_DTL";
        helper.option = 5;
        helper.foreignKeyValues = foreignKeyValues;
        // The listener runs per node row during helper.save(dDelta), so the hooks below act inside
        // the same save.
        helper.listener = new ResolveAdapter() {
          SysRefNumberHome refNumberHome =
              (SysRefNumberHome)WaiterFactory.getWaiter(SysRefNumberHome.class);
          NamedStatement stmt;

          {
            // One statement on the same connection serves both update and delete hooks; each hook
            // prepares it again and closes it after use.
            stmt = new NamedStatement(db);
          }

          public boolean beforeInsert(Record rec) throws DataException {
            try {
              // Each inserted node gets its NODE_ID from the MENU_NODE_ID counter, replacing
              // whatever the client sent.
              rec.getField("NODE_ID").setNumber((BigDecimal)refNumberHome.fetch(
                      "MENU_NODE_ID", Global.GLOBAL_ID, 1));
            } catch (Exception e) {
              throw new DataException(e.getMessage());
            }

            return false;
          }

          public boolean beforeUpdate(Record newRec, Record oldRec)
              throws DataException {
            int nodeID = newRec.getField("NODE_ID").getInt();
            String oldHierarchy = oldRec.getField("HIERARCHY").getString();
            String newHierarchy = newRec.getField("HIERARCHY").getString();

            // Only a changed HIERARCHY rewrites descendants. For node 7 moving from "|5|" to
            // "|9|", the pattern is "|5|7|%". A descendant "|5|7|12|" keeps its text after
            // position 4, which is the old length 3 plus 1, giving "7|12|". It becomes "|9|7|12|".
            if (!newHierarchy.equals(oldHierarchy)) {
              try {
                stmt.prepare(
                    "UPDATE SYS_MENU_DTL SET "
                  + "HIERARCHY = :NEW_HIERARCHY $+$ $SUBSTR$(HIERARCHY, "
                    + Integer.toString(oldHierarchy.length() + 1) + ", "
                    + "$STRLEN$(HIERARCHY) - "
                    + Integer.toString(oldHierarchy.length()) + ") "
                  + "WHERE HIERARCHY LIKE :OLD_HIERARCHY_PATTERN");
                stmt.setString("NEW_HIERARCHY", newHierarchy);
                stmt.setString("OLD_HIERARCHY_PATTERN", oldHierarchy + Integer.toString(nodeID) + "|%");
                stmt.executeUpdate();
                stmt.close();
              } catch (SQLException e) {
                throw new DataException(e.getMessage());
              }
            }

            return false;
          }

          public boolean beforeDelete(Record rec) {
            try {
              int nodeID = rec.getField("NODE_ID").getInt();
              String hierarchy = rec.getField("HIERARCHY").getString();

              stmt.prepare(
                  "DELETE FROM SYS_MENU_DTL "
                  + "WHERE HIERARCHY LIKE :HIERARCHY_PATTERN");
              // Removes every descendant, meaning rows whose HIERARCHY starts with this node's
              // path. For node 7 under "|5|", the pattern is "|5|7|%".
              stmt.setString("HIERARCHY_PATTERN", hierarchy + Integer.toString(nodeID) + "|%");
              stmt.executeUpdate();
              stmt.close();
            } catch (SQLException e) {
              throw new DataException(e.getMessage());
            }

            return false;
          }
        };
        // The saved node delta is copied into dDeltaBak and returned to the caller in the second
        // output slot.
        helper.save(dDelta);
        dDeltaBak = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(dDelta, dDeltaBak);
      }

      // The second output is null only when neither backup exists; otherwise it is the pair
      // [header backup, node backup].
      if (mDeltaBak == null && dDeltaBak == null) {
        paramVariantHolder2.value = null;
      } else {
        paramVariantHolder2.value = new DeltaRecordSet[] {
            mDeltaBak, dDeltaBak
        };
      }

      SysDownloadControlHome dct = (SysDownloadControlHome)WaiterFactory
          .getWaiter(SysDownloadControlHome.class);

      dct.register(null, Global.GLOBAL_ID, "SYS_MENU", "*", "*", "O");
      result = true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
    }

    return result;
  }

  public boolean remove(Object paramObject, VariantHolder<String> errorHolder) {
    boolean result = false;

    try {
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "SYS_MENU";
      helper.childTables = new String[] {"SYS_MENU_DTL"};
      // childTables lets removeByKey take the menu's nodes along with the header row.
      helper.removeByKey(new Object[] {
          (String)paramObject
      });

      SysDownloadControlHome dct = (SysDownloadControlHome)WaiterFactory
        .getWaiter(SysDownloadControlHome.class);

      dct.register(null, Global.GLOBAL_ID, "SYS_MENU", "*", "*", "O");

      SysAuditHome audit = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
      Object[] params = {
          paramObject
      };
      // Records the deletion in the audit log, with the menu id as its only parameter.
      audit.audit(null, "SYS_MENU_DELETE", params);

      result = true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
    }

    return result;
  }

  public boolean copyDetail(String fromMenuID, String toMenuID,
      VariantHolder<String> errorHolder) {
    boolean result = false;

    try {
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      BigDecimal fromStart = null, fromEnd = null, toStart;

      // 获取从指定菜单中获取起止节点号
      stmt.prepare("SELECT MIN(NODE_ID) AS FROM_NODE_ID, "
                 +        "MAX(NODE_ID) AS TO_NODE_ID "
                 + "FROM SYS_MENU_DTL "
                 + "WHERE MENU_ID = :MENU_ID");
      stmt.setString("MENU_ID", fromMenuID);
      ResultSet rs = stmt.executeQuery();
      // MIN and MAX over no rows yield one row of nulls, so an empty source menu leaves fromStart
      // and fromEnd null and nothing is copied.
      if (rs.next()) {
        fromStart = rs.getBigDecimal("FROM_NODE_ID");
        fromEnd = rs.getBigDecimal("TO_NODE_ID");
      }
      rs.close();
      
      // 删除目标菜单现有明细
      stmt.prepare("DELETE FROM SYS_MENU_DTL WHERE MENU_ID = :MENU_ID");
      // The target's nodes are deleted even when the source has none, leaving the target empty.
      stmt.setString("MENU_ID", toMenuID);
      stmt.executeUpdate();
      
      // 追加复制节点明细
      if (fromStart != null && fromEnd != null) {
        SysRefNumberHome refNumberHome =
            (SysRefNumberHome)WaiterFactory.getWaiter(SysRefNumberHome.class);
        
        // 在键值参考表中找到预计起始节点主键，偏移正复制份节点数
        toStart = (BigDecimal)refNumberHome.hold("MENU_NODE_ID", Global.GLOBAL_ID, 1);
        // Reserves the id range by moving the counter past the copy. For source ids 100..104 and
        // toStart 500, the counter jumps to 504 and the offset is 400. Gaps between source ids are
        // kept, since every id shifts by the same offset.
        refNumberHome.jump("MENU_NODE_ID", Global.GLOBAL_ID, toStart.add(fromEnd).subtract(fromStart));

        // 获取节点号计算偏移量
        BigDecimal nos = toStart.subtract(fromStart);
        
        // 构造复制明细列表
        RecordSet recs = new RecordSet();
        stmt.prepare(
            "SELECT "
               + "NODE_ID, "
               + "MENU_ID, "
               + "DESCRIPTION, "
               + "PARN_NODE_ID, "
               + "HIERARCHY, "
               + "IS_PATH, "
               + "FUNC_ID, "
               + "URL, "
               + "SEQ_NUM, "
               + "REMARKS "
           + "FROM SYS_MENU_DTL "
           + "WHERE MENU_ID = :MENU_ID");
        stmt.setString("MENU_ID", fromMenuID);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);
        
        StringBuffer sb = new StringBuffer();
        
        // 依次修改主键、菜单编号、父节点号、层次码
        for (int i = 0; i < recs.recordCount(); i++) {
          Record rec = recs.getRecord(i);
          
          rec.getField("NODE_ID").setNumber(rec.getField("NODE_ID").getNumber().add(nos));
          rec.getField("MENU_ID").setString(toMenuID);
          // Root nodes, whose parent is GLOBAL_ID, keep their parent and hierarchy unchanged; only
          // deeper nodes are rewritten.
          if (rec.getField("PARN_NODE_ID").getNumber().compareTo(Global.GLOBAL_ID) != 0) {
            rec.getField("PARN_NODE_ID").setNumber(rec.getField("PARN_NODE_ID").getNumber().add(nos));
            // Splitting "|100|102|" yields a leading empty code, which is skipped. With offset 400
            // the result is "|500|502|", while codes equal to GLOBAL_ID stay as they are.
            String[] codes = rec.getField("HIERARCHY").getString().split("\\|");
            for (int j = 0; j < codes.length; j++) {
              if (codes[j].length() > 0) {
                BigDecimal id = new BigDecimal(codes[j]);
                if (id.compareTo(Global.GLOBAL_ID) != 0) {
                  codes[j] = id.add(nos).toPlainString();
                }
              }
            }
            sb.setLength(0);
            // The path is rebuilt with leading and trailing bars, the same form the LIKE patterns
            // in modify rely on.
            sb.append('|');
            for (int j = 0; j < codes.length; j++) {
              if (codes[j].length() > 0) {
                sb.append(codes[j]);
                sb.append('|');
              }
            }
            rec.getField("HIERARCHY").setString(sb.toString());
          }
        }
        
        // 构造增量追加明细集
        DeltaRecordSet delta = new DeltaRecordSet(recs.getFormat());
        // Each adjusted record is cloned into the delta with no old record, so the whole list is
        // saved as new rows.
        for (int i = 0; i < recs.recordCount(); i++) {
          delta.append(i, 1, (Record)recs.getRecord(i).clone(), null);
        }
        
        // 保存
        ResolveHelper helper = new ResolveHelper();

        helper.db = db;
        helper.table = "SYS_MENU_DTL";
        helper.save(delta);
      }
      
      SysDownloadControlHome dct = (SysDownloadControlHome)WaiterFactory
          .getWaiter(SysDownloadControlHome.class);

      dct.register(null, Global.GLOBAL_ID, "SYS_MENU", "*", "*", "O");
      result = true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      // Rollback undoes the deletion of the target's existing nodes when the copy fails.
      TxUnit.setRollback();
    }

    return result;
  }
}
