/*
 * Maps a sequence string to a two-dimensional Object array.
 */
package com.jalratro.workbench.clientutil;

public interface ParameterValueCodable
{
	public Object[][] get(String sequence);
}
