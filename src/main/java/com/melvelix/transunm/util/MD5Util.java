package com.melvelix.transunm.util;

import java.security.MessageDigest;

public class MD5Util {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text; passwords are sent this way.
     */
    public static String getMD5String(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
