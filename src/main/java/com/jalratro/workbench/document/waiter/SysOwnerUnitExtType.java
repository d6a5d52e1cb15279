/*
 * Contract for turning a map of field names and values into one string, with any failure thrown.
 */
package com.jalratro.workbench.document.waiter;

import java.util.HashMap;

public interface SysOwnerUnitExtType {
	
	public String parse(HashMap<String, String> fieldValues) throws Exception;
	
}
