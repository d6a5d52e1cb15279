/*
 * Holds ID_STRING, a single string constant that every implementing class inherits.
 */
package com.jalratro.workbench.maintenance.types;

public interface SubSystemType {
	
	public final static String ID_STRING = "SUBSYS_TYPE";
	
}
