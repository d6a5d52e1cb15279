/*
 * Names the user status set with ID_STRING and gives single-letter codes for active, inactive and
 * deleted.
 */
package com.jalratro.workbench.security.types;

public interface UserStatus {
	
    public static final String ID_STRING = "USER_STATUS";
    public static final String ACTIVE    = "A";
    public static final String INACTIVE  = "I";
    public static final String DELETED   = "D";
}
