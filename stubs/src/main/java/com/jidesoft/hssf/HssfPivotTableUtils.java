/*
 * Stand-in for JIDE's HssfPivotTableUtils (not in jide-oss), written for this project from its
 * callers; not the original library. Writes the aggregated table a PivotTablePane shows to an
 * .xls sheet, the way HssfTableUtils writes a table.
 */
package com.jidesoft.hssf;

import com.jidesoft.pivot.PivotTablePane;

import java.io.IOException;

public class HssfPivotTableUtils extends HssfTableUtils {

    public static boolean export(PivotTablePane pane, String fileName, String sheetName, boolean append,
            CellValueConverter converter) throws IOException {
        return HssfTableUtils.export(pane.getTable(), fileName, sheetName, append, converter);
    }
}
