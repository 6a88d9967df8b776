// Stand-in for the Tencent XG push SDK's settings, which no package registry serves.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushConfig {

    private static boolean debug;

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    /**
     * Only logs here; the XG SDK keeps the channel for its reports.
     */
    public static void setInstallChannel(Context context, String channel) {
        if (debug) {
            Log.d("XGPushConfig", "install channel " + channel);
        }
    }
}
