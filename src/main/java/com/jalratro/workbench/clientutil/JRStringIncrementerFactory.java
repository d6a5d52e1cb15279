/*
 * Hands out the shared JRStringIncrementer for every calculation type; its static rowsPerElement
 * (default 1) and maxLength (default unlimited, so no line breaks) steer every increment globally.
 */
package com.jalratro.workbench.clientutil;

import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementerFactory;
import net.sf.jasperreports.engine.fill.JRExtendedIncrementer;
import net.sf.jasperreports.engine.type.CalculationEnum;

public class JRStringIncrementerFactory extends JRAbstractExtendedIncrementerFactory
{
	public static int rowsPerElement = 1;

	public static int maxLength = Integer.MAX_VALUE;

	public JRStringIncrementerFactory()
	{
		super();
	}

	public JRExtendedIncrementer getExtendedIncrementer(CalculationEnum calculation)
	{
		return JRStringIncrementer.getInstance();
	}
}
