// Stand-in for the Tencent XG push SDK's receiver, which no package registry serves. It turns the
// stand-in's broadcasts into the SDK's callbacks:
//   ACTION_FEEDBACK with type "register", error_code and token: onRegisterResult;
//   ACTION_PUSH_MESSAGE with title, content, custom_content: onTextMessage, or with
//   type "notification" a notification, handed to XGPushManager's notification callback (or
//   posted at once), then onNotifactionShowedResult.
// On a device: adb shell am broadcast -a com.tencent.android.tpush.action.PUSH_MESSAGE
//   -p com.miratec.soiree --es title T --es content C --es custom_content '{"open_type":1,"url":"..."}'
package com.tencent.android.tpush;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_NOTIFICATION = "notification";

    private static int notificationId = 1;

    /**
     * Only registration feedback and push messages are handled; this stub never calls
     * onUnregisterResult, onSetTagResult, onDeleteTagResult or onNotifactionClickedResult, which
     * the XG SDK calls on unregistering, tag changes and notification clicks.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (ACTION_FEEDBACK.equals(intent.getAction()) && TYPE_REGISTER.equals(type)) {
            onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                    new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
        } else if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
            if (TYPE_NOTIFICATION.equals(type)) {
                Notification notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setAutoCancel(true)
                        .build();
                XGNotifaction notifaction = new XGNotifaction(context, notificationId++, notification);
                XGPushNotifactionCallback callback = XGPushManager.getNotifactionCallback();
                if (callback != null) {
                    callback.handleNotify(notifaction);
                } else {
                    notifaction.doNotify();
                }
                onNotifactionShowedResult(context, new XGPushShowedResult());
            } else {
                onTextMessage(context, new XGPushTextMessage(title, content, custom));
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
