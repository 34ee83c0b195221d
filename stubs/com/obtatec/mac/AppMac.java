/*
 * Stand-in for the maker's MAC-signing library. It builds the value of an Authorization header
 * that carries the user id, the time in seconds and an HMAC-SHA1 over the time and the request uri,
 * keyed by the MAC secret that the anti-theft server handed out at login, so that the server can
 * check both who signed the request and when.
 */
package com.obtatec.mac;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppMac {

    public static String getAuth(String macKey, String userId, String uri) {
        return getAuth(macKey, userId, uri, System.currentTimeMillis());
    }

    public static String getAuth(String macKey, String userId, String uri, long timeMs) {
        String ts = String.valueOf(timeMs / 1000);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal((ts + "\n" + uri).getBytes(StandardCharsets.UTF_8));
            return "MAC id=\"" + userId + "\",ts=\"" + ts + "\",mac=\""
                    + Base64.getEncoder().encodeToString(sig) + "\"";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
