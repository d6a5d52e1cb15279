/*
 * Declares only the identifier string CRP_TYPE, with no member codes.
 */
package com.jalratro.workbench.config.types;

public interface CuteReportType {
	public static final String ID_STRING = "CRP_TYPE";
}
