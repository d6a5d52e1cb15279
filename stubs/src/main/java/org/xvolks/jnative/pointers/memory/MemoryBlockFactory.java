/*
 * Stand-in for JNative's MemoryBlockFactory, written for this project from its callers; not the
 * original library.
 */
package org.xvolks.jnative.pointers.memory;

import org.xvolks.jnative.exceptions.NativeException;

public class MemoryBlockFactory {

    public static MemoryBlock createMemoryBlock(int size) throws NativeException {
        return new GlobalMemoryBlock(size);
    }
}
