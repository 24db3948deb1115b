/*
 * Digest helpers over the Java crypto API: an MD5 of a string's UTF-8 bytes or of a byte array as
 * uppercase hex, and a raw HMAC-SHA1 of data under a key.
 */
package com.dc.angry.utils.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private EncryptUtils() {
    }

    public static String encryptMD5ToString(String data) {
        return encryptMD5ToString(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptMD5ToString(byte[] data) {
        try {
            // A null array is hashed as empty input, but the String overload calls getBytes first,
            // so a null String throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data == null ? new byte[0] : data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The high nibble comes first, and the mask after the shift drops the sign bits,
                // so byte -1 gives index 15 twice and the pair "FF".
                out[i * 2] = HEX[(digest[i] >> 4) & 0xF];
                out[i * 2 + 1] = HEX[digest[i] & 0xF];
            }
            return new String(out);
        } catch (GeneralSecurityException e) {
            // An unavailable MD5 algorithm is rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encryptHmacSHA1(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // Returns the 20 raw MAC bytes, not hex; a key rejected by init surfaces as
            // IllegalStateException.
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
