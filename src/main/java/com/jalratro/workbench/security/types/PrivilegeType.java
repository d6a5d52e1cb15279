/*
 * Declares only the ID_STRING key for privilege types; no codes are listed here.
 */
package com.jalratro.workbench.security.types;

public interface PrivilegeType {
	
    public static final String ID_STRING  = "PRIV_TYPE";
}
