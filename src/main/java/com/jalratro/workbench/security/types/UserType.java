/*
 * Declares only the ID_STRING key for user types; no codes are listed here.
 */
package com.jalratro.workbench.security.types;

public interface UserType {
	
    public static final String ID_STRING  = "USER_TYPE";
}
