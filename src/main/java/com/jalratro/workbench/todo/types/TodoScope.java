/*
 * Scope code constants: ID_STRING names the code group loaded for the template frame's scope pick
 * list.
 */
package com.jalratro.workbench.todo.types;

public interface TodoScope {
	/**
	 * ID string
	 */
	public final static String ID_STRING = "TODO_SCP";
	
	/**
	 * One of the scope code values, alongside UNIT.
	 */
	public final static String GLOBAL = "G";
	
	public final static String UNIT = "U";
}
