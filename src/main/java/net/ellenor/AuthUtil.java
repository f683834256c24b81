/*
 * Computes the token a client must send with each request. It is a static, stateless helper whose
 * one method builds a fresh Mac on every call, so concurrent callers share nothing.
 */
package net.ellenor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing: the token is the lowercase hex HMAC-SHA256 of the decimal Unix-seconds
 * timestamp, keyed with the API key's UTF-8 bytes.
 */
public final class AuthUtil {

    private AuthUtil() {
    }

    public static String generateAuthToken(String apiKey, long timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The same key and second always give the same token of 64 lowercase hex characters:
            // SHA-256 yields 32 bytes, and each byte becomes two digits.
            return HexFormat.of().formatHex(mac.doFinal(Long.toString(timestamp).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java runtime ships HmacSHA256, so this only fails on a broken runtime.
            throw new IllegalStateException(e);
        }
    }
}
