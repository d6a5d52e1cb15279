/*
 * Names the grant/revoke set with ID_STRING and gives its two codes.
 */
package com.jalratro.workbench.security.types;

public interface GrantRevoke {
	
    public static final String ID_STRING = "GR_RV";
    public static final String GRANT     = "G";
    public static final String REVOKE    = "R";
}
