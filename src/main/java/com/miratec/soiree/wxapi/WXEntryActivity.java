/*
 * The activity the WeChat SDK opens with its results. onCreate and onNewIntent both hand the
 * intent to the SDK, which calls onReq or onResp. Every path ends in finish, so the activity never
 * stays on screen. Only an authorization reply forwards anything.
 */
package com.miratec.soiree.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miratec.soiree.activity.BindWeixinActivity;
import com.miratec.soiree.activity.LoginChooserActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Where WeChat returns its replies. An authorization reply goes on, as a new intent with
 * "isFromWx" and "code" (empty when refused), to the running screen that its transaction names:
 * "bind" for BindWeixinActivity, else LoginChooserActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, LoginChooserActivity.wxAppId, false);
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled. An intent the SDK
        // doesn't handle simply closes the activity.
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            Intent intent = new Intent(this, "bind".equals(auth.transaction)
                    ? BindWeixinActivity.class : LoginChooserActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back a running instance and delivers this intent to
            // its onNewIntent instead of starting a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isFromWx", true);
            // Any error code, such as cancel or denial, or a null code, yields the empty string.
            intent.putExtra("code", resp.errCode == BaseResp.ErrCode.ERR_OK && auth.code != null ? auth.code : "");
            startActivity(intent);
        }
        finish();
    }
}
