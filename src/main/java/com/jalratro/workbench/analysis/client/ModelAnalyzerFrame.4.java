package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.math.BigDecimal;

public class ModelAnalyzerFrame extends FunctionFrame {
  private StorageDataSet fieldDataSet;
  private StorageDataSet fieldSet;
  private StorageDataSet atpCondDataSet;
  private StorageDataSet atpSumDataSet;
  private JdbTable fieldTable;
  private JdbTextField atpNumField;
  private JdbTextField atpNameField;

  /**
   * Copies the current entity field into fieldSet as a new field of kind "S", whose EXPRESSION is
   * "ENT_ID.FLD_ID". Does nothing when no entity field row is current.
   */
  private void addFieldFromEntity() {
    if (!fieldDataSet.inBounds()) {
      return;
    }
    String entId = fieldDataSet.getString("ENT_ID");
    String fldId = fieldDataSet.getString("FLD_ID");
    String expr = new StringBuilder().append(entId).append(".").append(fldId).toString();
    DataRow keys = new DataRow(fieldSet, new String[] {"FLD_ID"});
    keys.setString("FLD_ID", fldId);
    // If the ID is taken, suffixes start at 2, e.g. "QTY" becomes "QTY_2", then "QTY_3". The loop
    // ends at the first free ID. The expression keeps the unsuffixed entity field ID.
    if (fieldSet.locate(keys, 32)) {
      // Fix ID if conflict
      for (int i = 2;; i++) {
        keys.setString("FLD_ID", new StringBuilder().append(fldId).append("_").append(i).toString());
        if (!fieldSet.locate(keys, 32)) {
          fldId = new StringBuilder().append(fldId).append("_").append(i).toString();
          break;
        }
      }
    }
    // Moving to the last row first makes insertRow(false) add the new row after it, so new fields
    // are appended at the end.
    fieldSet.last();
    fieldSet.insertRow(false);
    fieldSet.setString("FLD_ID", fldId);
    fieldSet.setString("FLD_RS_ID", fieldDataSet.getString("FLD_RS_ID"));
    fieldSet.setString("FLD_NAME", fieldDataSet.getString("FLD_NAME"));
    fieldSet.setString("DATA_TYPE", fieldDataSet.getString("DATA_TYPE"));
    fieldSet.setBigDecimal("DATA_LEN", fieldDataSet.getBigDecimal("DATA_LEN"));
    fieldSet.setBigDecimal("DATA_DEC", fieldDataSet.getBigDecimal("DATA_DEC"));
    fieldSet.setBigDecimal("WIDTH", fieldDataSet.getBigDecimal("WIDTH"));
    fieldSet.setString("CHAR_CASE", fieldDataSet.getString("CHAR_CASE"));
    fieldSet.setString("EXPRESSION", expr);
    fieldSet.setString("CODE_TBL", fieldDataSet.getString("CODE_TBL"));
    fieldSet.setString("FLD_KIND", "S");

    fieldSet.post();
  }

  /**
   * Adds the current field to the conditions. The ID always gets a ".n" suffix, even without a
   * conflict: "QTY" becomes "QTY.0", or "QTY.1" if "QTY.0" exists. EXPRESSION keeps the plain
   * field ID.
   */
  private void addSummaryField() {
    if (!fieldSet.inBounds()) {
      return;
    }
    String fldId = fieldSet.getString("FLD_ID");
    String expr = fldId;
    DataRow keys = new DataRow(atpCondDataSet, "FLD_ID");
    int j = 0;
    for (;;) {
      // Fix ID if conflict
      keys.setString("FLD_ID", new StringBuilder().append(fldId).append(".").append(j).toString());
      if (!atpCondDataSet.locate(keys, 32)) {
        fldId += "." + j;
        break;
      }
      j++;
    }
    atpCondDataSet.last();
    atpCondDataSet.insertRow(false);
    atpCondDataSet.setString("FLD_ID", fldId);
    atpCondDataSet.setString("FLD_RS_ID", fieldSet.getString("FLD_RS_ID"));
    atpCondDataSet.setString("FLD_NAME", fieldSet.getString("FLD_NAME"));
    atpCondDataSet.setString("DATA_TYPE", fieldSet.getString("DATA_TYPE"));
    atpCondDataSet.setBigDecimal("DATA_LEN", fieldSet.getBigDecimal("DATA_LEN"));
    atpCondDataSet.setBigDecimal("DATA_DEC", fieldSet.getBigDecimal("DATA_DEC"));
    atpCondDataSet.setBigDecimal("WIDTH", fieldSet.getBigDecimal("WIDTH"));
    atpCondDataSet.setString("CHAR_CASE", fieldSet.getString("CHAR_CASE"));
    // Numeric fields are summed and all others take MAX. DATA_TYPE must be non-null here.
    atpCondDataSet.setString("SUM_OPR",
        fieldSet.getString("DATA_TYPE").equals(com.jalratro.workbench.config.types.DataType.NUMBER)
            ? "SUM"
            : "MAX");
    atpCondDataSet.setString("EXPRESSION", expr);

    atpCondDataSet.post();

    updateRowButtons();
  }

  /**
   * Only fields of kind "S" can become trend rows, and each field ID is added at most once.
   */
  private void addTrendField() {
    if (fieldSet.getRowCount() == 0 || !fieldSet.getString("FLD_KIND").equals("S")) {
      return;
    }
    String fldId = fieldSet.getString("FLD_ID");
    DataRow keys = new DataRow(atpSumDataSet, "FLD_ID");
    keys.setString("FLD_ID", fldId);
    if (atpSumDataSet.locate(keys, 32)) {
      return;
    }

    // Inserting into atpSumDataSet is enabled only for this add and turned off again after post.
    atpSumDataSet.setEnableInsert(true);
    atpSumDataSet.last();
    atpSumDataSet.insertRow(false);
    atpSumDataSet.setString("FLD_ID", fldId);

    atpSumDataSet.setString("FLD_NAME", fieldSet.getString("FLD_NAME"));
    atpSumDataSet.setString("TREND", "A");
    
    atpSumDataSet.post();
    
    atpSumDataSet.setEnableInsert(false);
    
    refreshTrendState();
  }
  
  /**
   * An ATP needs a non-empty number and name. The exception names the editor for the missing
   * column.
   */
  private void checkAtpRow(ReadWriteRow atpRow, ReadRow oldRow) throws Exception {
    if (atpRow.getString("ATP_NUM").length() == 0) {
      throw new ColumnRequiredException(atpRow.getColumn("ATP_NUM"), atpNumField);
    }
    if (atpRow.getString("ATP_NAME").length() == 0) {
      throw new ColumnRequiredException(atpRow.getColumn("ATP_NAME"), atpNameField);
    }
  }
  
  private void checkFieldRow(ReadWriteRow fldRow, ReadRow oldRow) throws Exception {
    if (fieldSet.isNull("FLD_ID")) {
      throw new ColumnRequiredException(fldRow.getColumn("FLD_ID"), fieldTable);
    }
    // Fields without FLD_RS_ID need DATA_TYPE and DATA_LEN. DATA_DEC and WIDTH default to 0, and
    // CHAR_CASE defaults to "N".
    if (fieldSet.getString("FLD_RS_ID").length() == 0) {
      if (fieldSet.isNull("DATA_TYPE")) {
        throw new ColumnRequiredException(fldRow.getColumn("DATA_TYPE"), fieldTable);
      }
      if (fieldSet.isNull("DATA_LEN")) {
        throw new ColumnRequiredException(fldRow.getColumn("DATA_LEN"), fieldTable);
      }
      if (fieldSet.isNull("DATA_DEC")) { 
        fieldSet.setBigDecimal("DATA_DEC", BigDecimal.ZERO);
      }
      if (fieldSet.isNull("WIDTH")) { 
        fieldSet.setBigDecimal("WIDTH", BigDecimal.ZERO);
      }
      if (fieldSet.isNull("CHAR_CASE")) { 
        fieldSet.setString("CHAR_CASE", "N");
      }
    }
    // A missing line number is set to MAX_LINE_NUM + 1, e.g. 7 gives 8.
    if (fieldSet.isNull("LINE_NUM")) {
      fieldSet.setBigDecimal("LINE_NUM", fieldSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }
  
  private void checkSummaryRow(ReadWriteRow atpRow, ReadRow oldRow) throws Exception {
    if (fieldSet.isNull("FLD_ID")) {
      throw new ColumnRequiredException(atpRow.getColumn("FLD_ID"), fieldTable);
    }
    if (fieldSet.getString("FLD_RS_ID").length() == 0) {
      if (fieldSet.isNull("DATA_TYPE")) {
        throw new ColumnRequiredException(atpRow.getColumn("DATA_TYPE"), fieldTable);
      }
      if (fieldSet.isNull("DATA_LEN")) {
        throw new ColumnRequiredException(atpRow.getColumn("DATA_LEN"), fieldTable);
      }
      if (fieldSet.isNull("DATA_DEC")) { 
        fieldSet.setBigDecimal("DATA_DEC", BigDecimal.ZERO);
      }
      if (fieldSet.isNull("WIDTH")) {
        fieldSet.setBigDecimal("WIDTH", BigDecimal.ZERO);
      }
      if (fieldSet.isNull("CHAR_CASE")) { 
        fieldSet.setString("CHAR_CASE", "N");
      }
    }
    // Same numbering rule as field rows, taken from MAX_LINE_NUM of the condition set.
    if (atpCondDataSet.isNull("LINE_NUM")) {
      atpCondDataSet.setBigDecimal("LINE_NUM", 
          atpCondDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }
  
  private void checkTrendRow(ReadWriteRow snpRow, ReadRow oldRow) throws Exception {
    if (atpSumDataSet.isNull("LINE_NUM")) {
      atpSumDataSet.setBigDecimal("LINE_NUM", 
          atpSumDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }
}
