/*
 * Declares one method that turns an object into a string or throws.
 */
package com.jalratro.workbench.document.waiter;

public interface SysUnitEr {
	public String parse(Object pop) throws Exception;
}
