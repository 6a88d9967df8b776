// Stand-in for the Bugly crash reporting service, which no package registry serves and whose
// servers can't be had here: init only logs, and crashes go on to the default handler.
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    public static void init(Context context, String appId, boolean isDebug) {
        Log.i("Bugly", "crash reporting stand-in for " + appId + (isDebug ? " (debug)" : ""));
    }
}
