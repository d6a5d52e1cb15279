/*
 * Declares only the ID_STRING key for OTA reasons; no codes are listed here.
 */
package com.jalratro.workbench.security.types;

public interface OtaReason {
	
    public static final String ID_STRING  = "OTA_RSN";
}
