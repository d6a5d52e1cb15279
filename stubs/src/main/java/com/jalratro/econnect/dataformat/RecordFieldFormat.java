// Stand-in for com.jalratro.econnect.dataformat.RecordFieldFormat, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.DataModel;

import java.io.Serializable;

/**
 * The format of one field: name, label, data type, length, decimal places, display width and
 * letter case. A format that belongs to a RecordFormat knows its position there (getIndex).
 */
public class RecordFieldFormat implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String label;
    private int type;
    private int length;
    private int decimal;
    private int width = -1;
    private CharacterCase characterCase = CharacterCase.normal;

    /** The format this field belongs to, and its position there. */
    RecordFormat owner;
    int index = -1;

    /**
     * The format of a data dictionary field, named "RECORD.FIELD" (e.g. "SYS_USER.USER_ID"). An
     * unknown field is VARCHAR(255) labelled with its own name.
     */
    public RecordFieldFormat(String qualifiedName) {
        RecordFieldFormat known = DataModel.getDefault().getFieldFormat(qualifiedName);
        if (known != null) {
            this.name = known.name;
            this.label = known.label;
            this.type = known.type;
            this.length = known.length;
            this.decimal = known.decimal;
            this.width = known.width;
            this.characterCase = known.characterCase;
        } else {
            int dot = qualifiedName.lastIndexOf('.');
            this.name = dot >= 0 ? qualifiedName.substring(dot + 1) : qualifiedName;
            this.label = this.name;
            this.type = DataType.VARCHAR;
            this.length = 255;
            this.decimal = 0;
        }
    }

    public RecordFieldFormat(String name, String label, int type, int length, int decimal) {
        this(name, label, type, length, decimal, -1, CharacterCase.normal);
    }

    public RecordFieldFormat(String name, String label, int type, int length, int decimal, int width,
            CharacterCase characterCase) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.length = length;
        this.decimal = decimal;
        this.width = width;
        this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        if (owner != null) {
            owner.invalidate();
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getDecimal() {
        return decimal;
    }

    /** Display width in characters; -1 when not set. */
    public int getWidth() {
        return width;
    }

    public CharacterCase getCharacterCase() {
        return characterCase;
    }

    /** Position of this field in its record format, or -1 when it belongs to none. */
    public int getIndex() {
        return index;
    }

    /** A copy that belongs to no record format. */
    @Override
    public Object clone() {
        try {
            RecordFieldFormat copy = (RecordFieldFormat) super.clone();
            copy.owner = null;
            copy.index = -1;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public String toString() {
        return name + " " + DataType.getDescription(type) + "(" + length + "," + decimal + ")";
    }
}
