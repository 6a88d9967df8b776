/*
 * Links a WeChat login to the account identified by the token extra. onCreate registers the WeChat
 * API and shows a prompt whose only visible button sends an authorization request. The
 * authorization code comes back in a new intent carrying isFromWx, and onNewIntent posts it to the
 * server in a background task. The reply then does one of three things: it saves the account and
 * finishes with RESULT_OK, it opens a dialog that hands a conflicting user id to
 * ChooseAccountActivity, or it finishes with the cancel result. The lifecycle methods call
 * analytics and push-service hooks.
 */
package com.miratec.soiree.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.net.NetUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BindWeixinActivity extends Activity {
    private static final String TAG = BindWeixinActivity.class.getName();
    /**
     * Created and registered with the shared app id in onCreate; the prompt's button uses it to
     * check that WeChat is installed and to send the request.
     */
    private IWXAPI wxApi;
    /**
     * Created on the first showProgress call and reused after that.
     */
    private BaseActivity.LoadingDialog progressDialog;
    /**
     * code is set from the returned intent before the background task reads it; token and account
     * are the launching extras and stay null if absent.
     */
    private String code, token, account;

    /**
     * Each resume and pause is reported to MobclickAgent so the analytics session covers this
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The back key is ignored, so this screen closes only through the finish calls in this class.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);
        token = getIntent().getStringExtra("token");
        account = getIntent().getStringExtra("account");
        // RESULT_CANCELED stays the result until a successful bind or a forwarded result replaces
        // it.
        setResult(RESULT_CANCELED);
        // The true argument turns on signature checking in the WeChat SDK; the app id comes from
        // LoginChooserActivity.
        wxApi = WXAPIFactory.createWXAPI(this, LoginChooserActivity.wxAppId, true);
        wxApi.registerApp(LoginChooserActivity.wxAppId);
        showBindPrompt();
    }

    /**
     * A prompt that cannot be cancelled, with its cancel button and divider hidden, so the only
     * way forward is the button that opens WeChat.
     */
    private void showBindPrompt() {
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int pxTop = (int) (100 * getResources().getDisplayMetrics().density);
        lp.y = pxTop;
        win.setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(R.id.text_dialog_title);
        title.setText("提示");

        TextView content = (TextView) dialog
                .findViewById(R.id.text_dialog_content);
        content.setText("由于分享晚星可获得的额外奖励支持微信提现，为了保障您的相关利益，建议您立即绑定微信账号。");
        dialog.show();

        dialog.findViewById(R.id.btn_dialog_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.v_line).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.btn_dialog_ok)).setText("打开微信");
        dialog.findViewById(R.id.btn_dialog_ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When WeChat is missing, only a toast appears and the dialog stays, so
                        // the button can be pressed again later.
                        if (!wxApi.isWXAppInstalled()) {
                            AndroidUtilsKt.showToast(BindWeixinActivity.this, R.string.weixin_not_installed);
                        } else {
                            final SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "none";
                            req.transaction = "bind";
                            wxApi.sendReq(req);
                            // Dismissed only after sendReq; the answer arrives later through
                            // onNewIntent, not here.
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Receives the WeChat answer; setIntent makes getIntent return it afterwards, and intents
     * without isFromWx are ignored. An empty code finishes the screen with the cancel result.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        boolean isFromWx = intent.getBooleanExtra("isFromWx", false);
        if (isFromWx) {
            code = intent.getStringExtra("code");
            Log.d(TAG, "code received");
            if (!AndroidUtilsKt.isStringEmpty(code)) {
                fetchAccountInfo();
            } else {
                finish();
            }
        }
    }

    /**
     * Sizes the dialog once, to a third of the screen width in both directions: on a 1080 px wide
     * screen that is 360 by 360 px.
     */
    public void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new BaseActivity.LoadingDialog(this,
                    R.style.CommProgressDialog);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            WindowManager.LayoutParams lp = progressDialog.getWindow()
                    .getAttributes();
            int screenWidth = AndroidUtilsKt.getScreenWidth(this);
            lp.height = lp.width = screenWidth / 3;
        }
        progressDialog.setMessage(msg);
        boolean isActivityFinished;
        // The dialog is shown only if its owner activity, or this one when no owner is set, is not
        // finishing, so no window opens for a screen that is closing.
        if (progressDialog.getOwnerActivity() != null) {
            isActivityFinished = progressDialog.getOwnerActivity().isFinishing();
        } else {
            isActivityFinished = isFinishing();
        }
        if (!isActivityFinished) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Started with execute(), so it runs on AsyncTask's default serial executor; the progress
     * dialog covers the request.
     */
    private void fetchAccountInfo() {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress(getString(R.string.retrieving_account_information));
            }

            @Override
            protected String doInBackground(String... params) {
                return requestAccountInfo(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleAccountInfoResult(result);
            }

            // Empty results, errors, parse failures and an "ok" without data all finish with the
            // cancel result. On "ok" with a to_bind_userId, the choice dialog opens and the screen
            // stays. Otherwise the returned data becomes the account.
            protected void handleAccountInfoResult(String result) {
                super.onPostExecute(result);
                hideProgress();
                if (AndroidUtilsKt.isStringEmpty(result)) {
                    AndroidUtilsKt.showToast(BindWeixinActivity.this, R.string.error_network_failed);
                    finish();
                    return;
                }
                try {
                    final JSONObject obj = new JSONObject(result);
                    String state = obj.getString("state");
                    JSONObject data;
                    if (state.equals("ok")) {
                        if (obj.has("data")) {
                            data = obj.optJSONObject("data");
                            if (data != null) {
                                String userId = data.optString("to_bind_userId");
                                if (!AndroidUtilsKt.isStringEmpty(userId)) {
                                    showWeixinBoundDialog(userId);
                                    return;
                                }
                            }
                            // On success the stored account takes the reply's data and is saved,
                            // and the result is set to RESULT_OK; applyAccountData then layers the
                            // account extra's data on top and saves again, before push
                            // registration, the login broadcast and the toast.
                            UserAccount userAccount = new AccountManager(
                                    BindWeixinActivity.this).loadAccount();
                            userAccount.parseJson(data);
                            setResult(RESULT_OK);
                            userAccount.save(BindWeixinActivity.this);
                            applyAccountData(userAccount);
                            AccountManager.registerPush(
                                    getApplicationContext(),
                                    userAccount.getUserId());
                            Intent intent = new Intent(
                                    "com.hey.news.coin.android.user_logined");
                            sendBroadcast(intent);
                            AndroidUtilsKt.showToast(BindWeixinActivity.this, R.string.bind_succ);
                            finish();
                        } else {
                            AndroidUtilsKt.showToast(BindWeixinActivity.this, R.string.error_parse_failed);
                            finish();
                        }
                    } else {
                        // The server's reason text is shown and the screen closes with the cancel
                        // result.
                        String error_msg = obj.optString("reason");
                        AndroidUtilsKt.showToastText(BindWeixinActivity.this, error_msg);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtilsKt.showToast(BindWeixinActivity.this, R.string.error_parse_failed);
                    finish();
                }

            }

            // Sends the authorization code stored by onNewIntent, together with the token from the
            // launching intent.
            protected String requestAccountInfo(String... params) {
                Map<String, String> data = new TreeMap<>();
                data.put("code", code);
                return NetUtils.postWithToken(
                        BindWeixinActivity.this,
                        "https://m.app.example/weixin/sso/bind.do", data, token);
            }
        }.execute();
    }

    /**
     * Conflict dialog: Cancel closes the screen with the cancel result, and the other button hands
     * the conflicting user id to ChooseAccountActivity.
     */
    private void showWeixinBoundDialog(final String userId) {
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int pxTop = (int) (100 * getResources().getDisplayMetrics().density);
        lp.y = pxTop;
        win.setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(R.id.text_dialog_title);
        title.setText("提示");

        TextView content = (TextView) dialog.findViewById(R.id.text_dialog_content);
        content.setText("该微信已注册过晚星账号，您可更换其他微信号进行绑定，若想以此微信号继续绑定，需要选择以一个账号数据为主，其他账号数据信息将被舍弃。");
        dialog.show();

        TextView cancel = (TextView) dialog.findViewById(R.id.btn_dialog_cancel);
        cancel.setText("取消");
        cancel.setTextColor(getResources().getColor(R.color.textColor));
        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        TextView ok = (TextView) dialog.findViewById(R.id.btn_dialog_ok);
        ok.setTextColor(getResources().getColor(R.color.textColor));
        ok.setText("选择账号");
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(BindWeixinActivity.this, ChooseAccountActivity.class);
                intent.putExtra("userID", userId);
                intent.putExtra("token", token);
                intent.putExtra("account", account);
                // Request code 66 is not checked when the result comes back; onActivityResult
                // treats every return the same way.
                startActivityForResult(intent, 66);
            }
        });
    }

    /**
     * Parses the account extra's data object into the account and saves it; if anything throws,
     * the trace is printed and the save made just before the call stays as it was.
     */
    private void applyAccountData(UserAccount userAccount) {
        try {
            JSONObject data = new JSONObject(account).getJSONObject("data");
            userAccount.parseJson(data).save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whatever the started activity returns, including RESULT_CANCELED, becomes this screen's
     * result, and the screen then closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported to XGPushManager for each period this screen is visible.
        XGPushManager.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XGPushManager.onActivityStoped(this);
    }
}
