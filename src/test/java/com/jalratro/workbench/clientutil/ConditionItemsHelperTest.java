/*
 * Checks the two ways ConditionItemsHelper fills a list of condition items. From data set columns,
 * column type, precision and pick lists decide which items appear and what they carry. From field
 * definition records, the edit formula text (EDT_FML) adds code tables, list values or a picker.
 * The first test also covers leaving out named columns and binding a picker to items by name. Each
 * test fills a fresh ArrayList through load and then reads the public fields of the ConditionItem
 * objects it gets back.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Condition items from data set columns and from field definition records. */
class ConditionItemsHelperTest {

    @Test
    void itemsFromColumnsWithCodeTablesAndPickers() {
        // A small code table from CODE to DESCRIPTION that the STATUS_DESC pick list below looks
        // up.
        StorageDataSet status = new StorageDataSet();
        status.setColumns(new Column[] { new Column("CODE", "Code", Variant.STRING),
                new Column("DESCRIPTION", "Description", Variant.STRING) });
        status.open();
        String[][] codes = { { "N", "Normal" }, { "S", "Suspended" } };
        for (String[] code : codes) {
            status.insertRow(false);
            status.setString("CODE", code[0]);
            status.setString("DESCRIPTION", code[1]);
            status.post();
        }

        StorageDataSet list = new StorageDataSet();
        Column id = new Column("USER_ID", "Id", Variant.BIGDECIMAL);
        id.setVisible(0);
        Column code = new Column("USER_CODE", "User code", Variant.STRING);
        code.setPrecision(20);
        Column userStatus = new Column("USER_STATUS", "Status", Variant.STRING);
        userStatus.setVisible(0);
        Column statusDesc = new Column("STATUS_DESC", "Status", Variant.STRING);
        // The pick list copies status.CODE into this set's USER_STATUS and shows DESCRIPTION; the
        // test expects the item to be named after USER_STATUS and to carry the two codes as its
        // code table, and STATUS_DESC itself not to appear.
        statusDesc.setPickList(new PickListDescriptor(status, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "USER_STATUS" }, "DESCRIPTION", false));
        statusDesc.setCalcType(3);
        Column photo = new Column("PHOTO", "Photo", Variant.INPUTSTREAM);
        Column created = new Column("CREATED", "Created", Variant.TIMESTAMP);
        list.setColumns(new Column[] { id, code, userStatus, statusDesc, photo, created });
        list.open();

        ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
        ConditionItemsHelper.load(items, list);
        // Six columns give three items, in column order: USER_CODE, USER_STATUS and CREATED;
        // USER_ID, STATUS_DESC and the INPUTSTREAM column PHOTO are expected to be left out.
        assertEquals(3, items.size());
        assertEquals("USER_CODE", items.get(0).name);
        assertEquals("User code", items.get(0).caption);
        assertEquals(DataType.VARCHAR, items.get(0).dataType);
        // The column precision of 20 set above is expected to carry over unchanged to the item.
        assertEquals(20, items.get(0).precision);
        assertEquals("USER_STATUS", items.get(1).name);
        assertEquals("Suspended", items.get(1).codeTable.get("S"));
        assertEquals(2, items.get(1).codeTable.size());
        assertEquals(DataType.TIMESTAMP, items.get(2).dataType);

        ArrayList<ConditionItem> fewer = new ArrayList<ConditionItem>();
        // Naming CREATED in the third argument drops exactly that item, so three items become two.
        ConditionItemsHelper.load(fewer, list, new String[] { "CREATED" });
        assertEquals(2, fewer.size());

        ConditionValuePickable picker = new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem, VariantHolder<Object> results) {
                return false;
            }
        };
        // Only the item whose name is listed gets the picker; USER_STATUS keeps a null picker.
        ConditionItemsHelper.bindPicker(items, new String[] { "USER_CODE" }, picker);
        assertSame(picker, items.get(0).picker);
        assertNull(items.get(1).picker);
    }

    @Test
    void itemsFromFieldRecords() {
        // Every field is VARCHAR of 200 except DATA_LEN, DATA_DEC and WIDTH, which are NUMBER so
        // the records hold lengths and scale as numbers.
        RecordFormat format = new RecordFormat("@");
        for (String name : new String[] { "ENT_ID", "FLD_ID", "FLD_RS_ID", "FLD_NAME", "DATA_TYPE",
                "CHAR_CASE", "CODE_TBL", "EDT_FML" }) {
            format.appendField(new RecordFieldFormat(name, name, DataType.VARCHAR, 200, 0));
        }
        for (String name : new String[] { "DATA_LEN", "DATA_DEC", "WIDTH" }) {
            format.appendField(new RecordFieldFormat(name, name, DataType.NUMBER, 10, 0));
        }
        RecordSet fields = new RecordSet(format);
        Record level = fields.append();
        level.getField("ENT_ID").setString("U");
        level.getField("FLD_ID").setString("LEVEL");
        level.getField("FLD_NAME").setString("Level");
        level.getField("DATA_TYPE").setString("NUMBER");
        level.getField("DATA_LEN").setInt(3);
        // A formula with both an L part and a C part; the test expects a code table keyed by
        // BigDecimal, matching the NUMBER type, and no list table.
        level.getField("EDT_FML").setString("L(1,2)&C(1|Low,2|High)");
        Record name = fields.append();
        name.getField("ENT_ID").setString("U");
        name.getField("FLD_ID").setString("NAME");
        name.getField("DATA_TYPE").setString("VARCHAR");
        // A CHAR_CASE of "U" is expected to become CharacterCase.upperCase on the item.
        name.getField("CHAR_CASE").setString("U");
        // This formula is expected to give the item a ConditionValuePicker.
        name.getField("EDT_FML").setString("P@US?multi=T");
        Record since = fields.append();
        // ENT_ID is left unset here, so the expected name is the bare FLD_ID rather than the
        // entity-dot-field form of U.LEVEL.
        since.getField("FLD_ID").setString("SINCE");
        since.getField("FLD_NAME").setString("Since");
        since.getField("DATA_TYPE").setString("DATE");
        // On a DATE field the two L values are expected back in listTable as java.util.Date
        // objects.
        since.getField("EDT_FML").setString("L(20240101,20241231)");

        ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
        // Passes null as the third argument, and all three records are expected to become items.
        ConditionItemsHelper.load(items, fields, null);
        assertEquals(3, items.size());

        ConditionItem first = items.get(0);
        assertEquals("U.LEVEL", first.name);
        assertEquals(DataType.NUMBER, first.dataType);
        assertEquals(3, first.precision);
        assertNull(first.listTable);
        assertEquals("High", first.codeTable.get(new BigDecimal("2")));

        ConditionItem second = items.get(1);
        assertEquals("U.NAME", second.name);
        // No FLD_NAME was set for NAME, so the caption is expected to fall back to the FLD_ID.
        assertEquals("NAME", second.caption);
        assertEquals(CharacterCase.upperCase, second.characterCase);
        assertTrue(second.picker instanceof ConditionValuePicker);

        ConditionItem third = items.get(2);
        assertEquals("SINCE", third.name);
        assertEquals(2, third.listTable.size());
        assertTrue(third.listTable.get(0) instanceof java.util.Date);
    }
}
