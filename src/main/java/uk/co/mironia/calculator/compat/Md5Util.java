/*
 * Hashes the default-charset bytes of a string with MD5 and returns the digest as lowercase hex,
 * or null when MD5 is unavailable.
 */
package uk.co.mironia.calculator.compat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Util {
    public static String md5(String s) {
        StringBuilder sb;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(s.getBytes());
            byte[] bytes = md.digest();
            int len = bytes.length;
            sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking before the shift avoids sign extension, so byte 0xA7 gives high digit a
                // and low digit 7. A 16-byte digest therefore yields 32 characters.
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }
}
