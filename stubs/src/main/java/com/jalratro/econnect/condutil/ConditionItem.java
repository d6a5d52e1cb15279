// Stand-in for com.jalratro.econnect.condutil.ConditionItem, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CharacterCase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A field that conditions can be set on in the filter editors: its name, caption, type, the
 * operators offered for it, and optionally a code table (code to caption), a list of values, the
 * other fields usable in expressions, and a value picker.
 */
public class ConditionItem implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public String name;

    public String caption;

    /** 1 number, 11 date, 12 time, 13 timestamp, 21/22/23 text. */
    public int dataType;

    public int precision;

    public int scale;

    public int width;

    public CharacterCase characterCase;

    /** Code to caption; when set the values are chosen from it. */
    @SuppressWarnings("rawtypes")
    public HashMap codeTable;

    /** Values offered in a list (with free input). */
    @SuppressWarnings("rawtypes")
    public ArrayList listTable;

    /** Other fields usable in expressions: name to caption. */
    public HashMap<String, String> fields;

    /** Not sent with the item: a picker works on the side that made it. */
    public transient ConditionValuePickable picker;

    /** The operator ids offered, in order. */
    public ArrayList<String> operators = new ArrayList<String>();

    private static final String[] TEXT_OPERATORS = { "=", "!=", "LK", "NK", "LL", "RL", ">", ">=", "<", "<=",
            "BT", "IN", "NIN", "ISN", "INN" };

    private static final String[] ORDERED_OPERATORS = { "=", "!=", ">", ">=", "<", "<=", "BT", "IN", "NIN",
            "ISN", "INN" };

    public ConditionItem(String name, String caption, int dataType, int precision, int scale, int width,
            CharacterCase characterCase) {
        this.name = name;
        this.caption = caption;
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
        this.width = width;
        this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
        String[] offered;
        if (dataType == 21 || dataType == 22 || dataType == 23) {
            offered = TEXT_OPERATORS;
        } else if (dataType == 1 || dataType == 11 || dataType == 12 || dataType == 13) {
            offered = ORDERED_OPERATORS;
        } else {
            offered = new String[] { "ISN", "INN" };
        }
        for (String operator : offered) {
            operators.add(operator);
        }
    }

    /** How many values the operator takes: none for ISN/INN, two for BT, otherwise one. */
    public int getOperatorArgumentSize(String operatorId) {
        if (operatorId == null || operatorId.equals("ISN") || operatorId.equals("INN")) {
            return 0;
        }
        if (operatorId.equals("BT")) {
            return 2;
        }
        return 1;
    }

    /**
     * The display text of an operator: the data dictionary caption OPERATOR_&lt;mnemonic&gt; (e.g.
     * caption.OPERATOR_EQ, caption.OPERATOR_BT) or a built-in text.
     */
    public String getOperatorCaption(String operatorId) {
        if (operatorId == null) {
            return "";
        }
        String[] known = mnemonic(operatorId);
        if (known == null) {
            return operatorId;
        }
        String key = "OPERATOR_" + known[0];
        String caption = DataModel.getDefault().getCaption(key);
        return caption == null || caption.equals(key) ? known[1] : caption;
    }

    private static String[] mnemonic(String operatorId) {
        switch (operatorId) {
        case "=":
            return new String[] { "EQ", "=" };
        case "!=":
            return new String[] { "NE", "<>" };
        case ">":
            return new String[] { "GT", ">" };
        case ">=":
            return new String[] { "GE", ">=" };
        case "<":
            return new String[] { "LT", "<" };
        case "<=":
            return new String[] { "LE", "<=" };
        case "BT":
            return new String[] { "BT", "between" };
        case "IN":
            return new String[] { "IN", "in" };
        case "NIN":
            return new String[] { "NIN", "not in" };
        case "LK":
            return new String[] { "LK", "contains" };
        case "NK":
            return new String[] { "NK", "does not contain" };
        case "LL":
            return new String[] { "LL", "starts with" };
        case "RL":
            return new String[] { "RL", "ends with" };
        case "ISN":
            return new String[] { "ISN", "is empty" };
        case "INN":
            return new String[] { "INN", "is not empty" };
        default:
            return null;
        }
    }

    @Override
    public String toString() {
        return caption == null ? name : caption;
    }
}
