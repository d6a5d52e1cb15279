/*
 * Collects SortItem entries for dataset columns that can be sorted on. The DataSet overloads walk
 * every column and skip hidden ones, ones whose calc type is neither 0 nor 3, and ones named in
 * excludes. They hand the rest to the Column overload, which may redirect to a pick list's
 * destination column and checks its field format type before appending.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.util.ArrayList;

public class SortItemsHelper {
    public static void load(ArrayList<SortItem> sortItems, Column column) {
        if (column.getCalcType() != 0 && column.getCalcType() != 3) {
            return;
        }
        Column prime = column;
        if (column.getCalcType() == 3) {
            // The column is dropped only when both arrays differ from length one; otherwise the
            // first destination column becomes the column whose name and caption are added.
            if (column.getPickList().getDestinationColumns().length != 1 && column.getPickList().getPickListColumns().length != 1) {
                return;
            }
            prime = column.getDataSet().getColumn(column.getPickList().getDestinationColumns()[0]);
        }
        RecordFieldFormat fieldFormat = DataSetHelper.getRecordFieldFormat(prime);
        if (fieldFormat == null) {
            return;
        }
        // Only field format types 21, 22, 1, 11, 12 and 13 are added; any other type, like a null
        // format above, adds nothing.
        if (fieldFormat.getType() != 21 &&
                fieldFormat.getType() != 22 &&
                fieldFormat.getType() != 1 &&
                fieldFormat.getType() != 11 &&
                fieldFormat.getType() != 12 &&
                fieldFormat.getType() != 13) {
            return;
        }
        // The item is built from prime, so for a calc type 3 column it names the destination
        // column rather than the pick list column itself.
        sortItems.add(new SortItem(prime.getColumnName(), prime.getCaption()));
    }

    public static void load(ArrayList<SortItem> sortItems, DataSet dataSet) {
        // Passing null excludes means no column is filtered by name.
        load(sortItems, dataSet, null);
    }

    public static void load(ArrayList<SortItem> sortItems, DataSet dataSet, String[] excludes) {
        for (Column column: dataSet.getColumns()) {
            if (column.getVisible() == 0) {
                continue;
            }
            if (column.getCalcType() != 0 && column.getCalcType() != 3) {
                continue;
            }
            if (excludes != null) {
                boolean found = false;
                for (String excluded: excludes) {
                    // Exclusion compares the column's own name, so the destination column reached
                    // through a pick list is not checked against excludes.
                    if (excluded.equals(column.getColumnName())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
            }
            load(sortItems, column);
        }
    }
}
