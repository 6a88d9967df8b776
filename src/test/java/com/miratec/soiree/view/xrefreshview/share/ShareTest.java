/*
 * Robolectric tests of ShareDialog, the share sheet: dialog() builds one with a fixed title,
 * description and link plus the given thumbnail URL, image URL and base64 image, and it records
 * every report the callback gives in reports. A local HttpServer starts before each test and stops
 * after it. It serves a generated PNG and counts requests in served, so tests can check whether an
 * image was fetched. The test device has no WeChat client, so WeChat shares end with the
 * not-installed toast that the tests wait for. Reports are compared through the List's toString,
 * with one JSON object per share.
 */
package com.miratec.soiree.view.xrefreshview.share;

import static com.miratec.soiree.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import com.miratec.soiree.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity and an
     * empty reports list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> reports = new ArrayList<>();
    private HttpServer server;
    /**
     * Incremented on the server's handler thread and read by the test only after a toast has been
     * seen.
     */
    private int served;

    private ShareDialog dialog(String thumbUrl, String imageUrl, String imageBase64) {
        ShareDialog dialog = new ShareDialog(activity, R.layout.dialog_share, "标题", "描述", thumbUrl,
                "https://m.shop.example/s.html", "朋友圈标题", "", imageUrl, imageBase64);
        // Each share target reports one JSON string, such as {"to":"copy","caller":"user"}.
        dialog.setCallback(reports::add);
        return dialog;
    }

    private static byte[] png() {
        // 300 by 200 pixels; PNG is lossless, so the quality argument 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void sheetShowsAtOnceAndCopiesTheLink() throws Exception {
        // With no clip text set and setCopyVisible not called, the copy row and the clipboard hint
        // stay hidden.
        ShareDialog plain = dialog("", "", "");
        plain.show();
        assertTrue(plain.isShowing());
        assertEquals(View.GONE, plain.findViewById(R.id.copy_layout).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.clip_hint).getVisibility());
        plain.dismiss();

        ShareDialog dialog = dialog("", "", "");
        // These are set before show(), so showing the dialog puts the clip text on the clipboard
        // and reveals the hint.
        dialog.setCopyVisible(true);
        dialog.setClipText("邀请码 123");
        dialog.show();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 123", clipboard.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.clip_hint).getVisibility());
        // The copy row replaces the clip text with the share link and reports once; showing the
        // dialog reports nothing, so reports holds a single entry.
        dialog.findViewById(R.id.copy_layout).performClick();
        assertEquals("https://m.shop.example/s.html", clipboard.getText().toString());
        waitForToast(activity.getString(R.string.save_to_clipboard));
        assertEquals("[{\"to\":\"copy\",\"caller\":\"user\"}]", reports.toString());
    }

    /** Serves a PNG at /image.png on 127.0.0.1 and counts the requests. */
    @Before
    public void startImageServer() throws Exception {
        // Port 0 lets the system choose a free port, which imageUrl() reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            byte[] body = png();
            // The request is counted before the response is sent, so it counts even if the client
            // drops the body.
            served++;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopImageServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String imageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
    }

    @Test
    public void friendShareLoadsTheThumbnailAndNeedsWeChat() throws Exception {
        // Only a thumbnail URL is given; tapping the WeChat row fetches it once before the WeChat
        // check fails, and the tap is reported with caller user.
        ShareDialog dialog = dialog(imageUrl(), "", "");
        dialog.show();
        dialog.findViewById(R.id.wechat_layout).performClick();
        waitForToast("您还未安装微信客户端");
        assertEquals(1, served);
        assertEquals("[{\"to\":\"friend\",\"caller\":\"user\"}]", reports.toString());
    }

    @Test
    public void imageSharesDecodeOrFetchTheirImage() throws Exception {
        String base64 = Base64.encodeToString(png(), Base64.NO_WRAP);
        // The base64 image is decoded locally with no request; calling shareToTimeline directly
        // instead of through a tap reports caller h5.
        dialog("", "", base64).shareToTimeline();
        waitForToast("您还未安装微信客户端");
        assertEquals("[{\"to\":\"timeline\",\"caller\":\"h5\"}]", reports.toString());

        // Fresco keeps downloads in native memory that a desktop JVM lacks (a served image never
        // arrives), so only the fetch's failure path can run here: an address that refuses.
        ShareDialog fetched = dialog("", "http://127.0.0.1:1/image.png", "");
        // An image URL makes show() start the fetch; port 1 refuses the connection, so the dialog
        // shows the failure toast and dismisses itself.
        fetched.show();
        waitForToast("下载图片失败");
        assertTrue(!fetched.isShowing());

        // The request still reaches the local server once, though Fresco never delivers the image
        // here, and the share still ends at the WeChat check.
        dialog("", imageUrl(), "").shareToFriend();
        waitForToast("您还未安装微信客户端");
        assertEquals(1, served);
    }
}
