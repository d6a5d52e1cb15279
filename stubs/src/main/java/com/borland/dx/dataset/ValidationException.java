/*
 * Stand-in for com.borland.dx.dataset.ValidationException (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * A value or row was refused. The error code tells why (the program uses 1017 for duplicate rows,
 * and this stand-in uses {@link #READ_ONLY_COLUMN} and friends for its own checks); the column,
 * when known, is the one at fault.
 */
public class ValidationException extends DataSetException {
    private static final long serialVersionUID = 1L;

    public static final int READ_ONLY_COLUMN = 101;
    public static final int INSERT_NOT_ALLOWED = 102;
    public static final int DELETE_NOT_ALLOWED = 103;
    public static final int UPDATE_NOT_ALLOWED = 104;
    public static final int READ_ONLY_DATASET = 105;
    public static final int INVALID_VALUE = 106;

    private final transient Column errorColumn;

    public ValidationException(int errorCode, String message, Column errorColumn) {
        super(errorCode, message);
        this.errorColumn = errorColumn;
    }

    public Column getErrorColumn() {
        return errorColumn;
    }
}
