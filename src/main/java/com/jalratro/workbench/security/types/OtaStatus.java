/*
 * Names the OTA status set with ID_STRING and gives two-letter codes for pending, checked, closed,
 * refused and expired.
 */
package com.jalratro.workbench.security.types;

public interface OtaStatus {
	
    public static final String ID_STRING  = "OTA_STATUS";
    public static final String PENDING    = "PG";
    public static final String CHECKED    = "CK";
    public static final String CLOSED     = "CL";
    public static final String REFUSED    = "RF";
    public static final String EXPIRED    = "EP";
}
