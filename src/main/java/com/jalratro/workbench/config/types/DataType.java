/*
 * Pairs the identifier DATA_TYPE with eleven type names. The names are not written here: each is
 * fetched by numeric code from the econnect DataType class when this interface initializes.
 */
package com.jalratro.workbench.config.types;

public interface DataType {
	public static final String ID_STRING = "DATA_TYPE";
	
	/**
	 * Each value comes from a method call, so none is a compile-time constant. Callers read it at
	 * run time instead of inlining it, and it cannot serve as a switch case label. The first
	 * access runs every one of these lookups.
	 */
	public static final String NUMBER = 
		com.jalratro.econnect.dataformat.DataType.getDescription(1);
	
	public static final String DATE = 
		com.jalratro.econnect.dataformat.DataType.getDescription(11);
	
	public static final String TIME = 
		com.jalratro.econnect.dataformat.DataType.getDescription(12);
	
	public static final String TIMESTAMP = 
		com.jalratro.econnect.dataformat.DataType.getDescription(13);

	public static final String CHAR = 
		com.jalratro.econnect.dataformat.DataType.getDescription(21);

	public static final String VARCHAR = 
		com.jalratro.econnect.dataformat.DataType.getDescription(22);

	public static final String BINARY = 
		com.jalratro.econnect.dataformat.DataType.getDescription(31);

	public static final String VARBINARY = 
		com.jalratro.econnect.dataformat.DataType.getDescription(32);

	public static final String CLOB = 
		com.jalratro.econnect.dataformat.DataType.getDescription(23);

	public static final String BLOB = 
		com.jalratro.econnect.dataformat.DataType.getDescription(33);

	public static final String OBJECT = 
		com.jalratro.econnect.dataformat.DataType.getDescription(41);
	
}
