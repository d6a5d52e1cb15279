/*
 * Static lookups for machine identity: the id and gene string come from MachineInformation, and
 * the terminal from the "terminal" system property, which is null when unset.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.util.MachineInformation;

public class ClientInformation {
    public static String getMachineId() throws Exception {
        return MachineInformation.getInstance().getId();
    }

    public static String getMachineString() throws Exception {
        return MachineInformation.getInstance().getGene();
    }

    public static String getTerminal() throws Exception {
        return System.getProperty("terminal");
    }
}
