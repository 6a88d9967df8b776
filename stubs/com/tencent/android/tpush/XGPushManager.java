// Stand-in for the Tencent XG push SDK, which no package registry serves and whose push service
// can't be had here. It gives the device a push token (made once and kept) and delivers the
// registration result to the app's XGPushBaseReceiver as the real service does; messages reach
// that receiver as broadcasts (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    private static XGPushNotifactionCallback notifactionCallback;

    /**
     * Binds the device to the account (null: none), answers the callback with the device's token
     * and broadcasts the registration result.
     */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("xg_push_stub", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is made on the device and onFail is never called; the XG SDK gets its
            // token from its service and reports failures.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putString("token", token).putString("account", account).commit();
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
        Intent result = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        result.setPackage(context.getPackageName());
        result.putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER);
        result.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
        result.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token);
        context.sendBroadcast(result);
    }

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    static XGPushNotifactionCallback getNotifactionCallback() {
        return notifactionCallback;
    }

    /**
     * Empty and void here; the XG SDK returns the click result of the notification that opened the
     * activity.
     */
    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityStoped(Activity activity) {
    }
}
