package com.jalratro.econnect.runtimetest;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.Context;

import java.math.BigDecimal;
import java.util.HashMap;

/** A kernel plug-in for the runtime test: one user, sa/secret, signed in as the system administrator. */
public class TestKernelPlugIn extends com.jalratro.econnect.waiter.KernelPlugInWaiter {

    public static volatile boolean initialized;

    @Override
    public boolean initializeService(Service service, VariantHolder<String> message) {
        initialized = service.getParameters().getProperty("default_data_source") != null;
        return initialized;
    }

    @Override
    public boolean signIn(HashMap<String, Object> input, HashMap<String, Object> output, VariantHolder<String> message) {
        if (!"sa".equals(input.get("user")) || !"secret".equals(input.get("password"))) {
            message.value = "Wrong user or password.";
            return false;
        }

        Context context = WaiterFactory.getSession().getContext();

        context.registerTopic("USER_ID", BigDecimal.ONE, 1);
        context.registerTopic("OWNER_ID", BigDecimal.ZERO, 1);
        context.registerTopic("USER_CODE", "sa", 1);
        context.registerTopic("MACHINE_ID", "M1", 1);
        output.put("USER_ID", BigDecimal.ONE);
        output.put("OWNER_ID", BigDecimal.ZERO);
        output.put("USER_CODE", "sa");
        input.put("user", "sa@" + input.get("domain"));
        return true;
    }

    @Override
    public boolean isAdministrator(String user) {
        return user.startsWith("sa@");
    }
}
