/*
 * Turns a byte array into its MD5 digest as 32 lowercase hex characters, two for each of the 16
 * digest bytes.
 */
package com.elrarix.billing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * @param bytes 要计算的数据
     * @return MD5,32位小写十六进制
     */
    public static String getMD5String(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x keeps leading zeros and prints a negative byte unsigned, so -1 becomes ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
