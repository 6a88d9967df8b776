// Stand-in for the app's backend (hosts m.app.example, m.app-backend.example, m.service.example),
// which can't be had here: a small HTTP server on 127.0.0.1 that keeps accounts, SMS codes,
// WeChat users, binds, merges, push tokens and charges in memory. NetUtils reaches it when the
// system property soiree.server names it. The SMS gateway can't be had either: an issued code is
// printed, and codeFor() gives it to callers in the same process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    static class Account {
        String userId;
        String key;
        String nick;
        String mobile;
        String wxUser;
        String wxNick;
        String header = "";
        String registerTime = String.valueOf(System.currentTimeMillis());
        String deviceToken;
        int money;
        int orderCount;
        int couponCount;

        void bindWeixin(String wxUser) {
            this.wxUser = wxUser;
            this.wxNick = "微信用户" + wxUser;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("userid", userId);
            json.put("x-vino-http-key", key);
            json.put("nick", nick);
            json.putOpt("mobile", mobile);
            json.put("header", header);
            json.put("register_time", registerTime);
            json.putOpt("wx_nick", wxNick);
            return json;
        }

        JSONObject bindInfo() throws JSONException {
            JSONObject json = new JSONObject();
            boolean mobileUser = wxUser == null;
            json.put("user_type", mobileUser ? "mobile" : "weixin");
            json.put("name", mobileUser ? mobile : wxNick);
            json.put("identity", "会员");
            json.put("superior", "");
            json.put("follower", 0);
            json.put("money", money);
            json.put("order_count", orderCount);
            json.put("coupon_count", couponCount);
            return json;
        }
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private int nextUserId = 1000;
    private int nextCharge = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** The value for the soiree.server setting, e.g. http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last issued for that number, or null. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** The push token reported for the account of that API key, or null. */
    public synchronized String deviceTokenOf(String apiKey) {
        Account account = byKey(apiKey);
        return account == null ? null : account.deviceToken;
    }

    /** The user id of the account of that API key, or null. */
    public synchronized String userIdOf(String apiKey) {
        Account account = byKey(apiKey);
        return account == null ? null : account.userId;
    }

    /**
     * The account of that phone number and WeChat user (either may be null), as if it had logged
     * in before; returns its API key.
     */
    public synchronized String addAccount(String mobile, String wxUser) {
        Account account = account(mobile, wxUser);
        if (mobile != null) {
            account.mobile = mobile;
        }
        if (wxUser != null) {
            account.bindWeixin(wxUser);
        }
        return account.key;
    }

    /** Gives the account of that API key a balance of that many cents. */
    public synchronized void setMoney(String apiKey, int money) {
        byKey(apiKey).money = money;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(readBody(exchange.getRequestBody())));
            reply = route(exchange.getRequestURI().getPath(), params, byKey(exchange.getRequestHeaders().getFirst("x-vino-http-key")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = (reply == null ? "not found" : reply.toString()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject route(String path, Map<String, String> p, Account caller) throws JSONException {
        switch (path) {
            case "/user/p-login.do":
                return issueCode(p.get("mobile"));
            case "/user/p-bind.do":
                return caller == null ? error("请先登录") : issueCode(p.get("mobile"));
            case "/user/p-login-done.do": {
                String mobile = p.get("mobile");
                if (!checkCode(mobile, p.get("code"))) {
                    return error("验证码错误");
                }
                Account account = account(mobile, null);
                JSONObject reply = ok(account.toJson());
                // A balance is paid out through WeChat, so such a user is asked to bind one.
                if (account.money > 0 && account.wxUser == null) {
                    reply.put("bind_state", false);
                    reply.put("type", "weixin");
                }
                return reply;
            }
            case "/weixin/sso/login.do": {
                // The WeChat authorization code is used as the WeChat user id as it stands.
                // WeChat's OAuth flow has a server exchange such a code with WeChat for an access
                // token and openid, but no call to WeChat is made here, so any non-empty code logs
                // in as that user.
                String wxUser = p.get("code");
                if (empty(wxUser)) {
                    return error("微信授权失败");
                }
                Account account = account(null, wxUser);
                JSONObject reply = ok(account.toJson());
                if (account.mobile == null) {
                    reply.put("bind_state", false);
                    reply.put("type", "mobile");
                }
                return reply;
            }
            case "/user/p-bind-done.do": {
                if (caller == null) {
                    return error("请先登录");
                }
                String mobile = p.get("mobile");
                if (!checkCode(mobile, p.get("code"))) {
                    return error("验证码错误");
                }
                Account owner = find(mobile, null);
                if (owner != null && owner != caller) {
                    return ok(new JSONObject().put("to_bind_userId", owner.userId));
                }
                caller.mobile = mobile;
                return ok(null);
            }
            case "/weixin/sso/bind.do": {
                if (caller == null) {
                    return error("请先登录");
                }
                // As in the WeChat login, the code itself names the WeChat user and nothing is
                // exchanged with WeChat, so binding takes any non-empty code.
                String wxUser = p.get("code");
                if (empty(wxUser)) {
                    return error("微信授权失败");
                }
                Account owner = find(null, wxUser);
                if (owner != null && owner != caller) {
                    return ok(new JSONObject().put("to_bind_userId", owner.userId));
                }
                caller.bindWeixin(wxUser);
                return ok(caller.toJson());
            }
            case "/user/getBindUserInfo.do": {
                Account other = accounts.get(p.get("toBindUserId"));
                if (caller == null || other == null) {
                    return error("账号不存在");
                }
                return ok(new JSONObject().put("bind_user", caller.bindInfo()).put("to_bind_user", other.bindInfo()));
            }
            case "/user/p-force-bind.do": {
                Account other = accounts.get(p.get("toBindUserId"));
                if (caller == null || other == null || other == caller) {
                    return error("账号不存在");
                }
                boolean keepCaller = "0".equals(p.get("location"));
                if (!keepCaller && !"1".equals(p.get("location"))) {
                    return error("请选择账号");
                }
                Account kept = keepCaller ? caller : other;
                Account dropped = keepCaller ? other : caller;
                accounts.remove(dropped.userId);
                if (dropped.mobile != null) {
                    kept.mobile = dropped.mobile;
                }
                if (dropped.wxUser != null) {
                    kept.wxUser = dropped.wxUser;
                    kept.wxNick = dropped.wxNick;
                }
                kept.money += dropped.money;
                kept.orderCount += dropped.orderCount;
                kept.couponCount += dropped.couponCount;
                return ok(kept.toJson());
            }
            case "/device/androidRegister.do":
                if (caller == null) {
                    return error("请先登录");
                }
                if (empty(p.get("token"))) {
                    return error("token为空");
                }
                caller.deviceToken = p.get("token");
                return ok(null);
            case "/pay/getCharge.do": {
                String channel = p.get("channel");
                if (empty(p.get("unionOrderSn"))) {
                    return error("订单不存在");
                }
                if (!"wx".equals(channel) && !"alipay".equals(channel) && !"upacp".equals(channel)) {
                    return error("不支持的支付方式");
                }
                JSONObject charge = new JSONObject();
                charge.put("id", "ch_" + (nextCharge++) + "_" + Long.toHexString(random.nextLong()));
                charge.put("order_no", p.get("unionOrderSn"));
                charge.put("channel", channel);
                charge.put("type", p.get("type"));
                return ok(charge);
            }
            default:
                return null;
        }
    }

    private JSONObject issueCode(String mobile) throws JSONException {
        if (empty(mobile)) {
            return error("请输入手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("[backend] SMS code for " + mobile + ": " + code);
        return ok(null);
    }

    private boolean checkCode(String mobile, String code) {
        if (empty(mobile) || empty(code) || !code.equals(codes.get(mobile))) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    private Account find(String mobile, String wxUser) {
        for (Account account : accounts.values()) {
            if ((mobile != null && mobile.equals(account.mobile)) || (wxUser != null && wxUser.equals(account.wxUser))) {
                return account;
            }
        }
        return null;
    }

    /** The account of that number or WeChat user, made on first use. */
    private Account account(String mobile, String wxUser) {
        Account account = find(mobile, wxUser);
        if (account == null) {
            account = new Account();
            account.userId = String.valueOf(nextUserId++);
            account.key = UUID.randomUUID().toString().replace("-", "");
            account.mobile = mobile;
            if (wxUser != null) {
                account.bindWeixin(wxUser);
            }
            account.nick = mobile != null ? mobile : account.wxNick;
            accounts.put(account.userId, account);
        }
        return account;
    }

    private Account byKey(String key) {
        for (Account account : accounts.values()) {
            if (account.key.equals(key)) {
                return account;
            }
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("state", "ok");
        return data == null ? reply : reply.put("data", data);
    }

    private static JSONObject error(String reason) throws JSONException {
        return new JSONObject().put("state", "error").put("reason", reason);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
