// Stand-in for com.jalratro.econnect.util.MachineInformationGetter, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

/**
 * Supplies the id of this machine and its machine string (gene): an encrypted text whose
 * ';'-separated fields hold the machine's traits, the fourth being the machine id.
 */
public interface MachineInformationGetter {
    String getId() throws Exception;

    String getGene() throws Exception;
}
