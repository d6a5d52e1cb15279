/*
 * Declares only the identifier string CODE_TBL, with no member codes.
 */
package com.jalratro.workbench.config.types;

public interface CodeTable {
	public static final String ID_STRING = "CODE_TBL";	
}
