/*
 * Session contract that adds a kill operation to the read contract. Kill reports success as a
 * boolean and returns any explanation through the message holder.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysSession extends EntityReadable {
    @TxMode(0)
    boolean kill(Object params, VariantHolder<String> message)
            throws RemoteException;
}
