/*
 * Update mode codes under UPD_TYPE; here D means delete, whereas in DataExchangeType D means
 * download.
 */
package com.jalratro.workbench.exchange.types;

public interface UpdateType {
	public final static String ID_STRING = "UPD_TYPE";
	public final static String OVERWRITE = "O";
	public final static String DELETE = "D";
}
