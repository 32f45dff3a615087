/*
 * Turns a request body and an optional token into one Base64 string: an HMAC of the body under the
 * token when a token is given, and a plain digest of the body when it is not.
 */
package com.garridex.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request bodies for the X-Kobo-Hmac header: HMAC-SHA256 of the body under the auth token,
 * in Base64. Before a token exists (the authentication request itself) the key is null and the
 * header carries the body's plain SHA-256 digest instead.
 */
public class HMACGenerator {

    private HMACGenerator() {
    }

    public static String getHMAC(byte[] body, String key) {
        try {
            byte[] signature;
            if (key == null) {
                signature = MessageDigest.getInstance("SHA-256").digest(body);
            } else {
                Mac mac = Mac.getInstance("HmacSHA256");
                // The token is encoded as UTF-8, so a non-ASCII token gives the same key bytes on
                // every platform.
                mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
                signature = mac.doFinal(body);
            }
            // NO_WRAP leaves out line breaks, so the result fits on one header line.
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            // SHA-256, HmacSHA256 and UTF-8 are all required on Java platforms, so these failures
            // are rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }
}
