/*
 * Login entry screen offering Weixin login or phone login, reporting RESULT_OK to its caller once
 * either path completes. The phone button opens LoginActivity for result 36. The Weixin button
 * sends a SendAuth request through IWXAPI; the resulting auth code arrives later through
 * onNewIntent, and loginWithWeixin posts it with the device id. Both this screen and LoginActivity
 * call the static redirectToBindIfNeeded, which opens a bind screen for result 366 when the server
 * says the account is not bound. A successful Weixin login saves the account, registers push,
 * broadcasts user_logined and finishes.
 */
package com.miratec.soiree.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.net.NetUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class LoginChooserActivity extends BaseActivity {

    /**
     * Used both to create the API object and to register the app at the end of onCreate.
     */
    public static String wxAppId = "YOUR_WX_APP_ID";
    private static final String logTag = LoginChooserActivity.class.getName();

    private IWXAPI wxApi;
    private String authCode;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_chooser);

        setResult(RESULT_CANCELED);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitle("");
        TextView tv = (TextView) findViewById(R.id.toolbar_center_title);
        tv.setText(R.string.title_activity_login);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_wx_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // wxApi is assigned at the end of onCreate, and clicks are only delivered after
                // onCreate returns, so it is set by the time this runs.
                if (!wxApi.isWXAppInstalled()) {
                    showToastRes(R.string.weixin_not_installed);
                    return;
                }
                // The state value is fixed, and it is not compared when the code comes back
                // through onNewIntent.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                req.transaction = "login";
                wxApi.sendReq(req);
            }
        });
        findViewById(R.id.btn_phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 36 is matched in onActivityResult to finish this screen after a
                // phone login.
                startActivityForResult(new Intent(LoginChooserActivity.this, LoginActivity.class), 36);
            }
        });
        // add wexin api
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        wxApi.registerApp(wxAppId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two request codes lead here: 36 is the phone login and 366 is a bind screen. RESULT_OK
        // from either finishes this screen with OK; cancel or any other result leaves the chooser
        // open.
        if (requestCode == 36 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 366 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery. Only intents flagged
        // isFromWx start a login; the code is kept in authCode for the background request.
        setIntent(intent);

        if (intent.getBooleanExtra("isFromWx", false)) {
            authCode = intent.getStringExtra("code");
            Log.d(logTag, "code received");
            loginWithWeixin();
        }
    }

    private void loginWithWeixin() {
        // execute() runs this task on AsyncTask's default serial executor, unlike LoginActivity's
        // tasks, which use the thread pool.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(getString(R.string.retrieving_account_information));
            }

            @Override
            protected String doInBackground(String... params) {
                return requestLogin(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }

            protected void handleResponse(String s) {
                super.onPostExecute(s);
                hideLoading();
                // An empty reply shows the login-failed toast.
                if (!AndroidUtilsKt.isStringEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!redirectToBindIfNeeded(LoginChooserActivity.this, json)) {
                            // The has check means a reply without "state" goes to the reason toast
                            // instead of throwing.
                            if (json.has("state") && json.getString("state").compareTo("ok") == 0) {
                                AccountManager storage = new AccountManager(LoginChooserActivity.this);
                                UserAccount user = storage.loadAccount();
                                // parseJson returns the account, so the save is chained onto the
                                // parsed object.
                                user.parseJson(json.getJSONObject("data")).save(LoginChooserActivity.this);


                                AccountManager.registerPush(getApplicationContext(), user.getUserId());

                                showToastRes(R.string.info_login_succ);
                                finishWithLogin();
                            } else {
                                String reason = json.optString("reason");
                                showToast(reason);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastRes(R.string.error_login_failed);
                }
            }

            protected String requestLogin(String... strings) {
                Map<String, String> map = new TreeMap<>();
                map.put("code", authCode);
                map.put("deviceId", new AuthHeaderProvider(LoginChooserActivity.this).getDeviceId());

                return NetUtils.httpPost(LoginChooserActivity.this, "https://m.app.example/weixin/sso/login.do", map);
            }
        }.execute();
    }

    /**
     * Returns true, after starting a bind screen, only when bind_state is present and false and
     * type is "mobile" or "weixin"; a missing bind_state counts as bound. Example:
     * {"bind_state":false,"type":"mobile"} opens BindActivitty, while
     * {"bind_state":false,"type":"email"} returns false and the caller handles the reply normally.
     * The token is the data object's api key, or an empty string when data is absent. The whole
     * reply goes along as the account extra.
     */
    public static boolean redirectToBindIfNeeded(Context context, JSONObject res) {
        if (!res.optBoolean("bind_state", true) && !AndroidUtilsKt.isStringEmpty(res.optString("type"))) {
            String type = res.optString("type");
            JSONObject data = res.optJSONObject("data");

            String token = "";
            if (data != null) {
                token = data.optString(UserAccount.KEY_API_KEY);
            }

            if (type.equals("mobile")) {
                Intent intent = new Intent(context, BindActivitty.class);
                intent.putExtra("token", token);
                intent.putExtra("account", res.toString());
                ((Activity) context).startActivityForResult(intent, 366);
                return true;
            } else if (type.equals("weixin")) {
                Intent intent = new Intent(context, BindWeixinActivity.class);
                intent.putExtra("token", token);
                intent.putExtra("account", res.toString());
                ((Activity) context).startActivityForResult(intent, 366);
                return true;
            }
        }
        return false;
    }

    /**
     * The result is set before finish so the caller sees OK. The user_logined broadcast lets
     * listening screens reload.
     */
    private void finishWithLogin() {
        setResult(RESULT_OK);
        sendBroadcast(new Intent("com.hey.news.coin.android.user_logined"));

        finish();
    }
}
