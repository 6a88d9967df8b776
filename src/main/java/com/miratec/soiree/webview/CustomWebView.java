/*
 * A WebView whose constructor turns on JavaScript and DOM storage and appends the app's user-agent
 * part to the platform's own agent.
 */
package com.miratec.soiree.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.miratec.soiree.net.NetUtils;

/**
 * The app's WebView: JavaScript and DOM storage on, and the user agent
 * "USER_AGENT|app part" that every reload sets again.
 */
public class CustomWebView extends WebView {

    /**
     * The WebView's own user agent, read from the first CustomWebView made.
     */
    public static String USER_AGENT;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (USER_AGENT == null) {
            // Cached once, so later instances and repeated init calls append to the platform
            // agent, not to an already extended one.
            USER_AGENT = settings.getUserAgentString();
        }
        settings.setUserAgentString(USER_AGENT + "|" + NetUtils.getUserAgent(getContext()));
    }
}
