/*
 * Declares only DSK_TYPE as its identifier, with no member codes.
 */
package com.jalratro.workbench.config.types;

public interface DataSocketType {
	
	public static final String ID_STRING = "DSK_TYPE";
	
}
