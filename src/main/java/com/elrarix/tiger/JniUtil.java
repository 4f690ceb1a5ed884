/*
 * Declares one static native method, b, taking four purchase fields.
 */
package com.elrarix.tiger;

public class JniUtil {
    public static native void b(String productId, String developerPayload, String purchaseTime, String googleId);
}
