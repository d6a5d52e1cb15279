/*
 * Converts a named code table into pairs of code and description for use as parameter value
 * choices. It reads the table's record set through the shared CodeTable and copies each record
 * into one row of a two-column array.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;

public class ParameterValueCoder
    implements ParameterValueCodable {
  /**
   * Shared instance, so callers need not construct their own coder.
   */
  public static ParameterValueCodable defaultCoder = new ParameterValueCoder();

  public Object[][] get(String codeTableName) {
    RecordSet recordSet = CodeTable.defaultCodeTable.getRecordSet(codeTableName);
    // Each row holds the CODE value in column 0 with its own type kept and the DESCRIPTION text in
    // column 1. A table with no records gives a zero-length array.
    Object[][] values = new Object[recordSet.recordCount()][2];
    for (int i = 0; i < recordSet.recordCount(); i++) {
      values[i][0] = recordSet.getRecord(i).getField("CODE").getAsObject();
      values[i][1] = recordSet.getRecord(i).getField("DESCRIPTION").getString();
    }
    return values;
  }

  public ParameterValueCoder() {
  }
}
