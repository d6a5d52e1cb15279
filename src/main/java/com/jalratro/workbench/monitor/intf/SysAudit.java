/*
 * Audit contract that extends the list contract. It declares a listAll query that returns its
 * result and message through holders, and an audit call keyed by a numeric log id whose topic,
 * data and return value are all untyped.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysAudit extends EntityListable {
    @TxMode(0)
    public boolean listAll(Object conditions, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(1)
    public Object audit(BigDecimal logId, Object topic, Object data);
}
