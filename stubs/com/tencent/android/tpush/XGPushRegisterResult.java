// Stand-in for the Tencent XG push SDK's registration result. See XGPushBaseReceiver.
package com.tencent.android.tpush;

/**
 * Only the token is carried, unlike the XG SDK's result, which also has the account and device id.
 */
public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
