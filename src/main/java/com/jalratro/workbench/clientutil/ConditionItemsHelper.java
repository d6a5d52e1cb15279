/*
 * Turns either the columns of a data set or field definition records into ConditionItem entries
 * appended to a list the caller owns, each with a name, caption, type and formatting, and
 * optionally a list table, a code table and a value picker. The data set path walks the visible
 * columns, resolves each looked-up column to the code column it feeds and reads the format through
 * DataSetHelper. The record path reads named fields, falls back to a data dictionary entry and
 * parses the EDT_FML formula for lists, codes and pickers. bindPicker runs after either load to
 * attach one picker to items by exact name. All methods are static and keep no state of their own;
 * every change lands on the list and its items.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Builds the condition items the filter editors offer, from the columns of a data set or from field
 * definition records, and binds value pickers to them.
 */
public class ConditionItemsHelper {
    /** Sets the picker of every item whose name is one of the names. */
    public static void bindPicker(ArrayList<ConditionItem> conditionItems, String[] names,
            ConditionValuePickable picker) {
        // Every item is checked against every name; the inner break only stops the search for this
        // item, so all matching items get the same picker. Names are compared exactly, unlike
        // find(), which ignores case.
        for (ConditionItem item : conditionItems) {
            for (String name : names) {
                if (name.equals(item.name)) {
                    item.picker = picker;
                    break;
                }
            }
        }
    }

    public static void load(ArrayList<ConditionItem> conditionItems, DataSet dataSet) {
        // A null exclusion array makes isExcluded return false for every name, so no column is
        // left out by name.
        load(conditionItems, dataSet, null);
    }

    /**
     * Adds one item per visible column of a filterable type (number, date, time, timestamp, text),
     * except the excluded names. A looked-up column gives an item for the code column it looks up
     * (named and captioned as that column), with the code table of its pick list; a column with an
     * item list offers those values. A name already among the items is not added again.
     */
    public static void load(ArrayList<ConditionItem> conditionItems, DataSet dataSet,
            String[] excludes) {
        // Columns are taken in data set order, so their items follow any items already in the
        // list.
        for (Column column : dataSet.getColumns()) {
            // A column whose visible value is 0 is skipped; any other value counts as shown.
            if (column.getVisible() == 0) {
                continue;
            }
            // Only calc types 0 and 3 pass; type 3 goes through the pick-list branch below, and
            // every other calc type gives no item.
            if (column.getCalcType() != 0 && column.getCalcType() != 3) {
                continue;
            }
            // prime is the column whose name, format and item list define the item; it stays the
            // column itself except in the calc type 3 branch.
            Column prime = column;
            PickListDescriptor pickList = column.getPickList();
            // For calc type 3 the pick list must write exactly one destination column, and that
            // column must exist in the same data set; a column whose pick list writes X therefore
            // gives an item named X, with X's caption and format.
            if (column.getCalcType() == 3) {
                if (pickList == null || pickList.getDestinationColumns() == null
                        || pickList.getDestinationColumns().length != 1) {
                    continue;
                }
                // hasColumn returns the column or null, so its result is tested rather than used
                // as a flag.
                prime = dataSet.hasColumn(pickList.getDestinationColumns()[0]);
                if (prime == null) {
                    continue;
                }
            }
            // Both the shown column and the code column are checked, so excluding either name
            // drops the item.
            if (isExcluded(excludes, column.getColumnName())
                    || isExcluded(excludes, prime.getColumnName())) {
                continue;
            }
            // Type, label, length, decimals, width and character case all come from the format of
            // prime, not of the shown column; without a format, or with a type that isFilterable
            // rejects, no item is made.
            RecordFieldFormat format = DataSetHelper.getRecordFieldFormat(prime);
            if (format == null || !isFilterable(format.getType())) {
                continue;
            }
            // The code table is built before the duplicate check, so a name that is already an
            // item can still get one here. The pick list is the shown column's own, which for calc
            // type 3 is the lookup that feeds prime; codeTableOf gives null when the pick list is
            // unusable.
            HashMap<Object, String> codeTable = pickList == null ? null : codeTableOf(pickList);
            // find ignores case, so CODE and code are the same item; an item found here keeps its
            // caption, type and list table.
            ConditionItem item = find(conditionItems, prime.getColumnName());
            if (item == null) {
                item = new ConditionItem(prime.getColumnName(), format.getLabel(),
                        format.getType(), format.getLength(), format.getDecimal(),
                        format.getWidth(), format.getCharacterCase());
                // The list table comes from the item list of prime and is copied into a new list
                // that the item owns.
                ItemListDescriptor itemList = prime.getItemList();
                if (itemList != null && itemList.getItems() != null) {
                    item.listTable = new ArrayList<Object>(Arrays.asList(itemList.getItems()));
                }
                conditionItems.add(item);
            }
            // A code table only fills a gap: the first usable one found for a name wins, whether
            // the item was made now or earlier. A plain column and a looked-up column that both
            // resolve to the same name give one item, with the codes of whichever supplied a table
            // first.
            if (item.codeTable == null && codeTable != null) {
                item.codeTable = codeTable;
            }
        }
    }

    /**
     * Adds one item per field definition record (see load(items, Record, owner)), in record
     * order.
     */
    public static void load(ArrayList<ConditionItem> conditionItems, RecordSet fields,
            Component owner) {
        // Records are loaded one at a time and this path checks for no duplicates, so every record
        // adds an item even when its name repeats.
        for (int i = 0; i < fields.recordCount(); i++) {
            load(conditionItems, fields.getRecord(i), owner);
        }
    }

    /**
     * Adds an item for a field definition record: the name is FLD_ID (ENT_ID.FLD_ID for a field of
     * a model entity), the caption FLD_NAME (else the label of its FLD_RS_ID data dictionary entry),
     * the type DATA_TYPE (else that of the entry), with DATA_LEN, DATA_DEC, WIDTH and CHAR_CASE
     * (U or L). CODE_TBL names a code table to choose values from. EDT_FML holds '&'-separated
     * entries: L@name (values of a list table) or L(a,b) (values in stored format, e.g. yyyyMMdd
     * for dates), C@name (a code table) or C(code|caption,...) (codes in stored format) - of L and
     * C the later one wins, C replacing CODE_TBL - and P@type?key=value|... (a value picker of that
     * type, owned by the owner component, picking several values).
     */
    public static void load(ArrayList<ConditionItem> conditionItems, Record field,
            Component owner) {
        // FLD_ID and ENT_ID read as empty text when absent, so a record without ENT_ID gives the
        // bare FLD_ID; ENT_ID ORD with FLD_ID QTY gives ORD.QTY.
        String fieldId = text(field, "FLD_ID");
        String entityId = text(field, "ENT_ID");
        String name = entityId.length() > 0 ? entityId + "." + fieldId : fieldId;
        String modelName = text(field, "FLD_RS_ID");
        // FLD_RS_ID names a data dictionary entry whose RecordFieldFormat supplies what the record
        // leaves empty; without one the fallbacks are the field id, OBJECT, 0, 0, -1 and normal
        // case.
        RecordFieldFormat model = modelName.length() > 0 ? new RecordFieldFormat(modelName) : null;

        String caption = text(field, "FLD_NAME");
        if (caption.length() == 0) {
            caption = model != null ? model.getLabel() : fieldId;
        }
        // A type of 0 from DataType.getType counts as not given and falls back to the entry's
        // type, else OBJECT.
        int type = DataType.getType(text(field, "DATA_TYPE"));
        if (type == 0) {
            type = model != null ? model.getType() : DataType.OBJECT;
        }
        // number() falls back only when the field is absent or null, so an explicit 0 in DATA_LEN
        // or DATA_DEC overrides the entry; WIDTH falls back to -1 when there is no entry.
        int precision = number(field, "DATA_LEN", model != null ? model.getLength() : 0);
        int scale = number(field, "DATA_DEC", model != null ? model.getDecimal() : 0);
        int width = number(field, "WIDTH", model != null ? model.getWidth() : -1);
        String charCase = text(field, "CHAR_CASE");
        // U and L win outright; an empty CHAR_CASE takes the entry's case; any other value, or an
        // empty one without an entry, gives normal case.
        CharacterCase characterCase = charCase.equals("U") ? CharacterCase.upperCase
                : charCase.equals("L") ? CharacterCase.lowerCase
                        : model != null && charCase.length() == 0 ? model.getCharacterCase()
                                : CharacterCase.normal;

        ConditionItem item = new ConditionItem(name, caption, type, precision, scale, width,
                characterCase);

        // CODE_TBL fills the code table from CodeTable.defaultCodeTable in its key order; a later
        // C entry in EDT_FML replaces this table.
        String codeTableName = text(field, "CODE_TBL");
        if (codeTableName.length() > 0) {
            item.codeTable = codeTableOf(CodeTable.defaultCodeTable.getKeys(codeTableName),
                    CodeTable.defaultCodeTable.getCaptions(codeTableName));
        }

        String listerType = "";
        String listerValue = "";
        String pickerValue = "";
        // Entries are scanned left to right and each L or C overwrites the lister, so only the
        // last of them counts; the same holds for P. Empty pieces from '&&' or a trailing '&' are
        // skipped and other type letters are ignored. For 'L@units&C(1|One,2|Two)' only the C
        // entry with (1|One,2|Two) is used.
        for (String formula : text(field, "EDT_FML").split("&")) {
            if (formula.length() == 0) {
                continue;
            }
            // The type letter is case-insensitive; the rest of the entry keeps its case.
            String formulaType = formula.substring(0, 1).toUpperCase();
            if (formulaType.equals("L") || formulaType.equals("C")) {
                listerType = formulaType;
                listerValue = formula.substring(1);
            } else if (formulaType.equals("P")) {
                pickerValue = formula.substring(1);
            }
        }

        if (listerType.equals("L")) {
            // '@' must be followed by at least one character; a bare '@' leaves the list table
            // unset.
            if (listerValue.length() > 1 && listerValue.charAt(0) == '@') {
                // An unknown list name gives null and leaves the list table unset.
                Object[] items = ParameterValueLister.defaultLister.get(listerValue.substring(1));
                if (items != null) {
                    item.listTable = new ArrayList<Object>(Arrays.asList(items));
                }
            } else if (isBracketed(listerValue)) {
                ArrayList<Object> list = new ArrayList<Object>();
                // Elements are split on ',' without trimming and each is parsed for the item's
                // type, so a bad value makes load throw IllegalArgumentException; an empty middle
                // element, as in (a,,b), adds null.
                for (String element : listerValue.substring(1, listerValue.length() - 1).split(",")) {
                    list.add(parseStoredValue(element, type));
                }
                item.listTable = list;
            }
        } else if (listerType.equals("C")) {
            Object[][] codes = null;
            if (listerValue.length() > 1 && listerValue.charAt(0) == '@') {
                codes = ParameterValueCoder.defaultCoder.get(listerValue.substring(1));
            } else if (isBracketed(listerValue)) {
                // For a NUMBER item, (1|Open,2|Closed,3) gives codes 1, 2 and 3 with captions
                // Open, Closed and 3.
                String[] elements = listerValue.substring(1, listerValue.length() - 1).split(",");
                codes = new Object[elements.length][2];
                for (int i = 0; i < elements.length; i++) {
                    // "code|caption"; a code without caption is its own caption.
                    String[] parts = elements[i].split("\\|");
                    // The code is parsed to the item's type so that it is held as the same kind of
                    // object as a stored field value; the caption stays text.
                    codes[i][0] = parseStoredValue(parts[0], type);
                    codes[i][1] = parts.length > 1 ? parts[1] : parts[0];
                }
            }
            if (codes != null) {
                // A LinkedHashMap keeps the codes in the order written; a repeated code keeps its
                // first position but takes the last caption, and a null caption becomes empty
                // text.
                LinkedHashMap<Object, String> codeTable = new LinkedHashMap<Object, String>();
                for (Object[] code : codes) {
                    codeTable.put(code[0], code[1] == null ? "" : code[1].toString());
                }
                item.codeTable = codeTable;
            }
        }

        // "@type", optionally followed by "?k1=v1|k2=v2".
        if (pickerValue.length() >= 2 && pickerValue.charAt(0) == '@') {
            // A '?' right after '@' does not count as a separator, so '@?x' gives the type '?x'
            // and no parameters; '@cust?kind=A|active=Y' gives the type cust with parameters
            // kind=A|active=Y.
            int question = pickerValue.indexOf('?');
            String pickerType = question > 1 ? pickerValue.substring(1, question)
                    : pickerValue.substring(1);
            String parameters = question > 1 ? pickerValue.substring(question + 1) : "";
            // A new picker is made for each record, so items loaded here never share a picker,
            // unlike those bound by bindPicker.
            item.picker = new ConditionValuePicker(owner, pickerType, parameters, true);
        }

        // The item is added even when the record set nothing beyond its name.
        conditionItems.add(item);
    }

    /**
     * A null exclusion array excludes nothing; names are compared exactly, including case.
     */
    private static boolean isExcluded(String[] excludes, String name) {
        if (excludes != null) {
            for (String excluded : excludes) {
                if (excluded.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any type outside this set, such as OBJECT, gives no item from a data set column.
     */
    private static boolean isFilterable(int type) {
        return type == DataType.NUMBER || type == DataType.DATE || type == DataType.TIME
                || type == DataType.TIMESTAMP || type == DataType.CHAR || type == DataType.VARCHAR
                || type == DataType.CLOB;
    }

    /**
     * Returns the first item whose name equals the given one ignoring case; items with a null name
     * never match.
     */
    private static ConditionItem find(ArrayList<ConditionItem> conditionItems, String name) {
        for (ConditionItem item : conditionItems) {
            if (item.name != null && item.name.equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /** Code to caption from the rows of a single-key pick list, in row order; null when unusable. */
    private static HashMap<Object, String> codeTableOf(PickListDescriptor pickList) {
        // The caption column is the lookup display column, else the first pick-list display
        // column; the key must be one column, and both columns must exist in the pick-list data
        // set, or the result is null.
        DataSet codes = pickList.getPickListDataSet();
        String[] keyColumns = pickList.getPickListColumns();
        String display = pickList.getLookupDisplayColumn();
        if (display == null && pickList.getPickListDisplayColumns() != null
                && pickList.getPickListDisplayColumns().length > 0) {
            display = pickList.getPickListDisplayColumns()[0];
        }
        if (codes == null || keyColumns == null || keyColumns.length != 1 || display == null
                || codes.hasColumn(keyColumns[0]) == null || codes.hasColumn(display) == null) {
            return null;
        }
        LinkedHashMap<Object, String> codeTable = new LinkedHashMap<Object, String>();
        Variant key = new Variant();
        Variant caption = new Variant();
        // Rows are read by index into two reused Variants; rows with a null key are left out, and
        // a repeated key keeps the first row's caption, so rows (1,A) and (1,B) give 1 to A.
        for (int row = 0; row < codes.getRowCount(); row++) {
            codes.getVariant(keyColumns[0], row, key);
            codes.getVariant(display, row, caption);
            if (!key.isNull()) {
                codeTable.putIfAbsent(key.getAsObject(), caption.getString());
            }
        }
        return codeTable;
    }

    private static HashMap<Object, String> codeTableOf(ArrayList<Object> keys,
            HashMap<Object, String> captions) {
        // Captions are looked up by key, and a key without a caption maps to null.
        LinkedHashMap<Object, String> codeTable = new LinkedHashMap<Object, String>();
        for (Object key : keys) {
            codeTable.put(key, captions.get(key));
        }
        return codeTable;
    }

    private static boolean isBracketed(String value) {
        // A length above 2 rejects '()', so at least one character must lie between the brackets.
        return value.length() > 2 && value.charAt(0) == '('
                && value.charAt(value.length() - 1) == ')';
    }

    /**
     * A value in stored format: numbers as written, dates yyyyMMdd, times HHmmss, timestamps
     * yyyyMMddHHmmss, text as is; an empty text is null.
     */
    private static Object parseStoredValue(String text, int type) {
        // Empty text means no value, whatever the type.
        if (text.length() == 0) {
            return null;
        }
        try {
            switch (type) {
            case DataType.NUMBER:
                // Only numbers are trimmed; the date and time patterns get the text as written and
                // are parsed with SimpleDateFormat in the default time zone.
                return new BigDecimal(text.trim());
            case DataType.DATE:
                return new java.sql.Date(new SimpleDateFormat("yyyyMMdd").parse(text).getTime());
            case DataType.TIME:
                return new java.sql.Time(new SimpleDateFormat("HHmmss").parse(text).getTime());
            case DataType.TIMESTAMP:
                return new java.sql.Timestamp(
                        new SimpleDateFormat("yyyyMMddHHmmss").parse(text).getTime());
            default:
                return text;
            }
        } catch (Exception e) {
            // Any parse failure, a NumberFormatException included, is rethrown as
            // IllegalArgumentException naming the text and the type's description, with the cause
            // attached.
            throw new IllegalArgumentException("Invalid value \"" + text + "\" for "
                    + DataType.getDescription(type), e);
        }
    }

    private static String text(Record record, String name) {
        // An absent field reads as empty text, which is why callers test the length.
        RecordField field = record.getField(name);
        return field == null ? "" : field.getString();
    }

    private static int number(Record record, String name, int defaultValue) {
        RecordField field = record.getField(name);
        // An absent or null field gives the default; any other value is read with getInt.
        return field == null || field.isNull() ? defaultValue : field.getInt();
    }
}
