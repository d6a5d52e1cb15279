/*
 * Declares only the identifier string ALM_TYPE, with no member codes beside it.
 */
package com.jalratro.workbench.config.types;

public interface AnalysisModelType {
	public static final String ID_STRING = "ALM_TYPE";
}
