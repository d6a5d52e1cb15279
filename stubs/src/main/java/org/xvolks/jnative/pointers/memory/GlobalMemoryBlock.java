/*
 * Stand-in for JNative's GlobalMemoryBlock, written for this project from its callers; not the
 * original library. Here a block is held in a Java byte array, initially zero.
 */
package org.xvolks.jnative.pointers.memory;

import org.xvolks.jnative.exceptions.NativeException;

public class GlobalMemoryBlock implements MemoryBlock {
    private byte[] bytes;

    public GlobalMemoryBlock(int size) throws NativeException {
        if (size < 0) {
            throw new NativeException("Negative block size " + size);
        }
        bytes = new byte[size];
    }

    @Override
    public byte[] getBytes() throws NativeException {
        if (bytes == null) {
            throw new NativeException("The memory block has been disposed.");
        }
        return bytes;
    }

    @Override
    public void dispose() {
        bytes = null;
    }
}
