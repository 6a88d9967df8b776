/*
 * Exercises the account layer directly: merging JSON into UserAccount and reading it back, logout
 * clearing every piece of login state, push registration, and MessageCache ordering and
 * persistence. Push registration stores a two-digit account name, so "7" becomes "07", and the
 * device token reaches the backend once a user is logged in. MessageCache singletons are replaced
 * by reflection, so a test can read what a new instance loads from storage.
 */
package com.miratec.soiree.account;

import static com.miratec.soiree.TestSupport.backend;
import static com.miratec.soiree.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miratec.soiree.TestSupport;
import com.miratec.soiree.message.MessageCache;
import com.miratec.soiree.message.MessageItem;
import com.miratec.soiree.net.AuthHeaderProvider;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parseJsonMergesAndSaveLoadRoundTrips() throws Exception {
        UserAccount account = new UserAccount();
        // Values set before parseJson show which fields the JSON overwrites and which it leaves
        // alone.
        account.setNick("old");
        account.setMobile("139");
        // nick is replaced, the numeric userid becomes the string 42, and an explicit JSON null
        // for mobile leaves 139 in place; no API key is given.
        account.parseJson(new JSONObject().put("nick", "new").put("userid", 42).put("mobile", JSONObject.NULL)).save(context);
        UserAccount loaded = new AccountManager(context).loadAccount();
        assertEquals("new", loaded.getNick());
        assertEquals("42", loaded.getUserId());
        assertEquals("139", loaded.getMobile());
        assertFalse(loaded.hasApiKey());
    }

    @Test
    public void logoutClearsAccountKeyAndMessagesAndTellsTheApp() throws Exception {
        // Logs in through TestSupport, so there is a saved key, a mobile and a backend account to
        // clear.
        TestSupport.login("13700000001");
        AuthHeaderProvider auth = new AuthHeaderProvider(context);
        // A device token is saved too, so the test can check that logout drops it along with the
        // key.
        auth.saveToken("reported-token");
        // Starts from a new cache holding one message, which logout must empty.
        freshCache().addItems(Arrays.asList(item(1)), 1);

        new AccountManager(context).logout();

        assertFalse(new AccountManager(context).loadAccount().hasApiKey());
        assertNull(new AccountManager(context).loadAccount().getMobile());
        assertNull(auth.getKey());
        assertNull(auth.getDeviceToken());
        assertTrue(MessageCache.getInstance(context).getItems().isEmpty());
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        // Only the last broadcast is checked, so logout's notice must be the final one sent.
        assertEquals("com.hey.news.coin.android.user_logout", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void registerPushPadsTheAccountAndReportsTheTokenOnlyWhenLoggedIn() throws Exception {
        // With no login, the account 7 is stored as 07 in the xg_push_stub preferences.
        AccountManager.registerPush(context, "7");
        assertEquals("07", context.getSharedPreferences("xg_push_stub", Context.MODE_PRIVATE).getString("account", null));
        // Runs posted work so the device token registration has completed before the token is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = new AuthHeaderProvider(context).getDeviceToken();
        assertTrue(token != null && !token.isEmpty());

        String key = TestSupport.login("13700000002");
        // 13 already has two digits and is stored unchanged.
        AccountManager.registerPush(context, "13");
        assertEquals("13", context.getSharedPreferences("xg_push_stub", Context.MODE_PRIVATE).getString("account", null));
        // Once logged in, the same token reaches the backend under this account's key in the
        // background, so the test polls for it.
        waitFor(() -> token.equals(backend().deviceTokenOf(key)));
    }

    @Test
    public void messageCacheKeepsNewestFirstAcrossANewInstance() throws Exception {
        MessageCache cache = freshCache();
        // Two batches in mixed order: 100 and 300 with timestamp 5, then 200 with timestamp 6.
        cache.addItems(Arrays.asList(item(100), item(300)), 5);
        cache.addItems(Arrays.asList(item(200)), 6);
        // Items come back newest first, as 300, 200, 100, whatever order they were added in.
        assertEquals(Arrays.asList(300L, 200L, 100L), stamps(cache));

        // A new instance reads the same order and the latest timestamp, 6, from storage.
        MessageCache reread = freshCache();
        assertEquals(Arrays.asList(300L, 200L, 100L), stamps(reread));
        assertEquals(6, reread.getTimestamp());
        reread.clear();
        assertTrue(reread.getItems().isEmpty());
    }

    /** A new MessageCache instance, as a new process would make, over this test's preferences. */
    private MessageCache freshCache() throws Exception {
        Field instance = MessageCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the private static instance field, so the getInstance call below has to build a
        // new MessageCache from what is stored.
        instance.set(null, null);
        return MessageCache.getInstance(context);
    }

    private static MessageItem item(long stamp) throws Exception {
        return new MessageItem(new JSONObject().put("message", "m" + stamp).put("time_stamp", stamp), true);
    }

    private static List<Long> stamps(MessageCache cache) {
        // Timestamps in the cache's own order, for a direct comparison with the expected list.
        Long[] stamps = cache.getItems().stream().map(MessageItem::getTimeStamp).toArray(Long[]::new);
        return Arrays.asList(stamps);
    }
}
