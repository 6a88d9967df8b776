// Stand-in for the Tencent XG push SDK's notification callback. See XGPushBaseReceiver.
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {
    void handleNotify(XGNotifaction notifaction);
}
