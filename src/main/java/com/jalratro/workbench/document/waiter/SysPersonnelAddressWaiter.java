package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysPersonnelAddressHome;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

public class SysPersonnelAddressWaiter implements SysPersonnelAddressHome {
  /**
   * @R 0 流水码 (0: 人员主表地址; 1-N: 附加地址)
   * @R 1 邮政编码
   * @R 2 地址/省级
   * @R 3 地址/城市
   * @R 4 地址/所在区
   * @R 5 地址/街道
   * @P 0 人员内码
   */
  @Override
  public boolean list(
      BigDecimal personnelId,
      VariantHolder<Object> recordsHolder,
      VariantHolder<String> messageHolder) {
    try {
      RecordSet records = (RecordSet) recordsHolder.value;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The same id is bound under two names, one for each UNION branch; ORDER BY LINE_NUM puts
      // the personnel-row address first.
      statement
          .prepare("SELECT A.LINE_NUM, A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS FROM (SELECT 0 AS LINE_NUM, POSTCODE, PROVINCE, CITY, DISTRICT, ADDRESS FROM SYS_PRSNL WHERE PRSNL_ID = :PRSNL_ID_1 UNION ALL SELECT LINE_NUM, POSTCODE, PROVINCE, CITY, DISTRICT, ADDRESS FROM SYS_PRSNL_ADDR WHERE PRSNL_ID = :PRSNL_ID_2) A ORDER BY A.LINE_NUM");
      statement.setBigDecimal("PRSNL_ID_1", personnelId);
      statement.setBigDecimal("PRSNL_ID_2", personnelId);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);
      statement.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);

      return false;
    }
  }

  /**
   * @R 0 流水码 (0: 人员主表地址; 1-N: 附加地址)
   * @R 1 邮政编码
   * @R 2 地址/省级
   * @R 3 地址/城市
   * @R 4 地址/所在区
   * @R 5 地址/街道
   * @P 0 人员内码
   */
  @Override
  public boolean flush(
      BigDecimal personnelId,
      Object changes,
      VariantHolder<Object> recordsHolder,
      VariantHolder<String> messageHolder) {
    try {
      DeltaRecordSet records = (DeltaRecordSet) changes;

      // Both helpers receive this one PRSNL_ID map, for the address table and for the personnel
      // row alike.
      final HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      foreignKeyValues.put("PRSNL_ID", personnelId);

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "SYS_PRSNL_ADDR";
      helper.foreignKeyValues = foreignKeyValues;
      helper.listener = new ResolveAdapter() {

        @Override
        public boolean beforeInsert(Record record) throws DataException {
          if (record.getField("LINE_NUM").getNumber().compareTo(BigDecimal.ZERO) == 0) {
            return true;
          }

          return false;
        }

        // 流水码为0的行写回人员主表
        @Override
        public boolean beforeUpdate(Record record, Record foreignKey) throws DataException {
          if (record.getField("LINE_NUM").getNumber().compareTo(BigDecimal.ZERO) != 0) {
            return false;
          }
          try {
            // Builds a one-row change set from the edited record and its key and saves it to
            // SYS_PRSNL with a second helper on the same transaction connection; SQLException is
            // rewrapped as DataException, the only checked type this callback declares.
            DeltaRecordSet changeSet = new DeltaRecordSet(record.getFormat());

            changeSet.append(0, 2, record, foreignKey);

            ResolveHelper personnelHelper = new ResolveHelper();

            personnelHelper.db = TxUnit.getConnection();
            personnelHelper.table = "SYS_PRSNL";
            personnelHelper.foreignKeyValues = foreignKeyValues;
            personnelHelper.save(changeSet);

            return true;
          } catch (SQLException ex) {
            throw new DataException(ex.getMessage());
          }
        }

        @Override
        public boolean beforeDelete(Record record) throws DataException {
          if (record.getField("LINE_NUM").getNumber().compareTo(BigDecimal.ZERO) == 0) {
            return true;
          }

          return false;
        }
      };
      helper.save(records);
      // Clears the holder after saving, so no record set goes back to the caller.
      recordsHolder.value = null;

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      // The transaction is flagged for rollback because rows in either table may already have been
      // written before the failure.
      TxUnit.setRollback();

      return false;
    }
  }
}
