/*
 * Builds a read-only form in a GridBagLayout, with one caption label and one data-bound
 * JdbTextField per record; each record's FLD_ID names a column of the StorageDataSet. setList uses
 * each column's width to decide how many of the fieldsPerRow slots a field spans, wraps fields
 * onto new rows, and then adds the components. setDataSet rebinds the existing fields. The dataSet
 * must be set before setList, which reads column widths and captions from it.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.StringUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SumListPanel extends JPanel {
    private static final long serialVersionUID = -4205737519695512785L;

    private StorageDataSet dataSet;

    public StorageDataSet getDataSet() {
        return dataSet;
    }

    /**
     * Rebinds every ColumnAware child, such as the text fields created by setList, so the dataset
     * can be swapped without rebuilding the layout.
     */
    public void setDataSet(StorageDataSet dataSet) {
        this.dataSet = dataSet;

        for (Component component : getComponents()) {
            if (component instanceof ColumnAware) {
                ((ColumnAware) component).setDataSet(dataSet);
            }
        }
    }

    private RecordSet records;

    public RecordSet getList() {
        return records;
    }

    /**
     * Removes all current children first, so a null RecordSet leaves the panel empty.
     */
    public void setList(RecordSet records) {
        for (Component component : getComponents()) {
            remove(component);
        }

        this.records = records;

        if (records == null) {
            return;
        }

        // A first pass computes each field's grid position and column span; a second pass sets
        // column and row sizes and adds the components.
        int[][] fieldPositions = new int[records.recordCount()][2];
        int[] fieldWidths = new int[records.recordCount()];
        int gridx = 0;
        int gridy = 0;
        // Each slot uses three grid columns (label, field and gap), and the last slot has no gap,
        // so 4 slots give 11 columns.
        int width = fieldsPerRow * 3 - 1;
        for (int i = 0; i < records.recordCount(); ++i) {
            Record record = records.getRecord(i);
            // The span is ceil(columnDataWidth / fieldMaxWidth) slots, capped at fieldsPerRow and
            // never below 1, and each extra slot adds 3 columns. With the defaults, a width of 60
            // gives 3 slots and fieldWidth 1 + 2*3 = 7; a width of 0 gives 1.
            int columnDataWidth = dataSet.getColumn(
                    record.getField("FLD_ID").getString()).getWidth();
            int fieldWidth = 1 + Math.max(
                    Math.min(
                            columnDataWidth
                                    / fieldMaxWidth
                                    + (columnDataWidth % fieldMaxWidth == 0 ? 0
                                            : 1) - 1, fieldsPerRow - 1), 0) * 3;
            // Wraps when the field would reach past the last column. Rows step by 2 because every
            // odd grid row is a spacer.
            if (gridx + fieldWidth >= width) {
                gridx = 0;
                gridy += 2;
            }
            fieldWidths[i] = fieldWidth;
            fieldPositions[i][0] = gridx;
            fieldPositions[i][1] = gridy;
            // The next slot starts after this field's label column, its span and the gap column.
            gridx += 1 + fieldWidth + 1;
        }

        GridBagLayout layout = new GridBagLayout();
        int[] columnWidths = new int[width];
        // Gap columns get a 5-pixel minimum, while label and field columns size to their content.
        for (int i = 0; i < fieldsPerRow; ++i) {
            columnWidths[3 * i] = 0;
            columnWidths[3 * i + 1] = 0;
            if (i < fieldsPerRow - 1) {
                columnWidths[3 * i + 2] = 5;
            }
        }
        // With no records there are no rows. Otherwise gridy + 1 rows alternate between content
        // (0) and 5-pixel spacers.
        int n = 0;
        if (records.recordCount() > 0) {
            n = gridy + 1;
        }
        int[] rowHeights = new int[n];
        for (int i = 0; i < rowHeights.length; i += 2) {
            rowHeights[i] = 0;
            if (i < rowHeights.length - 1) {
                rowHeights[i + 1] = 5;
            }
        }
        layout.columnWidths = columnWidths;
        layout.rowHeights = rowHeights;
        setLayout(layout);

        int fieldX = 0;
        int fieldY = 0;
        int fieldWidth = 0;
        for (int i = 0; i < records.recordCount(); ++i) {
            String fieldId = records.getRecord(i).getField("FLD_ID").getString();
            fieldX = fieldPositions[i][0];
            fieldY = fieldPositions[i][1];
            fieldWidth = fieldWidths[i];

            // Caption is the column caption plus the model's prompt symbol; the label keeps its
            // preferred width.
            javax.swing.JLabel jLabel3 = new javax.swing.JLabel();
            jLabel3.setText(dataSet.getColumn(fieldId).getCaption()
                    + DataModel.getDefault().promptSymbol);
            add(
                    jLabel3,
                    new GridBagConstraints(fieldX, fieldY, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                            0));

            // The field is read-only, bound to the record's column, and carries the horizontal
            // weight, so extra width goes to fields rather than labels.
            JdbTextField jdbTextField3 = new JdbTextField();
            jdbTextField3.setEditable(false);
            jdbTextField3.setDataSet(dataSet);
            jdbTextField3.setColumnName(fieldId);
            add(
                    jdbTextField3,
                    new GridBagConstraints(fieldX + 1, fieldY, fieldWidth, 1,
                            1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
                                    0), 0, 0));
        }

        // After the loop, fieldX, fieldY and fieldWidth hold the last field's values. If that
        // field ends before the final column, placeholders sized like an eight-letter label fill
        // the unused slots, giving them width and a share of extra space. Label-column
        // placeholders are added only when the last field is on row 0.
        if (records.recordCount() > 0
                && fieldX + 1 + fieldWidth + 1 < width) {
            javax.swing.JLabel jLabel3 = new javax.swing.JLabel();
            jLabel3.setText(StringUtilities.stringOfChar('A', 8));
            for (int x = fieldX + 1 + fieldWidth + 1; x < width; x += 3) {
                if (fieldY == 0) {
                    JPanel dummy = new JPanel();
                    dummy.setPreferredSize(jLabel3.getPreferredSize());
                    add(
                            dummy,
                            new GridBagConstraints(x, fieldY, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));
                }
                JPanel dummy = new JPanel();
                dummy.setPreferredSize(jLabel3.getPreferredSize());
                add(
                        dummy,
                        new GridBagConstraints(x + 1, fieldY, 1, 1, 1.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0,
                                        0, 0), 0, 0));
            }
        }

    }

    /**
     * Shared by every panel and read on each setList call, so changing it affects only layouts
     * built afterward.
     */
    public static int fieldsPerRow = 4;

    /**
     * The column data width that one slot covers when computing a field's span.
     */
    public static int fieldMaxWidth = 25;

}
