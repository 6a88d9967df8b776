/*
 * Builds the values a page attaches to a signed request. sign adds a timestamp in seconds and a
 * random 32-character nonce. It then signs url, timestamp and nonce, joined by newlines, through
 * hmac. hmac hex-encodes its result with hex, which AuthHeaderProvider's digest also uses.
 */
package com.miratec.soiree.net;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a page's request: timestamp, nonce, the account token and an HMAC-SHA256 of url,
 * timestamp and nonce made with the key.
 */
public class SignatureUtils {

    /**
     * Null when there is no key to sign with.
     */
    public static Map<String, String> sign(String url, String key, String token) {
        if (key == null) {
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A UUID without its four hyphens leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("timestamp", timestamp);
        values.put("nonce", nonce);
        // A null token is sent as an empty string, so no value in the map is null.
        values.put("token", token == null ? "" : token);
        values.put("signature", hmac(key, url + "\n" + timestamp + "\n" + nonce));
        return values;
    }

    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x writes each byte as two lowercase digits: byte 0x0a gives "0a", and -1 gives
            // "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
