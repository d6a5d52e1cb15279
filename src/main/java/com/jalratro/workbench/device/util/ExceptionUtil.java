/*
 * Turns a throwable into text for log lines by capturing its printStackTrace output in memory
 * through a StringWriter instead of a stream.
 */
package com.jalratro.workbench.device.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for writing exceptions into the payment log lines.
 */
public class ExceptionUtil {

	/**
	 * Returns the stack trace of e, causes included, as one string; an empty string for null.
	 */
	public static String getStackMsg(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		e.printStackTrace(printer);
		printer.flush();
		return writer.toString();
	}
}
