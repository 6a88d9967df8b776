/*
 * Tests the push receiver by broadcasting the push SDK's feedback and message intents to this app
 * and idling the main looper so the receiver runs. A successful registration saves its token
 * through AuthHeaderProvider; the token is reported to the TestSupport backend only when a login
 * is stored. Messages post a notification whose content intent opens MainActivity with extras
 * taken from the custom content JSON. A received-message broadcast is also sent.
 */
package com.miratec.soiree.message;

import static com.miratec.soiree.TestSupport.backend;
import static com.miratec.soiree.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miratec.soiree.AppConfig;
import com.miratec.soiree.TestSupport;
import com.miratec.soiree.activity.MainActivity;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.tencent.android.tpush.XGPushBaseReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void registration(int errorCode, String token) {
        // setPackage keeps the broadcast to this app's receivers; an error code of 0 marks
        // success.
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, errorCode).putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification message(String type, String customContent) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type).putExtra(XGPushBaseReceiver.EXTRA_TITLE, "标题")
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "内容").putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest entry is the one just posted; if nothing was posted, get throws.
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void registrationResultIsSavedAndReportedOnlyWithALogin() throws Exception {
        registration(0, "token-a");
        assertEquals("token-a", new AuthHeaderProvider(context).getDeviceToken());

        String key = TestSupport.login("13300000001");
        registration(0, "token-b");
        assertEquals("token-b", new AuthHeaderProvider(context).getDeviceToken());
        // The report reaches the backend asynchronously, so waitFor polls until it arrives.
        waitFor(() -> "token-b".equals(backend().deviceTokenOf(key)));

        // A failed registration leaves the previously saved token untouched.
        registration(-1, "token-c");
        assertEquals("token-b", new AuthHeaderProvider(context).getDeviceToken());
    }

    @Test
    public void registrationWithoutALoginIsNotReported() throws Exception {
        // The account exists on the backend but is not logged in locally.
        String key = backend().addAccount("13300000002", null);
        registration(0, "token-d");
        // The sleep gives any background report time to arrive, so a null afterwards shows that
        // none was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(backend().deviceTokenOf(key));
    }

    @Test
    public void textMessageBroadcastsAndPostsANotificationThatOpensItsPage() {
        // open_type 1 carries a url, which becomes the url extra of the content intent.
        Notification url = message(null, "{\"open_type\":1,\"url\":\"https://m.shop.example/n.html\"}");
        assertEquals("标题", url.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(url.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://m.shop.example/n.html", open.getStringExtra("url"));
        assertTrue((url.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.hey.news.coin.android.message_received".equals(i.getAction())));
    }

    @Test
    public void newsflashMessageOpensTheNewsflashAndNotificationsGoThroughTheAppsCallback() {
        // open_type 100 sets the kuaixun extra and no url.
        Intent kuaixun = shadowOf(message(null, "{\"open_type\":100}").contentIntent).getSavedIntent();
        assertTrue(kuaixun.getBooleanExtra("kuaixun", false));
        assertFalse(kuaixun.hasExtra("url"));

        // Notification-type messages are posted only through the callback AppConfig sets in the
        // main process, so this precondition is checked first.
        assertTrue("AppConfig sets the notification callback in the main process",
                ((AppConfig) RuntimeEnvironment.getApplication()).isMainProcess());
        Notification posted = message(XGPushBaseReceiver.TYPE_NOTIFICATION, null);
        assertEquals("内容", posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
