/*
 * Keeps one shared table from route strings to callbacks and sends URLs to them. init must run
 * before open so that callbacks get the application context. register fills the table. open parses
 * a URL, builds the route key from its host and path, and calls the matching callback on the
 * caller's thread with the query parameters and the caller's extras.
 */
package com.miratec.soiree;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens app pages by URL. The route is the URL's host and path, so "soiree://browser?url=x" and
 * "/browser?url=x" both name "/browser"; its query becomes the request's params.
 */
public class Router {

    public interface RouteCallback {
        void onRoute(RouteRequest request);
    }

    public static class RouteRequest {
        private final Context context;
        private final Map<String, String> params;
        private final Bundle extras;

        RouteRequest(Context context, Map<String, String> params, Bundle extras) {
            this.context = context;
            this.params = params;
            this.extras = extras;
        }

        public Map<String, String> params() {
            return params;
        }

        public Context context() {
            return context;
        }

        public Bundle extras() {
            return extras;
        }
    }

    private static final Router instance = new Router();

    private Context context;
    /**
     * Keyed by the exact route string, so "/browser" and "/browser/" are different routes.
     * Registering a path again replaces its earlier callback.
     */
    private final Map<String, RouteCallback> routes = new HashMap<>();

    public static Router getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
    }

    public void register(String path, RouteCallback callback) {
        routes.put(path, callback);
    }

    public void open(String url) {
        open(url, null);
    }

    /**
     * An empty url or one that names no registered route does nothing.
     */
    public void open(String url, Bundle extras) {
        if (AndroidUtilsKt.isStringEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String path = (uri.getHost() == null ? "" : "/" + uri.getHost())
                + (uri.getPath() == null ? "" : uri.getPath());
        RouteCallback callback = routes.get(path);
        if (callback == null) {
            return;
        }
        // Insertion order keeps the parameters in query order. A repeated name appears once with
        // its first value, because getQueryParameter returns the first match.
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        callback.onRoute(new RouteRequest(context, params, extras));
    }
}
