/*
 * Calls purge on SysOta once through an RMI stub tied to this task's session. A false return is
 * raised as an exception carrying out.value, and that or any other Throwable is written to the
 * owner's log instead of escaping run.
 */
package com.jalratro.workbench.security.task;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.workbench.security.intf.SysOta;

public class SysOtaPurgeTask extends Task {
	
    public void run() {
        try {
            SysOta         remote  = (SysOta)new RMIProxy(getSession()).newStub(SysOta.class);
            VariantHolder out     = new VariantHolder();
            
            if (!remote.purge(null, out)) {
                throw new Exception((String)out.value);
            }
        } catch (Throwable t) {
            getOwner().log(t.getMessage(), false);
        }
    }
}
