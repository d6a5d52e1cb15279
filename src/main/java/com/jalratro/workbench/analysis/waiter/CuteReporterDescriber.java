/*
 * Labels only run calls, using the first argument as the report id; other methods get null.
 */
package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.waiter.RMIDescriber;

public class CuteReporterDescriber implements RMIDescriber {
    @Override
    public String describe(String serviceName, String method, Object[] args) {
        if (method.equals("run"))
            return "CRP_ID: " + (String) args[0];
        else
            return null;
    }
}
