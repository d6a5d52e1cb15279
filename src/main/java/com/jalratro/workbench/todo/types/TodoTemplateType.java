/*
 * ID_STRING names the phrase group loaded for the template frame's TTP_TYPE item list.
 */
package com.jalratro.workbench.todo.types;

public interface TodoTemplateType {
	/**
	 * ID string
	 */
	public final static String ID_STRING = "TTP_TYPE";
}
