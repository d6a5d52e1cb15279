/*
 * Stand-in for JNative's HWND, written for this project from its callers; not the original
 * library. A window handle; 0 means no window.
 */
package org.xvolks.jnative.misc.basicStructures;

public class HWND {
    private final int value;

    public HWND(int value) {
        this.value = value;
    }

    public String getValueAsString() {
        return Integer.toString(value);
    }
}
