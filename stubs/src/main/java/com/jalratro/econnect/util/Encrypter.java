// Stand-in for com.jalratro.econnect.util.Encrypter, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Deterministic encryption of texts for stored data (passwords, machine strings, check codes):
 * DES/ECB over the zero-padded UTF-8 bytes, written as upper-case hexadecimal. The one-argument
 * forms use this stand-in's own key; the two-argument forms take the key text first (its first
 * 8 UTF-8 bytes are the DES key). Decrypting hexadecimal text of whole 8-byte blocks never fails:
 * text that was not made with the same key comes out as meaningless characters.
 */
public final class Encrypter {
    /** This stand-in's own default key. */
    private static final byte[] DEFAULT_KEY = "wbStand1".getBytes(StandardCharsets.US_ASCII);

    private Encrypter() {
    }

    public static String encrypt(String plainText) {
        return encrypt(DEFAULT_KEY, plainText);
    }

    public static String encrypt(String key, String plainText) {
        return encrypt(keyBytes(key), plainText);
    }

    public static String decrypt(String cipherText) {
        return decrypt(DEFAULT_KEY, cipherText, StandardCharsets.UTF_8);
    }

    public static String decrypt(String key, String cipherText) {
        return decrypt(keyBytes(key), cipherText, StandardCharsets.UTF_8);
    }

    /** As decrypt(key, cipherText), reading the decrypted bytes in the named character set. */
    public static String decryptEx(String key, String cipherText, String charsetName) {
        return decrypt(keyBytes(key), cipherText, Charset.forName(charsetName));
    }

    /**
     * The check code of a machine string under a licence id: 16 hexadecimal digits derived from
     * both (the same pair always gives the same code).
     */
    public static String generateCkc(String licenseId, String machineString) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (machineString == null ? "" : machineString).getBytes(StandardCharsets.UTF_8));
            byte[] code = new Des(keyBytes(licenseId)).encrypt(Arrays.copyOf(digest, 8));
            return StringUtilities.encodeHexString(code);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] keyBytes(String key) {
        return (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
    }

    private static String encrypt(byte[] key, String plainText) {
        if (plainText == null) {
            return null;
        }
        return StringUtilities.encodeHexString(new Des(key).encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(byte[] key, String cipherText, Charset charset) {
        if (cipherText == null) {
            return null;
        }
        byte[] plain = new Des(key).decrypt(StringUtilities.decodeHexString(cipherText));
        int length = plain.length;
        while (length > 0 && plain[length - 1] == 0) {
            length--;
        }
        return new String(plain, 0, length, charset);
    }
}
