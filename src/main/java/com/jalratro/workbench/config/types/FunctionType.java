/*
 * Declares only FUNC_TYPE as its identifier, with no member codes.
 */
package com.jalratro.workbench.config.types;

public interface FunctionType {
	public static final String ID_STRING = "FUNC_TYPE";

}
