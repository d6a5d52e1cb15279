/*
 * Handler named in env.map, given the symbol name and its parenthesised parameters.
 */
package com.jalratro.workbench.clientutil;

public interface EnvironmentParsable {
	public String parse(String variable, String parameter);
}
