// Stand-in for com.jalratro.econnect.waiter.KernelPlugInWaiter, written for this project from its callers; not the original library.
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.server.Service;

import java.util.Date;
import java.util.HashMap;

/**
 * The base of a product's kernel plug-in. Used as it is when a service names no plug-in: the
 * service starts and checks up without doing anything, and nobody can sign in.
 */
public class KernelPlugInWaiter implements KernelPlugInHome {

    public boolean initializeService(Service service, VariantHolder<String> message) {
        return true;
    }

    public boolean checkUpService(Service service, VariantHolder<String> message) {
        return true;
    }

    public boolean signIn(HashMap<String, Object> input, HashMap<String, Object> output,
            VariantHolder<String> message) {
        message.value = "No kernel plug-in is configured for this service, so nobody can sign in.";
        return false;
    }

    public boolean signOut(HashMap<String, Object> input, VariantHolder<String> message) {
        return true;
    }

    public Date now(Service service) throws Exception {
        return new Date();
    }

    public boolean isAdministrator(String user) throws Exception {
        return false;
    }
}
