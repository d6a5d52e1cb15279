package com.jalratro.econnect.runtimetest.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.runtimetest.intf.Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerWaiter implements Listener {

    public static final List<Object> RECEIVED = new CopyOnWriteArrayList<Object>();

    public boolean post(Object message, VariantHolder<Object> answer) {
        RECEIVED.add(message);
        answer.value = "consumer saw " + message;
        return true;
    }
}
