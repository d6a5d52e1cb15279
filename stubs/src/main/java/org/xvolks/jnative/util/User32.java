/*
 * Stand-in for JNative's User32 (Windows window functions), written for this project from its
 * callers; not the original library. This build shows no native windows, so no window is ever
 * found (handle 0) and activating a window does nothing.
 */
package org.xvolks.jnative.util;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.misc.basicStructures.HWND;

public class User32 {

    /**
     * Ignores both names and always gives handle 0, whereas the Win32 call looks a top-level
     * window up by class and title.
     */
    public static HWND FindWindow(String className, String windowName) throws NativeException {
        return new HWND(0);
    }

    /** Returns the previously active window: none. */
    public static HWND SetActiveWindow(HWND window) throws NativeException {
        return new HWND(0);
    }

    /** Returns whether the window came to the front: never, as there is no such window. */
    public static boolean SetForegroundWindow(HWND window) throws NativeException {
        return false;
    }
}
