// Stand-in for com.borland.dbswing.TableFormattableExporter (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

/**
 * An exporter whose output has a layout: the column widths (in characters) are applied to the
 * file it writes. Set them before the first row.
 */
public interface TableFormattableExporter extends TableExporter {

  void setColumnWidths(int[] widths);
}
