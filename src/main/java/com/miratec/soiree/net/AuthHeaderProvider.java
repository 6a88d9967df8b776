/*
 * Keeps device-level values in the private "auth_header" preferences and derives request keys from
 * them. getDeviceId creates and stores a random UUID on first use, and both signing keys are built
 * on it, so the keys stay the same for as long as the stored id survives. The device token is
 * written by saveToken and removed by clear.
 */
package com.miratec.soiree.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Values sent with requests: the device id (made once and kept), the push device token reported
 * for the logged-in account, and the keys that sign the web pages' requests.
 */
public class AuthHeaderProvider {

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private final Context context;
    private final SharedPreferences prefs;

    public AuthHeaderProvider(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("auth_header", Context.MODE_PRIVATE);
    }

    public synchronized String getDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (AndroidUtilsKt.isStringEmpty(id)) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before it is returned and later
            // reads get the same value.
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    public void saveToken(String token) {
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).commit();
    }

    public String getDeviceToken() {
        return prefs.getString(KEY_DEVICE_TOKEN, null);
    }

    /**
     * Signing key of the logged-in account: a digest of its API key and this device's id. Null
     * without a login.
     */
    public String getKey() {
        UserAccount account = new AccountManager(context).loadAccount();
        // The colon joins the two parts: API key "k" and device id "d" hash the text "k:d".
        return account.hasApiKey() ? sha256(account.getApiKey() + ":" + getDeviceId()) : null;
    }

    /**
     * Signing key without a login: a digest of this device's id.
     */
    public String getFallbackKey() {
        return sha256(getDeviceId());
    }

    /**
     * Forgets what belonged to the logged-out account: the push token reported for it. The device
     * id stays; the push registration that logout starts saves the token again.
     */
    public void clear() {
        prefs.edit().remove(KEY_DEVICE_TOKEN).commit();
    }

    static String sha256(String text) {
        try {
            // Gives 64 lowercase hex characters, two for each of the 32 digest bytes.
            return SignatureUtils.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
