// Stand-in for the analytics service the app reports sessions to, which no package registry
// serves: it logs the session length setting and each screen's resume and pause.
package com.c.a;

import android.content.Context;
import android.util.Log;

public class b_2 {
    private static final String TAG = "Analytics";

    /** Session continuation interval in milliseconds. */
    public static void a(long sessionMillis) {
        Log.d(TAG, "session interval " + sessionMillis);
    }

    /** A screen resumed. */
    public static void b(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    /** A screen paused. */
    public static void a(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
}
