/*
 * Stand-in for JNative's Pointer, written for this project from its callers; not the original
 * library. Reads and writes a memory block by byte offset: ints little-endian (as on x86),
 * strings as their bytes in the platform charset followed by a zero byte when it fits.
 */
package org.xvolks.jnative.pointers;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.memory.MemoryBlock;

import java.util.Arrays;

public class Pointer {
    private final MemoryBlock block;

    public Pointer(MemoryBlock block) {
        this.block = block;
    }

    private byte[] bytes(int offset, int length) throws NativeException {
        byte[] b = block.getBytes();
        if (offset < 0 || length < 0 || offset + length > b.length) {
            throw new NativeException("Access at " + offset + " (+" + length + ") outside a block of " + b.length
                    + " bytes");
        }
        return b;
    }

    public byte getAsByte(int offset) throws NativeException {
        return bytes(offset, 1)[offset];
    }

    public int getAsInt(int offset) throws NativeException {
        byte[] b = bytes(offset, 4);
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
                | (b[offset + 3] & 0xFF) << 24;
    }

    public void setIntAt(int offset, int value) throws NativeException {
        byte[] b = bytes(offset, 4);
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
        b[offset + 2] = (byte) (value >>> 16);
        b[offset + 3] = (byte) (value >>> 24);
    }

    public void setStringAt(int offset, String value) throws NativeException {
        byte[] s = value == null ? new byte[0] : value.getBytes();
        byte[] b = bytes(offset, s.length);
        System.arraycopy(s, 0, b, offset, s.length);
        if (offset + s.length < b.length) {
            b[offset + s.length] = 0;
        }
    }

    public void zeroMemory() throws NativeException {
        Arrays.fill(block.getBytes(), (byte) 0);
    }

    public void dispose() throws NativeException {
        block.dispose();
    }
}
