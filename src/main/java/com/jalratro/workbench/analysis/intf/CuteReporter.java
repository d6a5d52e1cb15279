/*
 * Remote contract for a report keyed by crpId; both calls return a boolean and hand back data
 * through VariantHolder arguments.
 */
package com.jalratro.workbench.analysis.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CuteReporter {
    @TxMode(0)
    boolean prepare(String crpId, VariantHolder<Object> output,
            VariantHolder<String> error) throws RemoteException;

    /**
     * Unlike prepare, run also takes an input object.
     */
    @TxMode(0)
    boolean run(String crpId, Object input, VariantHolder<Object> output,
            VariantHolder<String> error) throws RemoteException;
}
