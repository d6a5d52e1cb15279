package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.ValidationException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Indicates that a duplicate row exception has just occurred.
 */
public class DuplicateRowException extends ValidationException {
	/**
	 * 
	 */
	private static final long serialVersionUID = -3244253176048408478L;
	/**
     * Create a new instance of the duplicate row exception with the specified
     * irregular <code>row</code>.
     * 
     * @param row Duplicate row.
     */
    public DuplicateRowException(ReadWriteRow row, String[] primaryKeyFields) {
        super(
                1017,
                primaryKeyFields.length > 0 ? MessageFormat
                        .format(
                                resourceBundle.getString("MSG_DUPLICATE_ROWS"),
                                new Object[] { DataSetHelper.describeRow(row,
                                        primaryKeyFields, "|") })
                        : resourceBundle
                                .getString("MSG_DUPLICATE_ROWS_SIMPLE_FORMAT"),
                null);
    }

    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ColumnRequiredException.class.getPackage().getName()
                    + ".Res");
}
