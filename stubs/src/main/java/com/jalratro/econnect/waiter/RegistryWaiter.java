// Part of the stand-in for com.jalratro.econnect (serves intf.Registry), written for this project; not the original library.
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.JobContainable;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands sign-in and sign-out to the service's kernel plug-in. After a successful sign-in the
 * context's user is the plug-in's "user" entry of the input (code@domain).
 */
public class RegistryWaiter implements Registry {

    public boolean signIn(Map<?, ?> parameters, VariantHolder<Object> result, VariantHolder<String> message) {
        JobContainable session = WaiterFactory.getSession();

        if (session == null) {
            message.value = "Sign-in needs a session.";
            return false;
        }

        HashMap<String, Object> input = new HashMap<String, Object>();
        HashMap<String, Object> output = new HashMap<String, Object>();

        if (parameters != null) {
            for (Map.Entry<?, ?> e : parameters.entrySet()) {
                input.put(String.valueOf(e.getKey()), e.getValue());
            }
        }

        KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);
        VariantHolder<String> reason = new VariantHolder<String>();

        if (!kernel.signIn(input, output, reason)) {
            message.value = reason.value;
            TxUnit.setRollback();
            return false;
        }

        Object user = input.get("user");

        session.getContext().setUser(user == null ? "" : user.toString());
        result.value = output;
        return true;
    }

    public boolean signOut(VariantHolder<Object> result, VariantHolder<String> message) {
        JobContainable session = WaiterFactory.getSession();

        if (session == null) {
            message.value = "Sign-out needs a session.";
            return false;
        }

        Context context = session.getContext();
        KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);
        VariantHolder<String> reason = new VariantHolder<String>();

        if (!kernel.signOut(new HashMap<String, Object>(context.getTopics()), reason)) {
            message.value = reason.value;
            TxUnit.setRollback();
            return false;
        }

        context.setUser("");
        context.clearTopics();
        if (result != null) {
            result.value = Boolean.TRUE;
        }
        return true;
    }
}
