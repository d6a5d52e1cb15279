/*
 * Remote contract for a model keyed by mdlId: prepare and run match CuteReporter's shape, while
 * three more calls save, remove and load a named templet of a given type. Every call returns a
 * boolean and passes data back through VariantHolder arguments.
 */
package com.jalratro.workbench.analysis.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ModelAnalyzer {
    @TxMode(0)
    boolean prepare(String mdlId, VariantHolder<Object> output,
            VariantHolder<String> error) throws RemoteException;

    /**
     * Only the two templet-changing calls carry TxMode(1); the reading calls use TxMode(0).
     */
    @TxMode(1)
    boolean saveTemplet(String mdlId, String tmpName, String tmpYppe,
            Object templet, VariantHolder<String> error) throws RemoteException;

    @TxMode(1)
    boolean removeTemplet(String mdlId, String tmpName,
            String tmpYppe, VariantHolder<String> error) throws RemoteException;

    @TxMode(0)
    boolean prepareTemplet(String mdlId, String tmpType, String tmpName,
            VariantHolder<Object> output, VariantHolder<String> error) throws RemoteException;

    @TxMode(0)
    boolean run(String mdlId, Object input, VariantHolder<Object> output,
            VariantHolder<String> error) throws RemoteException;
}
