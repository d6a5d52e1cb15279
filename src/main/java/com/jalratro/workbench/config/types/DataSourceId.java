/*
 * Declares only DS_ID as its identifier, with no member codes.
 */
package com.jalratro.workbench.config.types;

public interface DataSourceId {
	public static final String ID_STRING = "DS_ID";
	
}
