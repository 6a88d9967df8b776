/*
 * Connects page JavaScript to Java handlers. The constructor turns on JavaScript and exposes this
 * object to pages, and onPageFinished injects the bridge script. send receives JSON from the page
 * and reposts it to the WebView's thread. dispatch looks up a handler and gives it a callback that
 * runs the page's _respond function with the reply.
 */
package com.miratec.soiree.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The JavaScript bridge. Each finished page gets window.WebViewJavascriptBridge, whose
 * callHandler(name, data, callback) reaches the handler registered under that name (or the
 * default handler) on the main thread, whatever thread the WebView calls send() on; the
 * handler's respond(x) calls the page's callback with x.
 */
public abstract class WVJBWebViewClient extends WebViewClient {

    public interface MessageHandler {
        void handle(Object data, ResponseCallback callback);
    }

    public interface ResponseCallback {
        void respond(Object data);
    }

    static final String INTERFACE_NAME = "WVJBInterface";

    /**
     * The early return stops a repeat injection on the same document from replacing the bridge and
     * its pending callbacks. Callback ids combine a counter with the time.
     */
    private static final String BRIDGE_SCRIPT = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={},uid=0;"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,callback){"
            + "if(typeof data==='function'){callback=data;data=null;}"
            + "var id=null;if(callback){id='cb_'+(++uid)+'_'+Date.now();callbacks[id]=callback;}"
            + INTERFACE_NAME + ".send(JSON.stringify({handlerName:name,data:data===undefined?null:data,callbackId:id}));},"
            + "_respond:function(id,data){var cb=callbacks[id];if(cb){delete callbacks[id];cb(data);}}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));"
            + "})();";

    protected WebView webView;
    protected Activity activity;
    private final MessageHandler defaultHandler;
    /**
     * Filled by registerHandler. A later registration under the same name replaces the earlier
     * handler.
     */
    private final Map<String, MessageHandler> handlers = new HashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WVJBWebViewClient(WebView webView, MessageHandler defaultHandler, Activity activity) {
        this.webView = webView;
        this.defaultHandler = defaultHandler;
        this.activity = activity;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void registerHandler(String name, MessageHandler handler) {
        handlers.put(name, handler);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after every finished load, because a new document has no bridge object. The
        // WebViewJavascriptBridgeReady event tells the page when it can call.
        view.evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    /**
     * The page's entry: a JSON message {handlerName, data, callbackId}.
     */
    @JavascriptInterface
    public void send(final String message) {
        // JavascriptInterface methods run on a background thread, so the message is posted before
        // any handler sees it.
        webView.post(new Runnable() {
            @Override
            public void run() {
                dispatch(message);
            }
        });
    }

    private void dispatch(String message) {
        try {
            JSONObject json = new JSONObject(message);
            MessageHandler handler = handlers.get(json.optString("handlerName"));
            if (handler == null) {
                handler = defaultHandler;
            }
            // isNull is also true for a missing key, so no callback from the page makes respond do
            // nothing.
            final String callbackId = json.isNull("callbackId") ? null : json.optString("callbackId");
            // optJSONObject gives null for anything but an object, so a string, number or array
            // sent as data reaches the handler as null.
            handler.handle(json.optJSONObject("data"), new ResponseCallback() {
                @Override
                public void respond(Object data) {
                    if (callbackId == null) {
                        return;
                    }
                    String value = data == null ? "null"
                            : data instanceof String ? JSONObject.quote((String) data) : String.valueOf(data);
                    final String script = "WebViewJavascriptBridge._respond(" + JSONObject.quote(callbackId) + "," + value + ")";
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(script, null);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A message that isn't valid JSON is logged and dropped, and its page callback is
            // never called.
            Log.e("WVJBWebViewClient", "bad bridge message " + message, e);
        }
    }
}
