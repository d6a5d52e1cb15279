/*
 * Lists unit type data for a unit id and a subsetId. The result comes back through the data holder
 * with a boolean and a message.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysUnitType {

    @TxMode(0)
    public boolean list(BigDecimal unitId,
                        BigDecimal subsetId,
                        VariantHolder<Object> data,
                        VariantHolder<String> message) throws RemoteException;

}
