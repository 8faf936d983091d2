/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16 digest bytes as 32 lowercase hex
 * characters.
 */
package com.jalmerio.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * 32位小写的md5
     */
    public static String md5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // For a byte argument %x adds 256 to negative values and %02 pads to two digits,
                // so every byte gives exactly two characters and the result is always 32 long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
