/*
 * Stand-in for JNative (calls into native Windows DLLs), written for this project from its
 * callers; not the original library. This build has no native libraries: making a JNative for a
 * DLL function throws NativeException saying the library is not present, which the callers handle
 * like any failed device call. The parameter members keep what is set on them.
 */
package org.xvolks.jnative;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;

import java.util.ArrayList;
import java.util.List;

public class JNative {
    private final String dllName;
    private final String functionName;
    private final List<Object> parameters = new ArrayList<>();
    private Integer retVal;

    public JNative(String dllName, String functionName) throws NativeException {
        this.dllName = dllName;
        this.functionName = functionName;
        // The real JNative looks the function up in the DLL and throws only when that fails; this
        // stub always throws, so no instance ever reaches the methods below.
        throw notPresent(dllName, functionName);
    }

    static NativeException notPresent(String dllName, String functionName) {
        return new NativeException("Native library " + dllName + " is not present; cannot call "
                + functionName + ".");
    }

    private void set(int index, Object value) {
        while (parameters.size() <= index) {
            parameters.add(null);
        }
        parameters.set(index, value);
    }

    public void setParameter(int index, int value) throws NativeException {
        set(index, value);
    }

    public void setParameter(int index, String value) throws NativeException {
        set(index, value);
    }

    public void setParameter(int index, Type type, String value) throws NativeException {
        set(index, value);
    }

    public void setParameter(int index, Pointer value) throws NativeException {
        set(index, value);
    }

    public void setRetVal(Type type) throws NativeException {
    }

    public void invoke() throws NativeException {
        throw notPresent(dllName, functionName);
    }

    public int getRetValAsInt() throws NativeException {
        if (retVal == null) {
            throw new NativeException(functionName + " has not returned a value.");
        }
        return retVal;
    }
}
