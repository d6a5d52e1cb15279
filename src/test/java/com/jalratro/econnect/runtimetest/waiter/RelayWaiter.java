package com.jalratro.econnect.runtimetest.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.runtimetest.intf.Listener;
import com.jalratro.econnect.runtimetest.intf.Relay;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;

import java.util.Date;
import java.util.Hashtable;

public class RelayWaiter implements Relay {

    public boolean relay(String text, VariantHolder<Object> answer, String[] trail) throws RemoteException {
        Listener listener = (Listener) new RMIProxy((Session) WaiterFactory.getSession()).newStub(Listener.class);
        VariantHolder<Object> back = new VariantHolder<Object>();
        Hashtable<Object, Object> zone = WaiterFactory.getSession().getOwner().getTransientZone();

        zone.put(Thread.currentThread(), new Date(System.currentTimeMillis() + 10000L));
        try {
            if (!listener.post(text, back)) {
                return false;
            }
        } finally {
            zone.remove(Thread.currentThread());
        }

        answer.value = back.value;
        trail[0] = "relayed by " + WaiterFactory.getSession().getOwner().getName();
        return true;
    }
}
