package com.jalratro.econnect.runtimetest.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/** Served in the consumer: the service calls it back through the consumer's session. */
public interface Listener {

    @TxMode(0)
    boolean post(Object message, VariantHolder<Object> answer) throws RemoteException;
}
