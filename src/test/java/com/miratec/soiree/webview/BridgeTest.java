/*
 * Robolectric tests of the JavaScript bridge in WebActivity: setUp opens WebTest.PAGE and keeps
 * the activity, its WebView and its AppWebViewClient. call() writes the message a page sends,
 * {handlerName, data, callbackId}, and send() passes it to the WVJBInterface object. A handler's
 * answer then appears as the last script the WebView evaluated, in the form
 * WebViewJavascriptBridge._respond(callbackId, value). Each test checks a handler's effects:
 * intents started from the activity or the application, broadcasts, the stored account, the
 * clipboard and MediaStore inserts.
 */
package com.miratec.soiree.webview;

import static com.miratec.soiree.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.miratec.soiree.R;
import com.miratec.soiree.TestSupport;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.activity.LoginChooserActivity;
import com.miratec.soiree.activity.MainActivity;
import com.miratec.soiree.activity.PreviewActivity;
import com.miratec.soiree.activity.WebActivity;
import com.miratec.soiree.activity.WebTest;
import com.miratec.soiree.pay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private WebActivity activity;
    private WebView web;
    private AppWebViewClient client;

    @Before
    public void setUp() {
        activity = WebTest.startWeb(WebTest.PAGE).get();
        web = activity.findViewById(R.id.swipe_target);
        // The cast lets the test read the client's backUrl field after a login call.
        client = (AppWebViewClient) shadowOf(web).getWebViewClient();
    }

    private void call(String handler, String data, String callbackId) throws Exception {
        // data and callbackId are spliced in as raw JSON, so a callback id is passed quoted, as
        // "\"cb_1\"", and "null" sends a call that wants no answer.
        send(web, "{\"handlerName\":\"" + handler + "\",\"data\":" + data + ",\"callbackId\":" + callbackId + "}");
    }

    /**
     * Sends a page's call through the bridge's Java entry from another thread, as the WebView
     * does, and runs what it posted to the main thread.
     */
    public static void send(WebView web, String message) throws Exception {
        Thread javaBridge = new Thread(() ->
                ((WVJBWebViewClient) shadowOf(web).getJavascriptInterface("WVJBInterface")).send(message));
        javaBridge.start();
        // join() makes sure send() has returned, and so has posted its work, before the looper is
        // idled.
        javaBridge.join();
        // idle() runs everything queued on the main looper so far, so a handler's effects can be
        // checked right after send() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        // Only the latest evaluated script is kept, so an unchanged value shows that no new
        // response was sent.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallReachesItsHandlerAndItsResponseReachesThePage() throws Exception {
        // Calling onPageFinished by hand makes the client inject the script that defines
        // window.WebViewJavascriptBridge for the page.
        client.onPageFinished(web, WebTest.PAGE);
        assertTrue(lastScript().contains("window.WebViewJavascriptBridge={callHandler:"));

        // hiddenBar "1" becomes the boolean extra nobar, and the handler answers true to cb_1.
        call("browser", "{\"url\":\"https://m.shop.example/b.html\",\"hiddenBar\":\"1\"}", "\"cb_1\"");
        assertEquals("WebViewJavascriptBridge._respond(\"cb_1\",true)", lastScript());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.shop.example/b.html", opened.getStringExtra("url"));
        assertTrue(opened.getBooleanExtra("nobar", false));

        // An unknown handler starts nothing and sends no response, so the last script is still the
        // cb_1 answer.
        call("noSuchHandler", "{}", "\"cb_2\"");
        assertEquals("WebViewJavascriptBridge._respond(\"cb_1\",true)", lastScript());
        assertEquals(null, nextStarted());
    }

    @Test
    public void navigationHandlers() throws Exception {
        call("route", "{\"url\":\"soiree://browser?url=https%3A%2F%2Fm.shop.example%2Fr.html\"}", "null");
        Intent routed = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("https://m.shop.example/r.html", routed.getStringExtra("url"));
        assertEquals("soiree://browser?url=https%3A%2F%2Fm.shop.example%2Fr.html",
                new JSONObject(routed.getStringExtra("data")).getString("url"));

        call("preview", "{\"images\":[\"https://m.shop.example/1.png\",\"https://m.shop.example/2.png\"],\"index\":1}", "null");
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getStringArrayListExtra("images").size());
        assertEquals(1, preview.getIntExtra("index", 0));

        // orderPrice maps to totalShouldPayMoney, the amount in cents that PayTest shows as
        // ¥12.05元, and the payment call is answered true at once.
        call("payment", "{\"orderPrice\":1205,\"unionOrderSn\":\"U1\",\"type\":\"2\"}", "\"cb_p\"");
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(1205, pay.getIntExtra("totalShouldPayMoney", 0));
        assertEquals("U1", pay.getStringExtra("unionOrderSn"));
        assertEquals("2", pay.getStringExtra("type"));
        assertEquals("WebViewJavascriptBridge._respond(\"cb_p\",true)", lastScript());

        // gotoRoot opens MainActivity on tab 0 and finishes the web page.
        call("gotoRoot", "null", "null");
        Intent root = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), root.getComponent().getClassName());
        assertEquals(0, root.getIntExtra("toTab", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeWebviewClosesThisOrEveryWebPage() throws Exception {
        // With all set to true, a close_webview broadcast goes out, and this page closes because
        // it receives that broadcast too.
        call("closeWebview", "{\"all\":true}", "null");
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        assertEquals("com.hey.news.coin.android.close_webview", sent.get(sent.size() - 1).getAction());
        assertTrue("the broadcast reaches this page too", activity.isFinishing());

        WebActivity other = WebTest.startWeb(WebTest.PAGE).get();
        // The message goes straight to a second page's WebView, with no callbackId and without
        // all, so only that page closes.
        send(other.findViewById(R.id.swipe_target), "{\"handlerName\":\"closeWebview\",\"data\":{}}");
        assertTrue(other.isFinishing());
    }

    @Test
    public void accountHandlers() throws Exception {
        // Sharing while logged out opens the login chooser instead.
        call("share", "{\"type\":\"friend\"}", "null");
        assertEquals(LoginChooserActivity.class.getName(), nextStarted());

        call("login", "{\"back\":\"https://m.shop.example/cart.html\"}", "\"cb_l\"");
        // login starts an activity for result with request code 969 and stores the back URL on the
        // client.
        assertEquals(969, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("https://m.shop.example/cart.html", client.backUrl);

        // Logs an account in and returns its API key, which the signature reply must carry as
        // token.
        String key = TestSupport.login("13500000001");
        call("signature", "{\"url\":\"https://m.shop.example/api\"}", "\"cb_s\"");
        String script = lastScript();
        assertTrue(script.startsWith("WebViewJavascriptBridge._respond(\"cb_s\","));
        // Takes the respond call's second argument, everything after the first comma up to the
        // closing parenthesis; for example, _respond("cb_s",{...}) gives {...}.
        JSONObject signed = new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
        assertEquals(key, signed.getString("token"));
        assertEquals(64, signed.getString("signature").length());

        call("logout", "null", "null");
        // After logout, the stored account no longer has an API key.
        assertFalse(new AccountManager(context).loadAccount().hasApiKey());
    }

    @Test
    public void saveImageStoresItInTheGalleryAndCopiesItsText() throws Exception {
        // A 2 by 2 PNG is base64-encoded and then sent as a data URL in the image field.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // An empty cursor answers queries on the images collection, so the handler's lookups there
        // return no rows.
        resolver.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor());

        call("saveImage", "{\"image\":\"data:image/png;base64," + image + "\",\"format\":\"image/png\",\"content\":\"invite\"}", "null");
        // The first insert into the content resolver carries the MIME type given in the format
        // field.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The content text lands on the clipboard, and its toast is the last of the two toasts
        // shown.
        assertEquals("invite", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(context.getString(R.string.save_to_clipboard), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
