/*
 * Sends form-encoded POSTs and plain GETs through HttpURLConnection. The public methods differ
 * only in whether they encode a body and pass a token. All of them end in request, which rewrites
 * the server when asked, adds the key, device id and user-agent headers, and reads the whole
 * response as UTF-8 text.
 */
package com.miratec.soiree.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls to the app's backend; run them off the main thread. Each returns the
 * response body, or null on any failure. Every request carries the account's API key (or the
 * token given in its place), the device id and the app's user agent. When the system property
 * "soiree.server" is set (for instance http://127.0.0.1:8080), it replaces the scheme and host
 * of every request URL.
 */
public class NetUtils {

    private static final String TAG = "NetUtils";
    /**
     * Applied to both connecting and reading, so each phase gives up after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public static String httpPost(Context context, String url, Map<String, String> params) {
        return postWithToken(context, url, params, null);
    }

    public static String postWithToken(Context context, String url, Map<String, String> params, String token) {
        StringBuilder body = new StringBuilder();
        try {
            // A null map throws inside the try, so the call returns null without sending anything.
            // An empty map still sends a POST, with a zero-length body.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Null values are sent as empty, so {"a": null, "b": "x y"} becomes "a=&b=x+y".
                // URLEncoder writes spaces as plus signs.
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
        return request(context, "POST", url, body.toString(), token);
    }

    public static String httpGet(Context context, String url) {
        return httpGetWithToken(context, url, null);
    }

    public static String httpGetWithToken(Context context, String url, String token) {
        return request(context, "GET", url, null, token);
    }

    /**
     * The app's part of the WebView user agent, e.g. "Soiree/1.0 (official)".
     */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the version can't be read it stays empty, giving "Soiree/ (channel)".
        return "Soiree/" + version + " (" + AndroidUtilsKt.getUmengChannel(context) + ")";
    }

    static String resolveUrl(String url) {
        String server = System.getProperty("soiree.server");
        if (AndroidUtilsKt.isStringEmpty(server)) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", server);
    }

    private static String request(Context context, String method, String url, String body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // A token passed in takes precedence over the stored account's API key. When neither
            // exists, the header is left out rather than sent empty.
            String key = AndroidUtilsKt.isStringEmpty(token)
                    ? new AccountManager(context).loadAccount().getApiKey() : token;
            if (!AndroidUtilsKt.isStringEmpty(key)) {
                connection.setRequestProperty(UserAccount.KEY_API_KEY, key);
            }
            connection.setRequestProperty("deviceId", new AuthHeaderProvider(context).getDeviceId());
            connection.setRequestProperty("User-Agent", getUserAgent(context));
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII text
                // is sized correctly.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // Any status other than 200, including other 2xx codes, counts as failure, and the
            // body is then not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, method + " " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            // Logs the url as passed in, before any server rewrite.
            Log.w(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }
}
