package com.jalratro.econnect.runtimetest.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/** Served in the service: passes a message back to the calling consumer's Listener. */
public interface Relay {

    @TxMode(0)
    boolean relay(String text, VariantHolder<Object> answer, String[] trail) throws RemoteException;
}
