/*
 * Names the privilege scope set with ID_STRING and gives two-letter codes for online, offline and
 * both.
 */
package com.jalratro.workbench.security.types;

public interface PrivilegeScope {
	
    public static final String ID_STRING = "PRIV_SCP";
    public static final String ONLINE    = "OL";
    public static final String OFFLINE   = "OF";
    public static final String BOTH      = "BT";
}
