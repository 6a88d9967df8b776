/*
 * Tests NetUtils, SignatureUtils and AuthHeaderProvider against a local HttpServer. setUp points
 * the soiree.server property at that server, so requests go there whatever host their URL names.
 * The handler records each request in seen and answers an ok JSON body, or a 500 with a non-JSON
 * body for /fail. The tests check the key, device id and agent headers, form encoding, null
 * results on failure, the HMAC signature base, and that logout clears the key but keeps the device
 * id.
 */
package com.miratec.soiree.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.miratec.soiree.TestSupport;
import com.miratec.soiree.account.AccountManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /** What the test server saw of each request: method, path?query, key header, device id, agent, body. */
    private final List<String[]> seen = new ArrayList<>();
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is read to end of stream so it can be recorded exactly as sent.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // Fields are stored in this order: method, path with query, x-vino-http-key, deviceId,
            // User-Agent, and body.
            seen.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("x-vino-http-key"),
                    exchange.getRequestHeaders().getFirst("deviceId"),
                    exchange.getRequestHeaders().getFirst("User-Agent"), body.toString("UTF-8")});
            byte[] reply = (exchange.getRequestURI().getPath().equals("/fail") ? "no" : "{\"state\":\"ok\"}").getBytes("UTF-8");
            // Only the /fail path gets status 500; any other path gets 200 with a length matching
            // the reply bytes.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        // Only the path and query of each request URL reach this server; the requested host is
        // replaced by this value.
        System.setProperty("soiree.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the property keeps it from leaking into other tests in the same JVM.
        System.clearProperty("soiree.server");
    }

    @Test
    public void requestsCarryKeyDeviceAndAgentAndReachTheSetServer() throws Exception {
        String key = TestSupport.login("13800000001");
        System.setProperty("soiree.server", "http://127.0.0.1:" + server.getAddress().getPort());
        Map<String, String> form = new LinkedHashMap<>();
        // The space, & and = characters check form encoding: space becomes +, & becomes %26 and =
        // becomes %3D, with the LinkedHashMap keeping field order.
        form.put("mobile", "138 0000");
        form.put("code", "a&b=c");

        assertEquals("{\"state\":\"ok\"}", NetUtils.httpPost(context, "https://m.app.example/user/p-login.do", form));
        assertEquals("{\"state\":\"ok\"}", NetUtils.httpGet(context, "https://m.app-backend.example/pay/getCharge.do?a=1&b=2"));
        // The WithToken variants send the given token in the key header instead of the logged-in
        // key.
        NetUtils.postWithToken(context, "https://m.app.example/user/p-bind.do", form, "other-token");
        NetUtils.httpGetWithToken(context, "https://m.app-backend.example/user/getBindUserInfo.do?toBindUserId=7", "other-token");

        String deviceId = new AuthHeaderProvider(context).getDeviceId();
        // The calls run synchronously, so the entries in seen follow call order.
        String[] post = seen.get(0);
        assertEquals("POST", post[0]);
        assertEquals("/user/p-login.do", post[1]);
        assertEquals(key, post[2]);
        assertEquals(deviceId, post[3]);
        assertEquals(NetUtils.getUserAgent(context), post[4]);
        assertEquals("mobile=138+0000&code=a%26b%3Dc", post[5]);
        String[] get = seen.get(1);
        assertEquals("GET", get[0]);
        assertEquals("/pay/getCharge.do?a=1&b=2", get[1]);
        assertEquals(key, get[2]);
        assertEquals("other-token", seen.get(2)[2]);
        assertEquals("/user/getBindUserInfo.do?toBindUserId=7", seen.get(3)[1]);
        assertEquals("other-token", seen.get(3)[2]);
        assertEquals("Soiree/1.0 (official)", NetUtils.getUserAgent(context));
    }

    @Test
    public void failuresGiveNull() {
        // Both a 500 status and a refused connection, after the server is stopped, come back as
        // null.
        assertNull(NetUtils.httpGet(context, "https://m.app.example/fail"));
        server.stop(0);
        assertNull(NetUtils.httpPost(context, "https://m.app.example/user/p-login.do", new LinkedHashMap<String, String>()));
    }

    @Test
    public void signatureDigestFollowsKeyAndUrl() throws Exception {
        // sign returns the token, a timestamp, a nonce and a signature equal to hmac(key, url +
        // "\n" + timestamp + "\n" + nonce).
        Map<String, String> signed = SignatureUtils.sign("https://m.shop.example/a", "key1", "tok");
        assertEquals("tok", signed.get("token"));
        assertEquals(SignatureUtils.hmac("key1", "https://m.shop.example/a\n" + signed.get("timestamp") + "\n" + signed.get("nonce")),
                signed.get("signature"));
        String base = "https://m.shop.example/a\n" + signed.get("timestamp") + "\n" + signed.get("nonce");
        // Changing either the key or the URL in the base changes the digest.
        assertNotEquals(SignatureUtils.hmac("key1", base), SignatureUtils.hmac("key2", base));
        assertNotEquals(SignatureUtils.hmac("key1", base), SignatureUtils.hmac("key1", base.replace("/a", "/b")));
        // A null key gives no map at all.
        assertNull(SignatureUtils.sign("https://m.shop.example/a", null, null));
    }

    @Test
    public void deviceIdStaysAndAccountKeyGoesWithLogout() throws Exception {
        AuthHeaderProvider auth = new AuthHeaderProvider(context);
        String deviceId = auth.getDeviceId();
        // Before a login there is no key, but the fallback key exists and differs from the key a
        // login brings.
        assertNull(auth.getKey());
        assertNotNull(auth.getFallbackKey());
        TestSupport.login("13800000002");
        String key = auth.getKey();
        assertNotNull(key);
        assertNotEquals(auth.getFallbackKey(), key);
        new AccountManager(context).logout();
        assertNull(auth.getKey());
        // Logout removes the key, while a new provider instance still reads the same device id.
        assertEquals(deviceId, new AuthHeaderProvider(context).getDeviceId());
    }
}
