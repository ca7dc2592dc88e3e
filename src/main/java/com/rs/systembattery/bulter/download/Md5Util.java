/*
 * Computes the MD5 of a string, encoding the text with the platform default charset, and renders
 * the digest as lowercase hex. toHexString writes two characters per byte, high nibble first. If
 * MD5 is unavailable, md5 returns an empty string.
 */
package com.rs.systembattery.bulter.download;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    private final static char[] hexDigits = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xf0 before the shift discards the sign-extended bits of the byte, e.g.
            // byte 0x3c gives '3' and then 'c'.
            sb.append(hexDigits[(b[i] & 0xf0) >>> 4]);
            sb.append(hexDigits[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String md5(String text) {
        MessageDigest msgDigest = null;

        try {
            msgDigest = MessageDigest.getInstance("MD5");

            msgDigest.update(text.getBytes());
            byte[] buffer = msgDigest.digest();

            return toHexString(buffer);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
