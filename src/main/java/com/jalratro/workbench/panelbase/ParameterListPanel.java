/*
 * Builds an editable form from a RecordSet of parameter definitions and copies the edited values
 * back into those records. setList reads each record's PARM_ID, DATA_TYPE, IS_ARRAY, WIDTH and
 * EDT_FML fields and makes one column per parameter in a single-row StorageDataSet. It adds a
 * "$DESC" lookup column for each single-valued code list, lays out a label and a bound control for
 * every parameter in a GridBagLayout, and loads PARM_VAL into the row. getList posts that row,
 * enforces VAL_REQD and writes each value back into PARM_VAL in the compact stored format. Array
 * parameters live in the dataset as ';'-joined text in locale display format. Find-button pickers
 * resolve their "$F.", "$Q." and "$V." parameter references against the dataset and the variables
 * map when they are used, so setList must run before getList or any picker.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.JdbTimePicker;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JMultiValuePicker;
import com.jalratro.workbench.clientutil.ParameterValueCoder;
import com.jalratro.workbench.clientutil.ParameterValueLister;
import com.jalratro.workbench.clientutil.ParameterValuePicker;
import com.jalratro.workbench.clientutil.ParameterValueQuery;
import com.jalratro.workbench.clientutil.ParameterValueQueryable;
import com.jalratro.workbench.config.types.DataType;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel whose child components and layout are rebuilt on every setList call, while the same
 * editSet instance is kept and only its columns and row are replaced.
 */
public class ParameterListPanel extends JPanel {
    private static final long serialVersionUID = 490034518833565871L;

    /**
     * Definitions last passed to setList; getList writes PARM_VAL into these same records and
     * returns this object, and a null value makes getList return a new empty RecordSet.
     */
    private RecordSet recordSet;

    /**
     * One-row dataset holding a column named by each PARM_ID, plus "<PARM_ID>$DESC" lookup columns
     * for code lists; every control and find button is bound to it.
     */
    private StorageDataSet editSet;

    /**
     * Values for "$V.name" picker parameter references; callers fill it through getVariables, and
     * the value's toString is used, with an empty string treated as null.
     */
    private HashMap<String, Object> variables = new HashMap<>();

    /**
     * Looked up before ParameterValueQuery.defaultQueries when resolving "$Q." references, so an
     * entry here takes priority over a default query of the same name.
     */
    private HashMap<String, ParameterValueQueryable> queryables = new HashMap<>();

    /**
     * Each parameter takes a label cell, a field cell and a gap cell, so a row has
     * parametersPerRow*3-1 grid columns (11 for the default 4); set it before calling setList,
     * which reads it for layout.
     */
    public int parametersPerRow = 4;
    
    /**
     * Number of WIDTH units that fit in one field cell; wider fields span extra label/field/gap
     * triples, as worked out in setList's layout pass.
     */
    public int fieldMaxWidth = 25;

    /**
     * Opening an empty dataset here means getEditSet returns an open dataset even before setList
     * has been called.
     */
    public ParameterListPanel() {
        initEditSet();
    }

    private void initEditSet() {
        this.editSet = new StorageDataSet();
        this.editSet.open();
    }

    /**
     * Returns a new map with the same keys, replacing values that start with "$F.", "$Q." or "$V."
     * by what they refer to, and leaving every other value, including null, unchanged. It runs
     * each time a picker is opened, so references see the current edits.
     */
    private HashMap<String, String> resolveParameterValues(HashMap<String, String> parameters) {
        HashMap<String, String> r = new HashMap<>();

        for (String k : parameters.keySet()) {
            String v = parameters.get(k);

            // "$F.COL" takes the current value of edit column COL; a null value or empty text
            // becomes null.
            if (v != null && v.startsWith("$F.")) {
                String columnName = v.substring(3);

                // When no such column exists the value stays as the raw "$F.COL" text.
                if (this.editSet.hasColumn(columnName) != null) {
                    Variant var = new Variant();
                    this.editSet.getVariant(columnName, var);
                    if (var.isNull()) {
                        v = null;
                    } else {
                        v = var.getAsObject().toString();
                        if (v.length() == 0) {
                            v = null;
                        }
                    }
                }
            } else if (v != null && v.startsWith("$Q.")) {
                // "$Q.abc#xyz" gives query name "abc" and argument "xyz"; without '#' the whole
                // rest is the name and the argument is null.
                v = v.substring(3);

                String n = null;
                int i = v.indexOf('#');
                if (i >= 0) {
                    n = v.substring(i + 1);
                    v = v.substring(0, i);
                }

                // The panel's own queryables win over the defaults; a name found in neither
                // resolves to null.
                ParameterValueQueryable q = this.queryables.get(v);
                if (q == null) {
                    q = ParameterValueQuery.defaultQueries.get(v);
                }

                if (q == null) {
                    v = null;
                } else {
                    // The query receives the live edit dataset, so it can read any parameter's
                    // current value; a null result becomes null.
                    Object o = q.query(this.editSet, n);
                    if (o != null) {
                        v = o.toString();
                    } else {
                        v = null;
                    }
                }
            } else if (v != null && v.startsWith("$V.")) {
                // "$V.name" reads the variables map; a missing entry or empty text resolves to
                // null.
                v = v.substring(3);

                Object o = this.variables.get(v);
                if (o == null) {
                    v = null;
                } else {
                    v = o.toString();
                    if (v.length() == 0) {
                        v = null;
                    }
                }
            }

            // The key is kept even when its value resolved to null.
            r.put(k, v);
        }

        return r;
    }

    // yyyyMMdd, HHmmss, yyyyMMddHHmmss
    private Object parseStoredValue(String string, String dataType) throws Exception {
        // Turns a stored string into the object for DATA_TYPE: NUMBER goes through BigDecimal
        // ("12.50" gives 12.50 and bad text throws NumberFormatException), date types use the
        // fixed patterns shown above, and text types return the string. Empty input or an unknown
        // type gives null.
        if (string.length() == 0) {
            return null;
        }

        if (dataType.equals(DataType.NUMBER)) {
            return new BigDecimal(string);
        } else if (dataType.equals(DataType.DATE)) {
            return new SimpleDateFormat("yyyyMMdd").parse(string);
        } else if (dataType.equals(DataType.TIME)) {
            return new SimpleDateFormat("HHmmss").parse(string);
        } else if (dataType.equals(DataType.TIMESTAMP)) {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(string);
        } else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR)
                || dataType.equals(DataType.CLOB)) {
            return string;
        }

        return null;
    }

    /**
     * Inverse of parseStoredValue: null gives "", dates are formatted with the same fixed
     * patterns, and an unknown type falls back to toString. Date types need a Date, so any other
     * object throws ClassCastException.
     */
    private String formatStoredValue(Object object, String dataType) throws Exception {
        if (object == null) {
            return "";
        }

        if (dataType.equals(DataType.NUMBER)) {
            return object.toString();
        } else if (dataType.equals(DataType.DATE)) {
            return new SimpleDateFormat("yyyyMMdd").format((Date) object);
        } else if (dataType.equals(DataType.TIME)) {
            return new SimpleDateFormat("HHmmss").format((Date) object);
        } else if (dataType.equals(DataType.TIMESTAMP)) {
            return new SimpleDateFormat("yyyyMMddHHmmss").format((Date) object);
        } else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR)
                || dataType.equals(DataType.CLOB)) {
            return (String) object;
        }

        return object.toString();
    }

    /**
     * Formats values the way the user sees them in ';'-joined array text, using the default
     * locale's MEDIUM date and time styles, so array text in the edit set depends on the locale.
     */
    private String formatDisplayValue(Object object, String dataType) {
        if (object == null) {
            return "";
        }

        if (dataType.equals(DataType.NUMBER)) {
            return object.toString();
        } else if (dataType.equals(DataType.DATE)) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) object);
        } else if (dataType.equals(DataType.TIME)) {
            return DateFormat.getTimeInstance(DateFormat.MEDIUM).format((Date) object);
        } else if (dataType.equals(DataType.TIMESTAMP)) {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format((Date) object);
        } else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR)
                || dataType.equals(DataType.CLOB)) {
            return (String) object;
        }

        return object.toString();
    }

    /**
     * Parses user-visible text back to an object with the same MEDIUM styles as
     * formatDisplayValue; text that does not match throws ParseException, and empty text or an
     * unknown type gives null.
     */
    private Object parseDisplayValue(String string, String dataType) throws ParseException {
        if (string.length() == 0) {
            return null;
        }

        if (dataType.equals(DataType.NUMBER)) {
            return new BigDecimal(string);
        } else if (dataType.equals(DataType.DATE)) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).parseObject(string);
        } else if (dataType.equals(DataType.TIME)) {
            return DateFormat.getTimeInstance(DateFormat.MEDIUM).parseObject(string);
        } else if (dataType.equals(DataType.TIMESTAMP)) {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parseObject(string);
        } else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR)
                || dataType.equals(DataType.CLOB)) {
            return string;
        }

        return null;
    }

    /**
     * Copies the edited row back into the definition records and returns them; the records are
     * changed in place.
     */
    public RecordSet getList() throws Exception {
        // Before any list is set, or if the dataset has been closed, an empty RecordSet is
        // returned instead of the stored records.
        if (this.recordSet == null || !this.editSet.isOpen()) {
            return new RecordSet();
        }

        // Post commits pending control edits into the row so the values read below are current.
        this.editSet.post();

        for (int i = 0; i < this.recordSet.recordCount(); i++) {
            Record record = this.recordSet.getRecord(i);

            String parmId = record.getField("PARM_ID").getString();
            String parmName = record.getField("PARM_NAME").getString();
            String dataType = record.getField("DATA_TYPE").getString();
            boolean isArray = BoolStr.getBoolean(record.getField("IS_ARRAY").getString());

            // A required value fails when it is null or, for string columns (including every array
            // column), empty. Records are processed in order, so records before the failing one
            // already have their PARM_VAL rewritten when the exception is thrown.
            if (BoolStr.getBoolean(record.getField("VAL_REQD").getString())
                    && (this.editSet.isNull(parmId) || (this.editSet.getColumn(parmId).getDataType() == Variant.STRING
                            && this.editSet.getString(parmId).length() == 0))) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), parmName));
            }

            if (isArray) {
                // string->display format->stored format->string
                String[] elements = this.editSet.getString(parmId).split(";");
                for (int ei = 0; ei < elements.length; ei++) {
                    String element = elements[ei].trim();
                    Object parsedObject = parseDisplayValue(element, dataType);
                    elements[ei] = formatStoredValue(parsedObject, dataType);
                }

                // Rejoined with ';' in the same order and count as the split, so empty elements
                // keep their places.
                StringBuffer formattedString = new StringBuffer();
                for (String element : elements) {
                    if (formattedString.length() > 0) {
                        formattedString.append(";");
                    }
                    formattedString.append(element);
                }

                record.getField("PARM_VAL").setString(formattedString.toString());
            } else {
                // Variant.object->(stored format)->string
                Variant variant = new Variant();
                this.editSet.getVariant(parmId, variant);
                // Only string columns are trimmed; other types go straight to formatStoredValue.
                if (this.editSet.getColumn(parmId).getDataType() == Variant.STRING) {
                    variant.setString(variant.getString().trim());
                }

                // A null value is stored as an empty PARM_VAL.
                record.getField("PARM_VAL").setString(
                        formatStoredValue(variant.isNull() ? null : variant.getAsObject(), dataType));
            }
        }

        return this.recordSet;
    }

    /**
     * Rebuilds the whole panel in three passes over the records: define dataset columns and list
     * data, lay out labels and controls, then insert the row and load PARM_VAL. It may write
     * DATA_TYPE, DATA_LEN and DATA_DEC back into records that had no DATA_TYPE.
     */
    @SuppressWarnings("unchecked")
    public void setList(RecordSet recordSet) throws Exception {
        // Children are removed before the null check, so passing null leaves an empty panel, while
        // the edit set keeps its previous columns and row.
        for (Component component : getComponents()) {
            remove(component);
        }

        this.recordSet = recordSet;

        if (recordSet == null) {
            return;
        }

        // The dataset must be closed so its columns can be replaced; it is reopened once every
        // column is built.
        this.editSet.close();

        // These maps carry list and code data from the column pass to the control pass, keyed by
        // PARM_ID.
        HashMap<String, Object[]> itemDictionary = new HashMap<>();
        HashMap<String, Object[][]> codeDictionary = new HashMap<>();
        ArrayList<Column> columnList = new ArrayList<>();

        for (int i = 0; i < recordSet.recordCount(); i++) {
            Record record = recordSet.getRecord(i);

            String parmId = record.getField("PARM_ID").getString();
            String parmRsId = record.getField("PARM_RS_ID").getString();
            boolean isArray = BoolStr.getBoolean(record.getField("IS_ARRAY").getString());

            Column column;

            // A non-empty PARM_RS_ID is passed to the Column constructor; its resulting data type
            // is what the empty-DATA_TYPE branch below maps back into the record.
            if (parmRsId.length() > 0) {
                column = new Column(parmRsId);
            } else {
                column = new Column();
            }

            columnList.add(column);

            // The dataset column name is always PARM_ID, whichever constructor was used.
            column.setColumnName(parmId);

            String parmName = record.getField("PARM_NAME").getString();
            if (parmName.length() > 0) {
                column.setCaption(parmName);
            }

            String dataType = record.getField("DATA_TYPE").getString();
            // Recognised DATA_TYPE values pick a Variant type; anything else becomes an OBJECT
            // column.
            if (dataType.length() > 0) {
                if (dataType.equals(DataType.NUMBER)) {
                    column.setDataType(Variant.BIGDECIMAL);
                } else if (dataType.equals(DataType.DATE)) {
                    column.setDataType(Variant.DATE);
                } else if (dataType.equals(DataType.TIME)) {
                    column.setDataType(Variant.TIME);
                } else if (dataType.equals(DataType.TIMESTAMP)) {
                    column.setDataType(Variant.TIMESTAMP);
                } else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR)
                        || dataType.equals(DataType.CLOB)) {
                    column.setDataType(Variant.STRING);
                } else {
                    column.setDataType(Variant.OBJECT);
                }
            } else {
                // With no DATA_TYPE the type comes from the column; a Variant type outside these
                // five leaves dataType empty. Writing DATA_TYPE, DATA_LEN and DATA_DEC back means
                // the later passes and getList see the same values.
                switch (column.getDataType()) {
                case Variant.BIGDECIMAL:
                    dataType = DataType.NUMBER;
                    break;
                case Variant.DATE:
                    dataType = DataType.DATE;
                    break;
                case Variant.TIME:
                    dataType = DataType.TIME;
                    break;
                case Variant.TIMESTAMP:
                    dataType = DataType.TIMESTAMP;
                    break;
                case Variant.STRING:
                    dataType = DataType.VARCHAR;
                }
                record.getField("DATA_TYPE").setString(dataType);
                record.getField("DATA_LEN").setInt(column.getPrecision());
                record.getField("DATA_DEC").setInt(column.getScale());
            }

            // Explicit DATA_LEN and DATA_DEC override whatever precision and scale the column had.
            if (!record.getField("DATA_LEN").isNull()) {
                column.setPrecision(record.getField("DATA_LEN").getInt());
            }

            if (!record.getField("DATA_DEC").isNull()) {
                column.setScale(record.getField("DATA_DEC").getInt());
            }

            // Array values are held as ';'-joined text, so precision and scale from the record
            // must not apply.
            if (isArray) {
                // Force this column to a String one.
                column.setDataType(Variant.STRING);
                column.setPrecision(0);
                column.setScale(0);
            }

            // Column width drives how many grid cells the field spans in the layout pass.
            if (!record.getField("WIDTH").isNull()) {
                column.setWidth(record.getField("WIDTH").getInt());
            }

            // Only "U" and "L" change the character case; any other value is ignored.
            String charCase = record.getField("CHAR_CASE").getString();
            if (charCase.length() > 0) {
                if (charCase.equals("U")) {
                    column.setCharacterCase(CharacterCase.upperCase);
                } else if (charCase.equals("L")) {
                    column.setCharacterCase(CharacterCase.lowerCase);
                }
            }

            // EDT_FML holds '&'-separated formulas whose first letter, in either case, picks the
            // kind: L is an item list, C is a code list, P is a find-button picker. For example
            // "L(1,2)&P@abc" gives a list plus a picker, and a later L or C replaces an earlier
            // one.
            String editFormula = record.getField("EDT_FML").getString();
            String listerType = "S";
            String listerValue = "";
            boolean findButton = false;
            String pickerValue = "";
            if (editFormula.length() > 0) {
                String[] formulas = editFormula.split("&");
                for (int fi = 0; fi < formulas.length; fi++) {
                    if (formulas[fi].length() != 0) {
                        String formulaType = formulas[fi].substring(0, 1).toUpperCase();
                        if (formulaType.equals("L")) {
                            listerType = formulaType;
                            listerValue = formulas[fi].substring(1);
                        } else if (formulaType.equals("C")) {
                            listerType = formulaType;
                            listerValue = formulas[fi].substring(1);
                        } else if (formulaType.equals("P")) {
                            findButton = true;
                            pickerValue = formulas[fi].substring(1);
                        }
                    }
                }
            }

            if (listerType.equals("L")) {
                Object[] items = null;

                // "@key" takes items from ParameterValueLister.defaultLister, while "(a,b,c)"
                // parses each element with parseStoredValue for this DATA_TYPE. Single-valued
                // columns get the items as their combo item list; arrays keep them only for the
                // multi-value picker.
                if (listerValue.length() > 1 && listerValue.charAt(0) == '@') {
                    items = ParameterValueLister.defaultLister.get(listerValue.substring(1));
                    if (!isArray) {
                        column.setItemList(new ItemListDescriptor(items, true));
                    }
                } else if (listerValue.length() > 2 && listerValue.charAt(0) == '('
                        && listerValue.charAt(listerValue.length() - 1) == ')') {
                    String[] elements = listerValue.substring(1, listerValue.length() - 1).split(",");
                    ArrayList<Object> list = new ArrayList<>();
                    for (String element : elements) {
                        list.add(parseStoredValue(element, dataType));
                    }
                    items = list.toArray();
                    if (!isArray) {
                        column.setItemList(new ItemListDescriptor(items, true));
                    }
                }

                // A lookup that finds nothing leaves items null, so no dictionary entry is made.
                if (items != null) {
                    itemDictionary.put(parmId, items);
                }
            } else if (listerType.equals("C")) {
                Object[][] codes = null;
                StorageDataSet codeDataSet = null;

                // Code lists accept the same "@key" and "(...)" forms as item lists; inline
                // elements are "code|description", and "(A|Alpha,B)" gives [A,Alpha] and [B,B].
                if (listerValue.length() > 1 && listerValue.charAt(0) == '@'
                        || listerValue.length() > 2 && listerValue.charAt(0) == '('
                                && listerValue.charAt(listerValue.length() - 1) == ')') {
                    if (listerValue.charAt(0) == '@') {
                        codes = ParameterValueCoder.defaultCoder.get(listerValue.substring(1));
                    } else {
                        String[] elements = listerValue.substring(1, listerValue.length() - 1).split(",");
                        codes = new Object[elements.length][2];

                        for (int ei = 0; ei < elements.length; ei++) {
                            String element = elements[ei];

                            String[] splitElements = element.split("\\|");

                            codes[ei][0] = splitElements[0];
                            codes[ei][1] = splitElements.length > 1 ? splitElements[1] : splitElements[0];
                        }
                    }

                    // Single-valued code lists get a lookup dataset whose CODE column is a clone
                    // of the parameter column, so codes compare with the same type, and whose
                    // DESCRIPTION column holds 50 characters.
                    if (!isArray) {
                        codeDataSet = new StorageDataSet();
                        Column codeColumn = column.cloneColumn();
                        codeColumn.setColumnName("CODE");
                        Column descriptionColumn = new Column();
                        descriptionColumn.setDataType(Variant.STRING);
                        descriptionColumn.setPrecision(50);
                        descriptionColumn.setColumnName("DESCRIPTION");
                        codeDataSet.setColumns(new Column[] { codeColumn, descriptionColumn });
                        codeDataSet.open();

                        // The first row has a null code and an empty description, so clearing the
                        // value still finds a matching lookup row.
                        codeDataSet.insertRow(false);
                        codeDataSet.setAssignedNull("CODE");
                        codeDataSet.setString("DESCRIPTION", "");
                        codeDataSet.post();

                        Variant variant = new Variant();

                        for (int ei = 0; ei < codes.length; ei++) {
                            codeDataSet.insertRow(false);
                            // Inline codes are strings here; setAsObject with the column's type
                            // stores each code as the parameter's own type.
                            variant.setAsObject(codes[ei][0], column.getDataType());
                            codeDataSet.setVariant("CODE", variant);
                            codeDataSet.setString("DESCRIPTION", codes[ei][1].toString());
                            codeDataSet.post();
                        }
                    }
                }

                if (codes != null) {
                    codeDictionary.put(parmId, codes);
                }

                // Adds a "<PARM_ID>$DESC" column whose pick list finds the DESCRIPTION whose CODE
                // equals the parameter's value; the single-valued combo box is bound to this
                // column.
                if (codeDataSet != null) {
                    Column descColumn = new Column();
                    columnList.add(descColumn);
                    descColumn.setColumnName(parmId + "$DESC");
                    descColumn.setDataType(Variant.STRING);
                    // lookup column
                    descColumn.setCalcType(3);
                    descColumn.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
                            new String[] { "DESCRIPTION" }, new String[] { parmId }, "DESCRIPTION", true));
                }
            }

            // The picker formula after 'P' is "@name?key=value|key2". For example "@abc?x=$F.Y|z"
            // gives picker name "abc" and parameters {x: "$F.Y", z: null}, and the values are
            // resolved only when the picker opens.
            if (findButton && pickerValue.length() >= 2 && pickerValue.charAt(0) == '@') {
                try {
                    final HashMap<String, String> parameters;
                    int ki = pickerValue.indexOf('?');
                    final String nv = ki > 1 ? pickerValue.substring(1, ki) : pickerValue.substring(1);
                    parameters = new HashMap<>();
                    // A '?' with nothing after it, or one right after '@', adds no parameters.
                    if (ki > 1 && ki < pickerValue.length() - 1) {
                        for (String group : pickerValue.substring(ki + 1).split("\\|")) {
                            String[] kv = group.split("=");
                            parameters.put(kv[0], kv.length > 1 ? kv[1] : null);
                        }
                    }

                    // dataType is reassigned above, so the anonymous listener needs this
                    // unchanging copy.
                    final String fdt = dataType;

                    // The column is made custom-editable, and the find button added in the layout
                    // pass is bound to the same column.
                    column.setCustomEditable(true);
                    column.addColumnCustomEditListener(new ColumnCustomEditListener() {
                        @Override
                        public Variant customEdit(DataSet dataSet, Column column) {
                            final VariantHolder vh = new VariantHolder();

                            // Walks up to the nearest internal frame or window to parent the
                            // picker; c is null when the panel has no such ancestor.
                            Component c = getParent();
                            while (c != null) {
                                if (c instanceof JInternalFrame || c instanceof Window) {
                                    break;
                                }
                                c = c.getParent();
                            }

                            // Returning null below, when the pick is cancelled or yields no value,
                            // leaves the column unchanged.
                            if (ParameterValuePicker.defaultPicker.pick(c, nv,
                                    resolveParameterValues(parameters),
                                    isArray, vh) && vh.value != null) {
                                Variant v = new Variant();

                                // For arrays the picked values, one or several, are added in
                                // display format to the column's current ';'-joined text.
                                if (isArray) {
                                    ElementList elementList =
                                        new ElementList(dataSet.getString(column.getColumnName()));

                                    if (vh.value.getClass().isArray()) {
                                        for (Object o : (Object[]) vh.value) {
                                            elementList.add(formatDisplayValue(o, fdt));
                                        }
                                    } else {
                                        elementList.add(formatDisplayValue(vh.value, fdt));
                                    }

                                    v.setString(elementList.toString());
                                } else {
                                    // A single pick is converted to the column's own Variant type.
                                    v.setAsObject(vh.value, column.getDataType());
                                }

                                return v;
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Columns are installed while the dataset is closed, then it is reopened empty; the row is
        // inserted only after the controls are bound.
        this.editSet.setColumns(columnList.toArray(new Column[0]));
        this.editSet.open();

        // First layout pass: works out each parameter's grid cell and field span before any
        // component is added.
        int[][] gridPositions = new int[recordSet.recordCount()][2];
        int[] gridWidths = new int[recordSet.recordCount()];

        int currentGridX = 0;
        int currentGridY = 0;

        int maxGridX = parametersPerRow * 3 - 1;

        for (int i = 0; i < recordSet.recordCount(); i++) {
            Record record = recordSet.getRecord(i);
            int columnWidth = this.editSet.getColumn(record.getField("PARM_ID").getString()).getWidth();
            // Wide fields span additional label/field/gap cells
            int gridWidth = 1 + Math.max(Math.min(columnWidth / fieldMaxWidth
                    + (columnWidth % fieldMaxWidth == 0 ? 0 : 1) - 1, parametersPerRow - 1), 0) * 3;
            // Moving down two rows leaves a gap row between field rows. With the defaults, width-1
            // fields start at x=0, 3, 6 and 9, and the next one at x=12 fails 12+1>=11 and wraps.
            if (currentGridX + gridWidth >= maxGridX) {
                currentGridY += 2;
                currentGridX = 0;
            }
            gridWidths[i] = gridWidth;
            gridPositions[i][0] = currentGridX;
            gridPositions[i][1] = currentGridY;
            // Advances past the label, the field span and the gap cell.
            currentGridX += 1 + gridWidth + 1;
        }

        GridBagLayout gl = new GridBagLayout();

        // Label and field columns get 0 minimum width so they size by content and weight, and the
        // gap columns between parameters get 5 pixels.
        int[] faceGridWidths = new int[maxGridX];
        int pi = 0;
        while (pi < parametersPerRow) {
            faceGridWidths[pi * 3 + 0] = 0;
            faceGridWidths[pi * 3 + 1] = 0;
            if (pi < parametersPerRow - 1) {
                faceGridWidths[pi * 3 + 2] = 5;
            }
            pi++;
        }

        // Field rows sit at even indices with 5-pixel gap rows between them; with no records the
        // array is empty.
        int[] faceGridHeights = new int[recordSet.recordCount() > 0 ? currentGridY + 1 : 0];
        for (int i = 0; i < faceGridHeights.length; i += 2) {
            faceGridHeights[i + 0] = 0;
            if (i < faceGridHeights.length - 1) {
                faceGridHeights[i + 1] = 5;
            }
        }

        gl.columnWidths = faceGridWidths;
        gl.rowHeights = faceGridHeights;
        setLayout(gl);

        int cellX = 0;
        int cellY = 0;
        int cellWidth = 0;

        for (int i = 0; i < recordSet.recordCount(); i++) {
            Record record = recordSet.getRecord(i);

            String parmId = record.getField("PARM_ID").getString();
            String dataType = record.getField("DATA_TYPE").getString();
            int width = record.getField("WIDTH").getInt();
            String editFormula = record.getField("EDT_FML").getString().trim();
            boolean isArray = BoolStr.getBoolean(record.getField("IS_ARRAY").getString());
            boolean valueRequired = BoolStr.getBoolean(record.getField("VAL_REQD").getString());

            cellX = gridPositions[i][0];
            cellY = gridPositions[i][1];
            cellWidth = gridWidths[i];

            JLabel jLabel = new JLabel();
            // Caption comes from the dataset column, which is PARM_NAME when it was given.
            jLabel.setText(editSet.getColumn(parmId).getCaption() + DataModel.getDefault().promptSymbol);
            if (valueRequired) {
                // Required parameters are marked only by label colour; getList enforces them.
                jLabel.setForeground(SystemColor.activeCaption);
            }
            add(jLabel, new GridBagConstraints(cellX, cellY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // Only the formula kinds are needed here, since list and code data were already
            // gathered in the column pass.
            String listerType = "S";
            boolean findButton = false;
            if (editFormula.length() > 0) {
                String[] formulas = editFormula.split("&");
                for (int fi = 0; fi < formulas.length; fi++) {
                    if (formulas[fi].length() != 0) {
                        String formulaType = formulas[fi].substring(0, 1).toUpperCase();
                        if (formulaType.equals("L")) {
                            listerType = formulaType;
                        } else if (formulaType.equals("C")) {
                            listerType = formulaType;
                        } else if (formulaType.equals("P")) {
                            findButton = true;
                        }
                    }
                }
            }

            Component component = null;

            JPanel buttonPanel = null;

            int parmIdDataType = editSet.getColumn(parmId).getDataType();

            // Array lists use a multi-value picker kept in step both ways: picker changes write
            // ';'-joined display text into the column, and column changes parse that text back
            // into selected items.
            if (listerType.equals("C") || listerType.equals("L")) {
                if (isArray) {
                    final JMultiValuePicker multiValuePicker = new JMultiValuePicker();
                    multiValuePicker.setColumns(width);
                    component = multiValuePicker;

                    try {
                        if (listerType.equals("L")) {
                            Object[] items = itemDictionary.get(parmId);
                            if (items != null) {
                                multiValuePicker.setSelectableItems(items);
                            }

                            component.addPropertyChangeListener("changed", new java.beans.PropertyChangeListener() {
                                @Override
                                public void propertyChange(java.beans.PropertyChangeEvent e) {
                                    Object[] selectedItems = multiValuePicker.getSelectedItems();

                                    if (selectedItems == null || selectedItems.length == 0) {
                                        // An empty selection stores null rather than empty text.
                                        editSet.setAssignedNull(parmId);
                                    } else {
                                        StringBuffer sb = new StringBuffer();

                                        for (Object item : selectedItems) {
                                            if (sb.length() > 0) {
                                                sb.append(';');
                                            }
                                            sb.append(formatDisplayValue(item, dataType));
                                        }

                                        editSet.setString(parmId, sb.toString());
                                    }
                                }
                            });

                            editSet.getColumn(parmId).addColumnChangeListener(new ColumnChangeAdapter() {
                                @Override
                                public void changed(DataSet dataSet, Column column, Variant variant) {
                                    ArrayList<Object> selectedItems = new ArrayList<>();

                                    // Elements that fail to parse are printed and left out of the
                                    // selection.
                                    for (String string : variant.getString().split(";")) {
                                        string = string.trim();
                                        if (string.length() > 0) {
                                            try {
                                                selectedItems.add(parseDisplayValue(string, dataType));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    multiValuePicker.setSelectedItems(selectedItems.toArray(new Object[0]));
                                }
                            });
                        } else {
                            // For codes, only the code of each selection is stored in the text,
                            // and the reverse listener rebuilds CodeValues with null descriptions.
                            Object[][] codes = codeDictionary.get(parmId);
                            if (codes != null) {
                                ArrayList<CodeValue> codeList = new ArrayList<>();
                                for (Object[] code : codes) {
                                    codeList.add(new CodeValue(code[0], code[1]));
                                }
                                multiValuePicker.setSelectableItems(codeList.toArray(new CodeValue[0]));
                            }

                            component.addPropertyChangeListener("changed", new java.beans.PropertyChangeListener() {
                                @Override
                                public void propertyChange(java.beans.PropertyChangeEvent e) {
                                    Object[] selectedItems = multiValuePicker.getSelectedItems();

                                    if (selectedItems == null || selectedItems.length == 0) {
                                        editSet.setAssignedNull(parmId);
                                    } else {
                                        StringBuffer sb = new StringBuffer();

                                        for (Object item : selectedItems) {
                                            if (sb.length() > 0) {
                                                sb.append(';');
                                            }
                                            CodeValue cv = (CodeValue) item;
                                            sb.append(formatDisplayValue(cv.code, dataType));
                                        }

                                        editSet.setString(parmId, sb.toString());
                                    }
                                }
                            });

                            editSet.getColumn(parmId).addColumnChangeListener(new ColumnChangeAdapter() {
                                @Override
                                public void changed(DataSet dataSet, Column column, Variant variant) {
                                    ArrayList<Object> selectedItems = new ArrayList<>();

                                    for (String string : variant.getString().split(";")) {
                                        string = string.trim();
                                        if (string.length() > 0) {
                                            try {
                                                selectedItems.add(new CodeValue(parseDisplayValue(string, dataType), null));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    multiValuePicker.setSelectedItems(selectedItems.toArray(new Object[0]));
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Single-valued lists use a combo: item lists are editable against the
                    // column's item list, and code lists bind to the "$DESC" lookup column so
                    // descriptions are shown.
                    JdbComboBox jdbComboBox = new JdbComboBox();
                    component = jdbComboBox;

                    if (listerType.equals("L")) {
                        jdbComboBox.setEditable(true);
                    } else {
                        jdbComboBox.setColumnName(parmId + "$" + "DESC");
                    }

                    // Prototype text of WIDTH 'A' characters sets the combo's preferred size.
                    jdbComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', width));
                }
            } else {
                // Without a list, the control follows the column type; array columns are STRING
                // and so get a text field WIDTH columns wide.
                switch (parmIdDataType) {
                case Variant.DATE:
                    component = new JdbDatePicker();
                    break;

                case Variant.TIME:
                    component = new JdbTimePicker();
                    break;

                case Variant.TIMESTAMP:
                    component = new JdbDateTimePicker();
                    break;

                default:
                    component = new JdbTextField();
                    ((JdbTextField) component).setColumns(width);
                    break;
                }
            }

            // The find button sits to the right of the control and is bound to the same column, so
            // it starts the custom edit set up in the column pass.
            if (findButton) {
                buttonPanel = new JPanel();
                buttonPanel.setLayout(new BorderLayout());
                buttonPanel.add(component, BorderLayout.CENTER);

                JdbButton jdbButton = new JdbButton();
                jdbButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
                jdbButton.setMargin(new Insets(0, 0, 0, 0));
                jdbButton.setDataSet(editSet);
                jdbButton.setColumnName(parmId);
                buttonPanel.add(jdbButton, BorderLayout.EAST);
            }

            if (component != null) {
                // Binds every data-aware control to the edit set; a combo already bound to the
                // "$DESC" column keeps that name.
                if (component instanceof ColumnAware) {
                    ColumnAware ca = (ColumnAware) component;
                    ca.setDataSet(editSet);
                    if (ca.getColumnName() == null || ca.getColumnName().length() == 0) {
                        ca.setColumnName(parmId);
                    }
                }

                Component c = buttonPanel != null ? buttonPanel : component;
                // A preferred width of 0 lets the grid's weights and horizontal fill decide field
                // widths, not the control's own size.
                Dimension d = c.getPreferredSize();
                d.width = 0;
                c.setPreferredSize(d);

                add(c,
                        new GridBagConstraints(cellX + 1, cellY, cellWidth, 1, 1, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
        }

        // When everything fits in the first row and cells are left over, a weighted filler panel
        // after the last field takes a share of the extra width.
        if (recordSet.recordCount() > 0 && cellX + 1 + cellWidth < maxGridX && cellY == 0) {
            add(new JPanel(), new GridBagConstraints(cellX + 1 + cellWidth, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        // The single row that every control edits; PARM_VAL is loaded into it below.
        this.editSet.insertRow(false);

        Variant variant = new Variant();

        for (int i = 0; i < recordSet.recordCount(); i++) {
            Record record = recordSet.getRecord(i);

            String parmId = record.getField("PARM_ID").getString();
            String parmVal = record.getField("PARM_VAL").getString();
            String dataType = record.getField("DATA_TYPE").getString();
            boolean isArray = BoolStr.getBoolean(record.getField("IS_ARRAY").getString());

            // An empty PARM_VAL leaves the column null.
            if (parmVal.length() > 0) {
                if (isArray) {
                    // stored format->display format->string
                    String[] elements = parmVal.split(";");
                    StringBuffer formattedString = new StringBuffer();

                    for (String element : elements) {
                        Object parsedObject = parseStoredValue(element, dataType);

                        if (formattedString.length() > 0) {
                            formattedString.append(';');
                        }

                        formattedString.append(formatDisplayValue(parsedObject, dataType));
                    }

                    this.editSet.setString(parmId, formattedString.toString());
                } else {
                    // string->(stored format)->Variant.object
                    variant.setAsObject(parseStoredValue(parmVal, dataType), this.editSet.getColumn(parmId)
                            .getDataType());
                    // Setting through the Variant stores the parsed value using the column's own
                    // data type.
                    this.editSet.setVariant(parmId, variant);

                }
            }
        }
    }

    /**
     * Returns the live dataset; its columns and row are replaced on every setList call.
     */
    public DataSet getEditSet() {
        return this.editSet;
    }

    /**
     * Returns the live map, so entries put into it are seen by "$V." references the next time a
     * picker opens.
     */
    public HashMap<String, Object> getVariables() {
        return this.variables;
    }
}
