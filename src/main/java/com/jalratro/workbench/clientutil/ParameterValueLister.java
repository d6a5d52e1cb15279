/*
 * Turns a named list into a flat array of its phrases. It reads the record set from the shared
 * ListTable and copies each record's PHRASE text, in record order.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;

public class ParameterValueLister
    implements ParameterValueListable {
  /**
   * Shared instance, so callers need not construct their own lister.
   */
  public static ParameterValueLister defaultLister = new ParameterValueLister();

  public Object[] get(String listName) {
    RecordSet recordSet = ListTable.defaultListTable.getRecordSet(listName);
    // One slot per record; a list with no records gives an empty array.
    Object[] values = new Object[recordSet.recordCount()];
    for (int i = 0; i < recordSet.recordCount(); i++) {
      values[i] = recordSet.getRecord(i).getField("PHRASE").getString();
    }
    return values;
  }

  public ParameterValueLister() {
  }
}
