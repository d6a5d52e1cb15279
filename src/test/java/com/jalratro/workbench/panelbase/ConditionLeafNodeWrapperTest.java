/*
 * Checks the caption text that ConditionLeafNodeWrapper.toString builds from a ConditionLeafNode
 * and its ConditionItem. Expected strings are built with getOperatorCaption, so they follow
 * whatever operator caption the item returns.
 */
package com.jalratro.workbench.panelbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CharacterCase;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The text a filter tree shows for a condition: field caption, operator caption, values through
 * the item's code table, expressions through the captions of the other fields.
 */
class ConditionLeafNodeWrapperTest {
    @Test
    void listValuesShowTheirCodeCaptions() {
        ConditionItem status = new ConditionItem("STATUS", "Status", 22, 1, 0, 10, CharacterCase.upperCase);
        HashMap<Object, String> codes = new HashMap<Object, String>();
        codes.put("A", "Active");
        codes.put("C", "Closed");
        status.codeTable = codes;
        ConditionLeafNode leaf = new ConditionLeafNode("STATUS", 22, "IN");
        // X has no entry in the code table, so it is shown as it stands: "(Active, X)".
        leaf.setStringList(0, new String[] { "A", "X" });

        assertEquals("Status " + status.getOperatorCaption("IN") + " (Active, X)",
                new ConditionLeafNodeWrapper(leaf, status).toString());
    }

    @Test
    void betweenShowsBothValuesAndNullTestsNone() {
        ConditionItem amount = new ConditionItem("AMOUNT", "Amount", 1, 12, 2, 12, CharacterCase.normal);
        ConditionLeafNode between = new ConditionLeafNode("AMOUNT", 1, "BT");
        between.setNumber(0, new BigDecimal("1.50"));
        between.setNumber(1, new BigDecimal("20"));
        ConditionLeafNode empty = new ConditionLeafNode("AMOUNT", 1, "ISN");

        // Both BT values are printed, each followed by a space, which leaves a trailing space. ISN
        // has no value part, so the text ends at the operator caption.
        assertEquals("Amount " + amount.getOperatorCaption("BT") + " 1.50 20 ",
                new ConditionLeafNodeWrapper(between, amount).toString());
        assertEquals("Amount " + amount.getOperatorCaption("ISN"),
                new ConditionLeafNodeWrapper(empty, amount).toString());
    }

    @Test
    void expressionShowsTheOtherFieldsCaption() {
        ConditionItem start = new ConditionItem("START_DATE", "Start", 11, 0, 0, 10, CharacterCase.normal);
        start.fields = new HashMap<String, String>();
        start.fields.put("END_DATE", "End");
        ConditionLeafNode leaf = new ConditionLeafNode("START_DATE", 101, "<=");
        // The expression names another field. With the item present, that field's caption from its
        // fields map replaces the id: [End].
        leaf.setExpression(0, "END_DATE");

        assertEquals("Start " + start.getOperatorCaption("<=") + " [End]",
                new ConditionLeafNodeWrapper(leaf, start).toString());
        // Without an item no caption is available, so both field ids appear raw, with two spaces
        // between them.
        assertEquals("START_DATE  [END_DATE]", new ConditionLeafNodeWrapper(leaf, null).toString());
    }
}
