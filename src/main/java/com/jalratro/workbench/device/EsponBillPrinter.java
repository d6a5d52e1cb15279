/*
 * Bill printer built on TextBillPrinter that adds a "port" setting, read after the parent's
 * properties, and iterates over each page returned by buildPage when printing.
 */
package com.jalratro.workbench.device;

import java.util.ArrayList;
import java.util.Properties;

public class EsponBillPrinter extends TextBillPrinter {
    @Override
    public void loadProperties(Properties properties) {
        super.loadProperties(properties);
        port = properties.getProperty("port");
    }

    @Override
    protected void doPrint() {
        for (int index = 0; index < pageList.size(); index++) {
            ArrayList page = buildPage(index);
            for (int i = 0; i < page.size(); i++) {
            }
        }
    }

    private String port;
}
