/*
 * Static helpers shared by the Robolectric tests. They keep one lazily started BackendServer in a
 * static field and publish its URL through the soiree.server system property. They also provide a
 * loop that pumps the main looper until a condition holds, a reader of started activities, a
 * direct login that writes a saved UserAccount, and the permission grant the splash needs.
 */
package com.miratec.soiree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miratec.soiree.account.UserAccount;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: the backend stand-in on 127.0.0.1 (started once, named by soiree.server),
 * waiting on background work, a saved login.
 */
public final class TestSupport {

    /**
     * Null until the first backend() call; after that, every later caller reuses the same server.
     */
    private static BackendServer backend;

    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            // Port 0 is passed in, and the tests then read the server's address from url().
            backend = BackendServer.start(0);
        }
        // Set on every call, not only the first, so the property names this server whenever a test
        // asks for it.
        System.setProperty("soiree.server", backend.url());
        return backend;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked after the condition, so a condition that comes true on the last
        // pass still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks that background work has posted to the main thread, so
            // the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            // The pause gives background threads, such as network calls to the backend, time to
            // progress between polls.
            Thread.sleep(20);
        }
    }

    public static void waitForToast(final String text) throws Exception {
        // Compares only the latest toast, so an earlier toast with the same text satisfies it
        // unless ShadowToast is reset.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The component class name of the next started activity, or null. */
    public static String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started activities in order.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Logs a phone account of the backend in, as a finished login would; returns its API key. */
    public static String login(String mobile) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The backend account gets this mobile and no weixin id, and the backend returns its API
        // key.
        String key = backend().addAccount(mobile, null);
        // The user id is u plus the mobile, e.g. u13700000001; save writes the account where
        // AccountManager.loadAccount reads it.
        new UserAccount().parseJson(new JSONObject().put(UserAccount.KEY_API_KEY, key)
                .put(UserAccount.KEY_MOBILE, mobile).put(UserAccount.KEY_USER_ID, "u" + mobile)).save(context);
        return key;
    }

    public static void grantStartPermissions() {
        // Grants the storage, phone-state and location permissions, so WelcomeActivity finds them
        // already held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
