// Stand-in for com.jalratro.econnect.util.Des, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES in ECB mode without padding: the key is the first 8 bytes of the given bytes (zero-padded),
 * the data is zero-padded to whole 8-byte blocks.
 */
public class Des {
    private final byte[] key;

    public Des(byte[] key) {
        this.key = Arrays.copyOf(key == null ? new byte[0] : key, 8);
    }

    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, pad(data));
    }

    /** Decrypts whole 8-byte blocks (the zero padding is left in place). */
    public byte[] decrypt(byte[] data) {
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("DES data must be whole 8-byte blocks");
        }
        return run(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] pad(byte[] data) {
        int length = (data.length + 7) / 8 * 8;
        return Arrays.copyOf(data, length);
    }

    private byte[] run(int mode, byte[] data) {
        if (data.length == 0) {
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES is not available: " + e.getMessage(), e);
        }
    }
}
