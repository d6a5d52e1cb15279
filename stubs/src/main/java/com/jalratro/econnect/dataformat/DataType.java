// Stand-in for com.jalratro.econnect.dataformat.DataType, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

/**
 * The field type codes of records, condition leaves and the data dictionary. The descriptions are
 * the names used in the data dictionary and in the DATA_TYPE columns of the database.
 */
public final class DataType {
    public static final int NUMBER = 1;
    public static final int DATE = 11;
    public static final int TIME = 12;
    public static final int TIMESTAMP = 13;
    public static final int CHAR = 21;
    public static final int VARCHAR = 22;
    public static final int CLOB = 23;
    public static final int BINARY = 31;
    public static final int VARBINARY = 32;
    public static final int BLOB = 33;
    public static final int OBJECT = 41;

    private static final int[] TYPES = { NUMBER, DATE, TIME, TIMESTAMP, CHAR, VARCHAR, CLOB, BINARY,
            VARBINARY, BLOB, OBJECT };

    private static final String[] DESCRIPTIONS = { "NUMBER", "DATE", "TIME", "TIMESTAMP", "CHAR",
            "VARCHAR", "CLOB", "BINARY", "VARBINARY", "BLOB", "OBJECT" };

    private DataType() {
    }

    /** The name of a type code, or null for an unknown code. */
    public static String getDescription(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return DESCRIPTIONS[i];
            }
        }
        return null;
    }

    /** The code of a type name (case and surrounding blanks ignored), or 0 for an unknown name. */
    public static int getType(String description) {
        if (description != null) {
            String d = description.trim();
            for (int i = 0; i < DESCRIPTIONS.length; i++) {
                if (DESCRIPTIONS[i].equalsIgnoreCase(d)) {
                    return TYPES[i];
                }
            }
        }
        return 0;
    }

    static boolean isString(int type) {
        return type == CHAR || type == VARCHAR || type == CLOB;
    }

    static boolean isBinary(int type) {
        return type == BINARY || type == VARBINARY || type == BLOB;
    }
}
