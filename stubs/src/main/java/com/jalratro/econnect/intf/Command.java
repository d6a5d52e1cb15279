// Stand-in for com.jalratro.econnect.intf.Command, written for this project from its callers; not the original library.
package com.jalratro.econnect.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/** Runs a line of the service console's command language; the result is text. */
public interface Command {

    @TxMode(0)
    boolean execute(String command, VariantHolder<Object> result, Object input, VariantHolder<String> message)
            throws RemoteException;
}
