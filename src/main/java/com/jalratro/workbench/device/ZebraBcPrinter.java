/*
 * Printer built on MatrixBillPrinter that also reads a port setting after the superclass loads its
 * own properties, and whose doPrint walks pageList, building each page through buildPage.
 */
package com.jalratro.workbench.device;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Properties;

public class ZebraBcPrinter extends MatrixBillPrinter {

	private String port;

	@Override
	public void loadProperties(Properties properties) {
		super.loadProperties(properties);
		port = properties.getProperty("port");

	}

	@Override
	protected Dimension calculateTextDimension(String text, Font f) {
		return null;
	}

	@Override
	protected void doPrint() {
		for (int pageIndex = 0; pageIndex < this.pageList.size(); pageIndex++) {
			ArrayList page = buildPage(pageIndex);
			for (int i = 0; i < page.size(); i++) {
			}

		}
	}

}
