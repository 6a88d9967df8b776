/*
 * Robolectric tests that drive MainActivity through its lifecycle and check its tab fragments.
 * Without a stored login, the activity asks the login chooser for a result and finishes when that
 * result is cancelled. With a key from TestSupport.login, the account tab loads its page and
 * reselecting the tab runs a JavaScript reload. Both tab WebViews respond to the login and profile
 * broadcasts, and a second back press exits. Launch extras either open a WebActivity or switch to
 * the main tab running the newsflash script. Tabs are found by fragment tags "1" (main) and "2"
 * (account), and several checks idle the main looper first so posted loads run before the
 * assertion.
 */
package com.miratec.soiree.activity;

import static com.miratec.soiree.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.miratec.soiree.R;
import com.miratec.soiree.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Returns null while the tab's fragment has not been added yet; once it is added, its view is
     * assumed to exist and to hold the webview id.
     */
    private static WebView tabWebView(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (WebView) fragment.getView().findViewById(R.id.webview);
    }

    @Test
    public void withoutALoginTheChooserOpensAndTheAccountTabStaysClosed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chooser is started for a result during setup, before any click; the same request
        // code is fed back at the cancel step below.
        assertEquals(999, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("https://m.app.example/index.html", shadowOf(tabWebView(activity, "1")).getLastLoadedUrl());

        activity.findViewById(R.id.tab_account).performClick();
        assertEquals(LoginChooserActivity.class.getName(), nextStarted());
        // The account fragment is never created without a login: the click went to the chooser
        // instead.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("2"));

        // Cancelling the chooser leaves the user logged out, so the whole activity finishes rather
        // than showing tabs.
        activity.onActivityResult(999, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAKeyTheAccountTabLoadsAndBothReloadOnLogin() throws Exception {
        TestSupport.login("13400000001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A null here proves that a stored key suppresses the chooser at startup.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.tab_account).performClick();
        // Idling runs the fragment transaction and the posted load before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView account = tabWebView(activity, "2");
        assertEquals("https://m.app.example/action/account/account.html", shadowOf(account).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.tab_account).isSelected());

        // Coming back to an account tab that already exists does not load its page again; it
        // evaluates the reload function, so the last loaded URL becomes that javascript: URL.
        activity.findViewById(R.id.tab_main).performClick();
        activity.findViewById(R.id.tab_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:ajaxReloadData()", shadowOf(account).getLastLoadedUrl());

        // The login broadcast reloads each tab's WebView exactly once.
        activity.sendBroadcast(new Intent("com.hey.news.coin.android.user_logined"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(tabWebView(activity, "1")).getReloadInvocations());
        assertEquals(1, shadowOf(account).getReloadInvocations());

        // The profile broadcast alone loads nothing; the refresh script appears only after the
        // pause/resume cycle, so the activity applies it on resume.
        activity.sendBroadcast(new Intent("com.hey.news.coin.android.profile_changed"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertEquals("javascript:refreshAccount()", shadowOf(account).getLastLoadedUrl());
    }

    @Test
    public void backTwiceExits() throws Exception {
        TestSupport.login("13400000002");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the press-again toast; the second press, straight after,
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_press_again2exit),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushExtrasOpenTheirPage() throws Exception {
        TestSupport.login("13400000003");
        Intent web = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "https://m.shop.example/news.html");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, web).setup().get();
        // The url extra is not loaded in a tab; it is forwarded unchanged to a started
        // WebActivity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.shop.example/news.html", opened.getStringExtra("url"));

        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "soiree://browser?url=https%3A%2F%2Fm.shop.example%2Fr.html")).setup();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://m.shop.example/r.html", opened.getStringExtra("url"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_account).performClick();
        // The kuaixun extra arrives through onNewIntent while the account tab is showing; it
        // reselects the main tab and runs the newsflash script in tab "1".
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("kuaixun", true));
        assertTrue(controller.get().findViewById(R.id.tab_main).isSelected());
        assertEquals("javascript:gotoNewsflash()", shadowOf(tabWebView(controller.get(), "1")).getLastLoadedUrl());
    }
}
