/*
 * Links one personnel id to its owners. list returns those owners. getNumber and setNumber read
 * and write the number kept for one personnel and owner pair.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysPersonnelOwner {

    @TxMode(0)
    public boolean list(BigDecimal personnelId,
                        VariantHolder<Object> data,
                        VariantHolder<String> message) throws RemoteException;

    /**
     * The number comes back through its own String holder, kept apart from the message holder.
     * Like setNumber, this carries TxMode(1), not TxMode(0) as list does.
     */
    @TxMode(1)
    public boolean getNumber(BigDecimal personnelId,
                             BigDecimal ownerId,
                             VariantHolder<String> number,
                             VariantHolder<String> message) throws RemoteException;

    @TxMode(1)
    public boolean setNumber(BigDecimal personnelId,
                             BigDecimal ownerId,
                             String number,
                             VariantHolder<String> message) throws RemoteException;

}
