/*
 * Stand-in for JNative's Type, written for this project from its callers; not the original
 * library. The kinds of native parameters and return values.
 */
package org.xvolks.jnative;

public enum Type {
    INT,
    STRING,
    VOID
}
