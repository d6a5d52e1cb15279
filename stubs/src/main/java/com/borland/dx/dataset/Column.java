/*
 * Stand-in for com.borland.dx.dataset.Column (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import com.jalratro.econnect.dataformat.RecordFieldFormat;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One column of a data set: name, caption, type (Variant type code), precision, scale, display
 * width (characters), visibility (0 hidden, 1 shown, 2 default = shown), editability, custom
 * editing, character case, pick/item list, calculation (see CalcType) and the listeners that
 * validate and follow its value changes.
 * <p>
 * {@link #setModel(String)} (and {@link #Column(String)}) takes the definition from the
 * program's data dictionary: for "TABLE.FIELD" the column is named FIELD, captioned with the
 * field's label, and typed from the field's format (NUMBER to BIGDECIMAL, DATE, TIME, TIMESTAMP,
 * character types to STRING, binary and object types to OBJECT).
 * <p>
 * Property changes of a column that belongs to a data set are announced to the data set's
 * AccessListeners (AccessEvent CLOSE/OPEN with reason PROPERTY_CHANGE).
 */
public class Column implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Visibility codes of {@link #setVisible(int)}. */
    public static final int HIDDEN = 0;
    public static final int DEFAULT = 2;

    private String columnName;
    private String caption;
    private int dataType = Variant.UNASSIGNED_NULL;
    private int precision = -1;
    private int scale = -1;
    private int width;
    private int visible = DEFAULT;
    private boolean editable = true;
    private boolean customEditable;
    private boolean primaryKey;
    private CharacterCase characterCase = CharacterCase.normal;
    private String displayMask;
    private String model;
    private int calcType = CalcType.NO_CALC;
    private PickListDescriptor pickList;
    private ItemListDescriptor itemList;
    private AggDescriptor agg;
    private Color headerForeground;

    private transient List<ColumnChangeListener> changeListeners;
    private transient List<ColumnCustomEditListener> customEditListeners;

    /** Owner data set and position in it; set by the data set. */
    private transient DataSet dataSet;
    private transient int ordinal = -1;

    public Column() {
    }

    /** A column defined by the data dictionary entry "TABLE.FIELD"; see setModel. */
    public Column(String model) {
        if (model == null) {
            throw new IllegalArgumentException("No column model given");
        }
        setModel(model);
    }

    public Column(String columnName, String caption, int dataType) {
        this.columnName = columnName;
        this.caption = caption;
        this.dataType = dataType;
    }

    // ---- data dictionary ----

    /**
     * Defines the column from the data dictionary entry "TABLE.FIELD": name, caption, type,
     * precision, scale, width and character case.
     */
    public void setModel(String model) {
        this.model = model;
        if (model == null) {
            return;
        }
        RecordFieldFormat format = new RecordFieldFormat(model);
        int dot = model.lastIndexOf('.');
        columnName = dot >= 0 ? model.substring(dot + 1) : model;
        String label = format.getLabel();
        caption = label == null || label.length() == 0 ? columnName : label;
        dataType = variantTypeOf(format.getType());
        precision = format.getLength();
        scale = dataType == Variant.BIGDECIMAL ? format.getDecimal() : -1;
        if (format.getWidth() > 0) {
            width = format.getWidth();
        }
        com.jalratro.econnect.dataformat.CharacterCase cc = format.getCharacterCase();
        if (cc == com.jalratro.econnect.dataformat.CharacterCase.upperCase) {
            characterCase = CharacterCase.upperCase;
        } else if (cc == com.jalratro.econnect.dataformat.CharacterCase.lowerCase) {
            characterCase = CharacterCase.lowerCase;
        } else {
            characterCase = CharacterCase.normal;
        }
        propertyChanged(true);
    }

    public String getModel() {
        return model;
    }

    /** The Variant type code that holds values of an econnect DataType code. */
    public static int variantTypeOf(int econnectType) {
        switch (econnectType) {
        case 1:
            return Variant.BIGDECIMAL;
        case 11:
            return Variant.DATE;
        case 12:
            return Variant.TIME;
        case 13:
            return Variant.TIMESTAMP;
        case 21:
        case 22:
        case 23:
            return Variant.STRING;
        default:
            return Variant.OBJECT;
        }
    }

    // ---- identity ----

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
        propertyChanged(true);
    }

    /** The caption, or the column name when no caption was set. */
    public String getCaption() {
        return caption != null ? caption : columnName;
    }

    public void setCaption(String caption) {
        this.caption = caption;
        propertyChanged(false);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /** Position of the column in its data set, -1 when it belongs to none. */
    public int getOrdinal() {
        return ordinal;
    }

    void attach(DataSet dataSet, int ordinal) {
        this.dataSet = dataSet;
        this.ordinal = ordinal;
    }

    // ---- type ----

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
        propertyChanged(true);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
        propertyChanged(false);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
        propertyChanged(false);
    }

    /** LOOKUP too for a description column its data set reads as a lookup (see DataSet.valueOf). */
    public int getCalcType() {
        return calcType == CalcType.NO_CALC && dataSet != null && dataSet.isDisplayLookup(this)
                ? CalcType.LOOKUP : calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
        propertyChanged(true);
    }

    /** True for calculated, aggregated and looked-up columns, whose values are not stored. */
    public boolean isCalculated() {
        return calcType != CalcType.NO_CALC;
    }

    // ---- presentation ----

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        propertyChanged(false);
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
        propertyChanged(false);
    }

    public boolean isEditable() {
        return editable;
    }

    /** Whether the user may edit the column in data-aware components. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        propertyChanged(false);
    }

    public boolean isCustomEditable() {
        return customEditable;
    }

    /** Whether data-aware components offer the custom edit (see customEdit) for this column. */
    public void setCustomEditable(boolean customEditable) {
        this.customEditable = customEditable;
        propertyChanged(false);
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public CharacterCase getCharacterCase() {
        return characterCase;
    }

    public void setCharacterCase(CharacterCase characterCase) {
        this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
        propertyChanged(false);
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
        propertyChanged(false);
    }

    public Color getHeaderForeground() {
        return headerForeground;
    }

    public void setHeaderForeground(Color headerForeground) {
        this.headerForeground = headerForeground;
        propertyChanged(false);
    }

    // ---- lists and calculations ----

    public PickListDescriptor getPickList() {
        return pickList;
    }

    public void setPickList(PickListDescriptor pickList) {
        this.pickList = pickList;
        propertyChanged(false);
    }

    public ItemListDescriptor getItemList() {
        return itemList;
    }

    public void setItemList(ItemListDescriptor itemList) {
        this.itemList = itemList;
        propertyChanged(false);
    }

    public AggDescriptor getAgg() {
        return agg;
    }

    public void setAgg(AggDescriptor agg) {
        this.agg = agg;
        propertyChanged(false);
    }

    // ---- listeners ----

    public void addColumnChangeListener(ColumnChangeListener listener) {
        if (changeListeners == null) {
            changeListeners = new ArrayList<>();
        }
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    List<ColumnChangeListener> changeListeners() {
        return changeListeners;
    }

    public void addColumnCustomEditListener(ColumnCustomEditListener listener) {
        if (customEditListeners == null) {
            customEditListeners = new ArrayList<>();
        }
        if (listener != null && !customEditListeners.contains(listener)) {
            customEditListeners.add(listener);
        }
    }

    /**
     * Runs the custom edit of this column on the data set's current row: asks the
     * ColumnCustomEditListeners in turn and returns the first value one of them gives, or null when
     * all cancelled. The caller (a data-aware component) stores the value, e.g. with
     * dataSet.setVariant(column name, value).
     */
    public Variant customEdit(DataSet dataSet) {
        if (customEditListeners == null) {
            return null;
        }
        for (ColumnCustomEditListener listener : new ArrayList<>(customEditListeners)) {
            Variant value = listener.customEdit(dataSet, this);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    // ---- values ----

    /** A value converted to this column's type and case (a null stays null). */
    Object coerce(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Variant) {
            value = ((Variant) value).rawValue();
            if (value == null) {
                return null;
            }
        }
        Object converted = dataType == Variant.UNASSIGNED_NULL || dataType == Variant.ASSIGNED_NULL
                ? Variant.convert(value, Variant.typeOf(value))
                : Variant.convert(value, dataType);
        return converted;
    }

    /** Type a Variant of this column's values carries. */
    int valueType(Object raw) {
        if (dataType != Variant.UNASSIGNED_NULL && dataType != Variant.ASSIGNED_NULL) {
            return dataType;
        }
        return raw == null ? Variant.ASSIGNED_NULL : Variant.typeOf(raw);
    }

    // ---- copying ----

    /** A copy of this column's properties (not its listeners, lists or calculation). */
    public Column cloneColumn() {
        Column copy = copyProperties();
        copy.calcType = CalcType.NO_CALC;
        copy.pickList = null;
        copy.itemList = null;
        copy.agg = null;
        return copy;
    }

    /** A full copy of the definition (with lists and calculation), without owner and listeners. */
    Column copyDefinition() {
        return copyProperties();
    }

    private Column copyProperties() {
        try {
            Column copy = (Column) super.clone();
            copy.dataSet = null;
            copy.ordinal = -1;
            copy.changeListeners = null;
            copy.customEditListeners = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void propertyChanged(boolean structural) {
        if (dataSet != null) {
            dataSet.columnChanged(this, structural);
        }
    }
}
