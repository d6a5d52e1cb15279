/*
 * Maintains which owners a person belongs to and the person's number within each owner, as
 * SYS_PRSNL_OWNER rows keyed by person and owner with a T/F DELETED flag. Removal only sets the
 * flag, so a removed row keeps its number. add and setNumber free such a number by rewriting the
 * removed row's number to "#" followed by that row's person id, and they reject a number held by a
 * live row of another person in the same owner. Each method runs its SQL on the transaction's
 * connection through one NamedStatement, which is prepared again after being closed.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ResourceBundle;

/**
 * 人员归属关系管理
 */
public class SysPersonnelOwnerWaiter implements SysPersonnelOwnerHome {

  /**
   * The Res bundle is loaded from this class's package when the class initialises, so a missing
   * bundle makes the class unusable.
   */
  private final static ResourceBundle messages = ResourceBundle
      .getBundle(SysPersonnelOwnerWaiter.class.getPackage().getName() + ".Res");

  /**
   * 增加归属关系
   */
  public void add(BigDecimal prsnlId, BigDecimal ownerId, String prsnlNum)
      throws Exception {

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    ns.prepare("SELECT DELETED FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
    ns.setBigDecimal("PRSNL_ID", prsnlId);
    ns.setBigDecimal("OWNER_ID", ownerId);

    ResultSet rs = ns.executeQuery();

    boolean restore = false;

    // A live row for this pair is a duplicate. A removed one is revived by an update below rather
    // than by inserting a second row.
    if (rs.next()) {
      restore = BoolStr.getBoolean(rs.getString("DELETED"));
      rs.close();
      if (!restore) {
        ns.close();
        throw new DataException(
            messages.getString("MSG_PERSONNEL_HAS_EXISTED_IN_THE_OWNER"));
      }
    } else {
      rs.close();
    }

    ns.prepare("SELECT PRSNL_ID, DELETED FROM SYS_PRSNL_OWNER WHERE OWNER_ID = :OWNER_ID AND PRSNL_NUM = :PRSNL_NUM");
    ns.setBigDecimal("OWNER_ID", ownerId);
    ns.setString("PRSNL_NUM", prsnlNum);

    rs = ns.executeQuery();

    // Only the first row using the number is examined. A removed row is freed unless it is this
    // person's own, which the restoring update overwrites anyway. rs is then nulled to mean no
    // conflict, while a live holder leaves rs non-null and triggers the error below.
    if (rs.next()) {
      BigDecimal otherPrsnlId = rs.getBigDecimal("PRSNL_ID");
      boolean otherDeleted = BoolStr.getBoolean(rs.getString("DELETED"));

      rs.close();

      if (otherDeleted) {
        if (otherPrsnlId.compareTo(prsnlId) != 0) {
          ns.prepare("UPDATE SYS_PRSNL_OWNER SET PRSNL_NUM = :NEW_PRSNL_NUM WHERE OWNER_ID = :OWNER_ID AND PRSNL_NUM = :PRSNL_NUM");
          ns.setBigDecimal("OWNER_ID", ownerId);
          ns.setString("PRSNL_NUM", prsnlNum);
          // Example: owner 7 has a removed row of person 12 numbered 005. Adding person 30 with
          // 005 renames that row to #12 and then inserts (30, 7, 005, F).
          ns.setString("NEW_PRSNL_NUM", "#" + otherPrsnlId);
          ns.executeUpdate();
        }
        rs = null;
      }
    } else {
      rs.close();
      rs = null;
    }

    ns.close();

    if (rs != null) {
      throw new DataException(
          messages.getString("MSG_PERSONNEL_NUMBER_HAS_EXISTED_IN_THE_OWNER"));
    }

    // Both statements use the same four parameter names, so the setters below serve either one,
    // and DELETED F revives a restored row.
    if (!restore) {
      ns.prepare("INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (:PRSNL_ID, :OWNER_ID, :PRSNL_NUM, :DELETED)");
    } else {
      ns.prepare("UPDATE SYS_PRSNL_OWNER SET PRSNL_NUM = :PRSNL_NUM, DELETED = :DELETED WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
    }

    ns.setBigDecimal("PRSNL_ID", prsnlId);
    ns.setBigDecimal("OWNER_ID", ownerId);
    ns.setString("PRSNL_NUM", prsnlNum);
    ns.setString("DELETED", "F");

    ns.executeUpdate();

    ns.close();
  }

  /**
   * 取消归属关系
   */
  public void remove(BigDecimal prsnlId, BigDecimal ownerId) throws Exception {

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    // The row is kept, so its number still counts as taken until add or setNumber frees it. An
    // unknown pair updates nothing and raises no error.
    ns.prepare("UPDATE SYS_PRSNL_OWNER SET DELETED = :DELETED  WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
    ns.setBigDecimal("PRSNL_ID", prsnlId);
    ns.setBigDecimal("OWNER_ID", ownerId);
    ns.setString("DELETED", "T");
    ns.executeUpdate();

    ns.close();
  }

  /**
   * 获取人员归属关系清单
   */
  public boolean list(BigDecimal prsnlId, VariantHolder<Object> records,
      VariantHolder<String> message) {

    try {
      RecordSet rs = (RecordSet) records.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Removed rows are left out, and rows load into the caller's record set, which must be
      // non-null.
      ns.prepare("SELECT PRSNL_ID, OWNER_ID, PRSNL_NUM FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = :PRSNL_ID AND DELETED = :DELETED");
      ns.setBigDecimal("PRSNL_ID", prsnlId);
      ns.setString("DELETED", "F");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * 获取人员编号
   */
  public boolean getNumber(BigDecimal prsnlId, BigDecimal ownerId,
      VariantHolder<String> number, VariantHolder<String> message)
      throws RemoteException {

    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT PRSNL_NUM FROM SYS_PRSNL_OWNER "
          + " WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
      ns.setBigDecimal("PRSNL_ID", prsnlId);
      ns.setBigDecimal("OWNER_ID", ownerId);
      ResultSet rs = ns.executeQuery();
      // Removed rows are not filtered out. With no match, number keeps its previous value and true
      // is still returned.
      if (rs.next()) {
        number.value = rs.getString("PRSNL_NUM");
      }
      rs.close();
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * 设置人员编号
   */
  public boolean setNumber(BigDecimal prsnlId, BigDecimal ownerId,
      String prsnlNum, VariantHolder<String> message) throws RemoteException {

    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Looks for another person's row using this number in this owner. A removed row is renamed
      // to free the number, while a live row blocks the change.
      ns.prepare("SELECT PRSNL_ID, DELETED FROM SYS_PRSNL_OWNER WHERE OWNER_ID = :OWNER_ID AND PRSNL_NUM = :PRSNL_NUM AND PRSNL_ID <> :PRSNL_ID");
      ns.setBigDecimal("OWNER_ID", ownerId);
      ns.setString("PRSNL_NUM", prsnlNum);
      ns.setBigDecimal("PRSNL_ID", prsnlId);

      ResultSet rs = ns.executeQuery();

      boolean isNumExists = false;
      if (rs.next()) {
        BigDecimal otherPrsnlId = rs.getBigDecimal("PRSNL_ID");
        boolean otherDeleted = BoolStr.getBoolean(rs.getString("DELETED"));
        rs.close();

        if (otherDeleted) {
          ns.prepare("UPDATE SYS_PRSNL_OWNER SET PRSNL_NUM = :NEW_PRSNL_NUM WHERE OWNER_ID = :OWNER_ID AND PRSNL_NUM = :PRSNL_NUM");
          ns.setBigDecimal("OWNER_ID", ownerId);
          ns.setString("PRSNL_NUM", prsnlNum);
          ns.setString("NEW_PRSNL_NUM", "#" + otherPrsnlId);
          ns.executeUpdate();
        } else {
          isNumExists = true;
        }
      } else {
        rs.close();
      }

      ns.close();

      if (isNumExists) {
        throw new DataException(
            messages.getString("MSG_PERSONNEL_NUMBER_HAS_EXISTED_IN_THE_OWNER"));
      }

      // If the pair has no row, nothing changes and true is still returned.
      ns.prepare("UPDATE SYS_PRSNL_OWNER SET PRSNL_NUM = :PRSNL_NUM  WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
      ns.setString("PRSNL_NUM", prsnlNum);
      ns.setBigDecimal("PRSNL_ID", prsnlId);
      ns.setBigDecimal("OWNER_ID", ownerId);

      ns.executeUpdate();

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * 获取人员编号
   */
  public String getNumber(BigDecimal prsnlId, BigDecimal ownerId)
      throws Exception {
    try {
      // "#" is returned when the pair has no row, and removed rows still return their stored
      // number. Any failure is rethrown as IllogicException carrying only the original message.
      String prsnlNum = "#";

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT PRSNL_NUM FROM SYS_PRSNL_OWNER"
          + " WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
      ns.setBigDecimal("PRSNL_ID", prsnlId);
      ns.setBigDecimal("OWNER_ID", ownerId);
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        prsnlNum = rs.getString("PRSNL_NUM");
      }
      rs.close();
      ns.close();
      return prsnlNum;

    } catch (Exception ex) {
      throw new IllogicException(ex.getMessage());
    }
  }
}
