/*
 * Lists personnel type data for a personnel id and a typeId. The result comes back through the
 * data holder with a boolean and a message.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysPersonnelType {

    @TxMode(0)
    public boolean list(BigDecimal personnelId,
                        BigDecimal typeId,
                        VariantHolder<Object> data,
                        VariantHolder<String> message) throws RemoteException;

}
