/*
 * Exchange direction codes stored under DEX_TYPE: D for download, U for upload.
 */
package com.jalratro.workbench.exchange.types;

public interface DataExchangeType {
	public final static String ID_STRING = "DEX_TYPE";
	public final static String DOWNLOAD = "D";
	public final static String UPLOAD = "U";
}
