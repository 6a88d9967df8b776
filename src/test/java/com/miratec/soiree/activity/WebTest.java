/*
 * Robolectric tests for WebActivity and the screens built on it: HeyActivity and PreviewActivity.
 * Page loading and errors are driven by calling the WebViewClient and WebChromeClient read back
 * from ShadowWebView. Bridge messages are injected with BridgeTest.send, so no real page runs. The
 * tests cover the no-network layout, per-page toolbar colours, the close button, the file chooser,
 * full-screen video, pull to refresh, login-gated loading, and sharing. The static helpers
 * startWeb, webView, assertProgressShowsOverThePage and closeButton are shared with other tests in
 * the package.
 */
package com.miratec.soiree.activity;

import static com.miratec.soiree.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.miratec.soiree.R;
import com.miratec.soiree.TestSupport;
import com.miratec.soiree.view.xrefreshview.XRefreshView;
import com.miratec.soiree.webview.AppWebViewClient;
import com.miratec.soiree.webview.BridgeTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * A page with no special toolbar style, reused as the neutral URL.
     */
    public static final String PAGE = "https://m.webapp.example/page.html";

    /**
     * setup runs create, start and resume, so the WebView has already loaded the url extra when
     * the controller is returned.
     */
    public static ActivityController<WebActivity> startWeb(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /**
     * The page WebView carries the swipe_target id, because it is the content of the
     * pull-to-refresh view.
     */
    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.swipe_target);
    }

    @Test
    public void webActivityLoadsItsUrlAndRetriesAfterAnError() {
        // Without a url extra the activity finishes during create itself.
        assertTrue(Robolectric.buildActivity(WebActivity.class).create().get().isFinishing());

        WebActivity activity = startWeb(PAGE).get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The settings user agent ends with the same app suffix that NetTest expects from
        // NetUtils.getUserAgent.
        assertTrue(web.getSettings().getUserAgentString().endsWith("|Soiree/1.0 (official)"));
        assertProgressShowsOverThePage(activity);

        AppWebViewClient client = (AppWebViewClient) shadow.getWebViewClient();
        // Any received error for the page swaps the WebView for the no-network layout; the error
        // code and text are not inspected by these assertions.
        client.onReceivedError(web, -2, "offline", PAGE);
        View noNet = activity.findViewById(R.id.layoutNoNet);
        assertEquals(View.VISIBLE, noNet.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The retry click reloads once but does not restore visibility; the WebView comes back
        // only when onPageFinished reports the page.
        noNet.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        client.onPageFinished(web, PAGE);
        assertEquals(View.GONE, noNet.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void toolbarStyleFollowsThePageAndCloseShowsWithHistory() {
        WebActivity activity = startWeb("https://m.webapp.example/action/partner/rank.html").get();
        WebView web = webView(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        AppWebViewClient client = (AppWebViewClient) shadowOf(web).getWebViewClient();
        // The toolbar colour is chosen in onPageStarted from the URL path: the partner rank and
        // follower rank pages each get a solid colour.
        client.onPageStarted(web, "https://m.webapp.example/action/partner/rank.html", null);
        assertEquals(0xffd53e37, ((ColorDrawable) toolbar.getBackground()).getColor());
        client.onPageStarted(web, "https://m.webapp.example/action/follower/rank.html", null);
        assertEquals(0xff000000, ((ColorDrawable) toolbar.getBackground()).getColor());
        client.onPageStarted(web, PAGE, null);
        // Any other page replaces the solid colour with a background that is not a ColorDrawable,
        // so a rank page's colour does not carry over.
        assertTrue(!(toolbar.getBackground() instanceof ColorDrawable));

        View close = closeButton(toolbar);
        assertEquals(View.GONE, close.getVisibility());
        // The close button stays hidden until the WebView has history; canGoBack is faked, and a
        // navigation plus an idle lets the activity re-check it.
        shadowOf(web).setCanGoBack(true);
        client.shouldOverrideUrlLoading(web, PAGE + "#2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, close.getVisibility());
        // Close finishes the whole activity instead of going back one page.
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    /** While a page loads, the progress bar shows on screen at the top of the page. */
    static void assertProgressShowsOverThePage(Activity activity) {
        WebView web = webView(activity);
        // Progress of 50 is mid-load, a value at which the bar must be showing.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        shadowOf(Looper.getMainLooper()).idle();
        View bar = activity.findViewById(R.id.webview_progressbar);
        int[] barAt = new int[2];
        int[] webAt = new int[2];
        bar.getLocationOnScreen(barAt);
        web.getLocationOnScreen(webAt);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A positive height proves the bar was laid out rather than collapsed to zero.
        assertTrue(bar.getHeight() > 0);
        // Index 1 is the y coordinate; equal values mean the bar's top edge sits on the page's top
        // edge.
        assertEquals(webAt[1], barAt[1]);
    }

    /** The toolbar's logo view, which the screens use as their close button. */
    static View closeButton(Toolbar toolbar) {
        // Children are matched by content description; String.valueOf turns a missing description
        // into the text "null", so such children just fail to match, and null is returned if
        // nothing matches.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if ("关闭".contentEquals(String.valueOf(toolbar.getChildAt(i).getContentDescription()))) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void fileChooserAnswersGalleryAndCancel() {
        WebActivity activity = startWeb(PAGE).get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // One-element arrays let the lambda record its results, because captured locals must be
        // effectively final; answers counts how many times the callback ran.
        final Uri[][] answer = new Uri[1][];
        final int[] answers = new int[1];
        ValueCallback<Uri[]> callback = value -> {
            answer[0] = value;
            answers[0]++;
        };
        chrome.onShowFileChooser(webView(activity), callback, new ImageChooserParams());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item at position 1 starts an activity for a result, which the test treats as the
        // gallery pick.
        items.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(699, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/1");
        // An OK result with a data Uri reaches the page callback as a one-element array holding
        // that Uri.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), Arrays.asList(answer[0]));

        chrome.onShowFileChooser(webView(activity), callback, new ImageChooserParams());
        // Cancelling the dialog must still answer the callback, with null; the count of 2 shows
        // exactly one answer per chooser.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer[0]);
        assertEquals(2, answers[0]);
    }

    /**
     * Minimal parameters for picking one image with capture enabled; createIntent gives a plain
     * ACTION_GET_CONTENT intent.
     */
    static class ImageChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return true; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    @Test
    public void fullScreenVideoEntersAndLeaves() {
        WebActivity activity = startWeb(PAGE).get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        final boolean[] hidden = new boolean[1];
        View video = new View(activity);
        // The custom view is placed in customViewContainer and the screen is forced to landscape;
        // the lambda records whether the hide callback was run.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Back while a custom view shows only leaves full screen: it runs the callback, hides the
        // container and restores portrait.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void pullingDownRefreshesThePage() {
        WebActivity activity = startWeb(PAGE).get();
        XRefreshView refresh = activity.findViewById(R.id.swiper);
        // All events share downTime t, with event times 10 ms apart, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        // A drag from y 20 to y 320 is pulled far enough that the release starts exactly one
        // reload.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 320, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 320, 0));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        // stopRefresh ends the first refresh so the second gesture starts idle; with pull
        // disabled, the same drag must leave the reload count at 1.
        refresh.stopRefresh();
        refresh.setPullRefreshEnable(false);
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, 100, 20, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 320, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 100, 320, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 100, 320, 0));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void heyActivityLoadsItsStartPageOnlyWithALogin() throws Exception {
        ActivityController<HeyActivity> controller = Robolectric.buildActivity(HeyActivity.class).setup();
        // Without a login, HeyActivity shows a toast, starts the chooser for a result and loads no
        // page.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(9966, chooser.requestCode);
        assertNull(shadowOf(webView(controller.get())).getLastLoadedUrl());

        TestSupport.login("13600000001");
        // The login is stored before the OK result is delivered, so the start page loads at that
        // moment.
        shadowOf(controller.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("https://m.webapp.example/index.html", shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertProgressShowsOverThePage(controller.get());
        // There is no assertion: this only requires the activity to accept a result with this code
        // and RESULT_CANCELED without throwing.
        controller.get().onActivityResult(699, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void shareMenuAsksForALoginThenOpensTheSheet() throws Exception {
        WebActivity activity = startWeb(PAGE).get();
        // The bridge answers the callbackId with true, and the share style makes menu item 1
        // visible.
        BridgeTest.send(webView(activity), "{\"handlerName\":\"rightBarStyle\",\"data\":{\"style\":\"share\"},\"callbackId\":\"cb_r\"}");
        assertEquals("WebViewJavascriptBridge._respond(\"cb_r\",true)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().getItem(1).isVisible());
        clickShare(toolbar);
        // Sharing without a login opens the login chooser instead of the share sheet.
        assertEquals(LoginChooserActivity.class.getName(), nextStarted());

        TestSupport.login("13600000002");
        // The share data is sent without a callbackId, so no answer is awaited; once both login
        // and data are present, the same menu item opens ShareDialog.
        BridgeTest.send(webView(activity), "{\"handlerName\":\"setShareData\",\"data\":{\"title\":\"t\",\"link\":\"https://m.shop.example/a\"}}");
        clickShare(toolbar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog()
                instanceof com.miratec.soiree.view.xrefreshview.share.ShareDialog);
    }

    private static void clickShare(Toolbar toolbar) {
        // Menu item 1 is the share item; invoke runs its click handling as a tap would.
        android.support.v7.view.menu.MenuItemImpl item =
                (android.support.v7.view.menu.MenuItemImpl) toolbar.getMenu().getItem(1);
        item.invoke();
    }

    @Test
    public void loginReturnUrlLoadsAfterTheLogin() throws Exception {
        ActivityController<WebActivity> controller = startWeb(PAGE);
        // A login message with no data just answers true; one with a back URL starts the chooser
        // for a result.
        BridgeTest.send(webView(controller.get()), "{\"handlerName\":\"login\",\"callbackId\":\"cb_l\"}");
        assertEquals("WebViewJavascriptBridge._respond(\"cb_l\",true)", shadowOf(webView(controller.get())).getLastEvaluatedJavascript());
        BridgeTest.send(webView(controller.get()), "{\"handlerName\":\"login\",\"data\":{\"back\":\"https://m.shop.example/cart.html\"}}");
        assertEquals(969, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        // Resuming while still logged out keeps the current page; only after a login does resuming
        // load the stored back URL.
        controller.pause().resume();
        assertEquals(PAGE, shadowOf(webView(controller.get())).getLastLoadedUrl());
        TestSupport.login("13600000003");
        controller.pause().resume();
        assertEquals("https://m.shop.example/cart.html", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void previewOpensAtItsIndex() {
        // Index 2 of three images, so the pager should open on the third.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putStringArrayListExtra("images", new ArrayList<>(Arrays.asList("https://m.shop.example/1.png",
                        "https://m.shop.example/2.png", "https://m.shop.example/3.png")))
                .putExtra("index", 2);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // The pager is the first child of the content view.
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }
}
