/*
 * Encryption turns text into UTF-8 bytes, DES-encrypts them in ECB mode with PKCS5 padding, and
 * Base64-encodes the result with no line breaks. Decryption undoes these steps with the same key
 * derivation in cipher, so keys that agree in their first eight UTF-8 bytes act as one key. The
 * DES methods log failures and return null.
 */
package com.belretra.traffic.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with a text key (its first 8 bytes, zero-padded), Base64 text out; and MD5 in hex.
 */
public class CryptoUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static Cipher cipher(int mode, String key) throws Exception {
        // A short key leaves trailing zeros: "abc" gives three key bytes and then five zeros. A
        // longer key is cut, so "abcdefgh1" and "abcdefgh2" encrypt alike.
        byte[] keyBytes = new byte[8];
        byte[] given = key.getBytes(UTF8);
        System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, 8));
        // Each call builds its own Cipher, so concurrent callers share no cipher state.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
        return cipher;
    }

    /** null when data is null or cannot be encrypted. */
    public static String desEncrypt(String key, String data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(UTF8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("CryptoUtil", "desEncrypt: " + e.getMessage());
            return null;
        }
    }

    /** null when data is empty or was not encrypted with this key. */
    public static String desDecrypt(String key, String data) {
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Bad Base64, a wrong key and bad padding all land in the catch and give null.
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(out, UTF8);
        } catch (Exception e) {
            Logger.error("CryptoUtil", "desDecrypt: " + e.getMessage());
            return null;
        }
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte non-negative, so -1 prints as ff and each byte gives
                // exactly two hex digits: 32 characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null s also ends here, as a NullPointerException wrapped in IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
