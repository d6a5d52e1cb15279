/*
 * Names the machine status set with ID_STRING and gives single-letter codes for active, inactive
 * and deleted.
 */
package com.jalratro.workbench.security.types;

public interface MachineStatus {
	
    public static final String ID_STRING = "MACH_STATUS";
    public static final String ACTIVE    = "A";
    public static final String INACTIVE  = "I";
    public static final String DELETED   = "D";
}
