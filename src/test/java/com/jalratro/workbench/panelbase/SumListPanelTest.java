/*
 * Checks that SumListPanel builds one read-only JdbTextField per column listed in a one-field
 * record set, labelled with the column's caption. Each field shows the data set's current row. The
 * test moves the row, inserts a row and rebinds the panel to a second data set, then checks that
 * the same field objects follow each change. Everything runs inside one invokeAndWait, because the
 * panel and the data-aware fields are Swing components.
 */
package com.jalratro.workbench.panelbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The summary panel over a data set: one read-only data-aware field per listed column, showing the
 * current row and following navigation, new rows and a rebinding to another data set.
 */
class SumListPanelTest {

    /**
     * Builds a data set with a TOTAL column that sums AMOUNT over all rows, with no grouping. The
     * cursor is left on the first row.
     */
    private static StorageDataSet dataSet(String[] items, String[] amounts) {
        StorageDataSet ds = new StorageDataSet();
        Column total = new Column("TOTAL", "Total", Variant.BIGDECIMAL);
        total.setCalcType(CalcType.AGGREGATE);
        total.setAgg(new AggDescriptor(null, "AMOUNT", new SumAggOperator()));
        ds.setColumns(new Column[] { new Column("ITEM", "Item", Variant.STRING),
                new Column("AMOUNT", "Amount", Variant.BIGDECIMAL), total });
        ds.open();
        for (int i = 0; i < items.length; i++) {
            ds.insertRow(false);
            ds.setString("ITEM", items[i]);
            ds.setBigDecimal("AMOUNT", new BigDecimal(amounts[i]));
            ds.post();
        }
        ds.first();
        return ds;
    }

    /**
     * Only the panel's direct children are read, in component order. Labels are skipped, so index
     * 0 is the first listed column.
     */
    private static List<JdbTextField> fields(SumListPanel panel) {
        List<JdbTextField> fields = new ArrayList<JdbTextField>();
        for (Component c : panel.getComponents()) {
            if (c instanceof JdbTextField) {
                fields.add((JdbTextField) c);
            }
        }
        return fields;
    }

    /**
     * Fails if the field shows empty or non-numeric text.
     */
    private static BigDecimal number(JdbTextField field) {
        return new BigDecimal(field.getText());
    }

    @Test
    void fieldsShowAndFollowTheDataSet() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            StorageDataSet ds = dataSet(new String[] { "A", "B" }, new String[] { "10", "32.5" });
            RecordFormat format = new RecordFormat("@");
            format.appendField(new RecordFieldFormat("FLD_ID", "FLD_ID", 22, 30, 0));
            RecordSet list = new RecordSet(format);
            // The list names AMOUNT and TOTAL only, so ITEM gets no field.
            list.append().getField("FLD_ID").setString("AMOUNT");
            list.post();
            list.append().getField("FLD_ID").setString("TOTAL");
            list.post();

            SumListPanel panel = new SumListPanel();
            // The data set is bound before the list. The fields built by setList then attach to
            // ds.
            panel.setDataSet(ds);
            panel.setList(list);

            List<JdbTextField> fields = fields(panel);
            assertEquals(2, fields.size());
            JdbTextField amount = fields.get(0);
            JdbTextField total = fields.get(1);
            assertEquals("AMOUNT", amount.getColumnName());
            assertSame(ds, total.getDataSet());
            assertFalse(amount.isEditable());
            // Component 0 is the label of the first field: the column caption followed by a colon.
            assertEquals("Amount:", ((JLabel) panel.getComponent(0)).getText());

            assertEquals(0, new BigDecimal("10").compareTo(number(amount)));
            // TOTAL covers every row: 10 + 32.5 = 42.5.
            assertEquals(0, new BigDecimal("42.5").compareTo(number(total)));

            ds.goToRow(1);
            assertEquals(0, new BigDecimal("32.5").compareTo(number(amount)));

            // The inserted row becomes the current one. AMOUNT shows 7.5 and TOTAL rises to 42.5 +
            // 7.5 = 50.
            ds.insertRow(false);
            ds.setString("ITEM", "C");
            ds.setBigDecimal("AMOUNT", new BigDecimal("7.5"));
            ds.post();
            assertEquals(0, new BigDecimal("7.5").compareTo(number(amount)));
            assertEquals(0, new BigDecimal("50").compareTo(number(total)));

            StorageDataSet other = dataSet(new String[] { "X" }, new String[] { "3" });
            panel.setDataSet(other);
            // The existing field objects are rebound rather than replaced. The total now reflects
            // the single row of the new set, 3.
            assertSame(other, amount.getDataSet());
            assertEquals(0, new BigDecimal("3").compareTo(number(total)));
        });
    }
}
