// Stand-in for the Tencent XG push SDK's pending notification. See XGPushBaseReceiver.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * This stub lacks the XG SDK's getters for the title, content and notification, so doNotify is all
 * the app can call.
 */
public class XGNotifaction {
    private final Context context;
    private final int id;
    private final Notification notification;

    XGNotifaction(Context context, int id, Notification notification) {
        this.context = context;
        this.id = id;
        this.notification = notification;
    }

    /**
     * Posts the notification.
     */
    public void doNotify() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
