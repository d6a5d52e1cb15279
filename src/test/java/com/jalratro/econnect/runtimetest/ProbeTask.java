package com.jalratro.econnect.runtimetest;

import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.workbench.config.intf.SysParameter;

/** A scheduled task of the runtime test: reads a parameter through its own session. */
public class ProbeTask extends Task {

    public static volatile String value;

    @Override
    public void run() {
        try {
            SysParameter p = (SysParameter) new RMIProxy(getSession()).newStub(SysParameter.class);

            value = p.getValue(getParameters().getProperty("parameter"));
        } catch (Exception e) {
            getOwner().log(e.getMessage(), true);
        }
    }
}
