/*
 * Stand-in for JNative's MemoryBlock, written for this project from its callers; not the original
 * library. A block of memory that a Pointer reads and writes.
 */
package org.xvolks.jnative.pointers.memory;

import org.xvolks.jnative.exceptions.NativeException;

public interface MemoryBlock {

    /** The bytes of the block; they may be written through. */
    byte[] getBytes() throws NativeException;

    void dispose() throws NativeException;
}
