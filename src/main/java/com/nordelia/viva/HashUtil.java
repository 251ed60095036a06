/*
 * Turns a string into its MD5 digest written as 32 lowercase hex characters.
 */
package com.nordelia.viva;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public static String md5(String str) {
        // Null or empty input returns null; a missing MD5 algorithm returns the empty string.
        if (str == null || str.length() == 0) return null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            digest.update(str.getBytes());

            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & b));
                // Integer.toHexString drops leading zeros, so 0x05 gives "5" and is padded here to
                // "05".
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }
}
