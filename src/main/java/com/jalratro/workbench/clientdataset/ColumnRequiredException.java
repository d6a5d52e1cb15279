/*
 * Validation error for a required column that has no value. The message uses the column's caption,
 * or its column name when the caption is null, with code MANDATORY_COLUMN and an optional
 * triggering component.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ColumnRequiredException extends DataAwareException {
	/**
	 * 
	 */
	private static final long serialVersionUID = 62948964886809554L;

	public ColumnRequiredException(Column column, Component component) {
		super(
				MANDATORY_COLUMN,
				MessageFormat
						.format(
								resourceBundle
										.getString("MSG_COLUMN_VALUE_IS_REQUIRED"),
								new Object[] { column.getCaption() == null ? column
										.getColumnName()
										: column.getCaption() }), column,
				component);
	}
	
	/**
	 * Leaves the triggering component null.
	 */
	public ColumnRequiredException(Column column) {
		this(column, null);
	}

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ColumnRequiredException.class.getPackage().getName()
					+ ".Res"); //$NON-NLS-1$

	public static final int MANDATORY_COLUMN = 10001;
}
