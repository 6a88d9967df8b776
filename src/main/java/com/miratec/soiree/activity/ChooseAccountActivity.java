/*
 * Lets a signed-in user merge two accounts by picking which one to keep. On creation it reads a
 * token, a user id and an account JSON from the launching intent. It fetches details of both
 * accounts and shows them as two selectable cards. A second request submits the chosen card's
 * index. On success it saves the returned account, registers push, broadcasts a login event and
 * finishes with RESULT_OK.
 */
package com.miratec.soiree.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.net.NetUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the chosen card in selectedIndex, which is shared by the click listener and the background
 * bind request.
 */
public class ChooseAccountActivity extends BaseActivity {

    private View bindAccountView;
    private View myAccountView;
    /**
     * Holds one checkbox image per card; the slot number is also the card's tag value and the
     * index sent to the server.
     */
    private ImageView[] checkBoxes = new ImageView[2];
    private int selectedIndex;
    private String token;
    private String accountJson;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_account);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        TextView tv_center = mToolbar.findViewById(R.id.toolbar_center_title);
        tv_center.setText(R.string.title_activity_choose_account);
        setSupportActionBar(mToolbar);
        // Set first so that leaving by back, the toolbar arrow or any failed path reports
        // RESULT_CANCELED; only a successful bind replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        mToolbar.setNavigationIcon(R.drawable.icon_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These extras feed both requests; accountJson is read only as the fallback when the bind
        // response carries no data.
        token = getIntent().getStringExtra("token");
        accountJson = getIntent().getStringExtra("account");
        userId = getIntent().getStringExtra("userID");

        initViews();
        loadBindInfo();
    }

    private void initViews() {
        bindAccountView = findViewById(R.id.bind_account);
        myAccountView = findViewById(R.id.my_account);
        // index 0: my account, index 1: account to bind
        checkBoxes[0] = (ImageView) myAccountView.findViewById(R.id.checkbox);
        checkBoxes[1] = (ImageView) bindAccountView.findViewById(R.id.checkbox);
        // These tags must match the checkBoxes slots, because checkListener casts the tag straight
        // to an int index.
        myAccountView.setTag(0);
        bindAccountView.setTag(1);
        myAccountView.setOnClickListener(checkListener);
        bindAccountView.setOnClickListener(checkListener);
        findViewById(R.id.bind).setOnClickListener(bindListener);
    }

    private void loadBindInfo() {
        (new AsyncTask<String, Void, String>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(getString(R.string.loading));
            }

            @Override
            protected String doInBackground(String... params) {
                // A null userId is formatted into the query as the text "null" rather than failing
                // here.
                String url = String.format("https://m.app-backend.example/user/getBindUserInfo.do?toBindUserId=%s", userId);
                return NetUtils.httpGetWithToken(ChooseAccountActivity.this, url, token);
            }

            @Override
            protected void onPostExecute(String json) {
                onResult(json);
            }

            protected void onResult(String json) {
                // Runs on the main thread through onPostExecute, so touching views here is
                // allowed.
                super.onPostExecute(json);
                hideLoading();
                // Empty or null text is taken as a network failure; parse or field errors fall to
                // the catch below.
                if (!AndroidUtilsKt.isStringEmpty(json)) {
                    try {
                        JSONObject result = new JSONObject(json);
                        String status = result.getString("state");
                            // For any state other than "ok" nothing is shown or toasted, and the
                            // container is never made visible.
                            if (status.equals("ok")) {
                            JSONObject data = result.getJSONObject("data");
                            // bind_user goes to slot 0 and to_bind_user to slot 1, matching the
                            // tags set in initViews.
                            fillAccountInfo(data.getJSONObject("bind_user"), myAccountView);
                            fillAccountInfo(data.getJSONObject("to_bind_user"), bindAccountView);
                            checkBoxes[0].setImageResource(R.drawable.cb_checked);
                            // Preselects slot 0, so submitting without a tap sends location "0".
                            selectedIndex = 0;
                            findViewById(R.id.container).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToastRes(R.string.error_parse_failed);
                    }
                } else {
                    showToastRes(R.string.error_network_failed);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fillAccountInfo(JSONObject user, View container) {
        StringBuilder builder = new StringBuilder();
        // Any user_type other than "mobile", including a missing one, gets the second label.
        String type = user.optString("user_type").equals("mobile") ? "手机用户" : "微信用户";

        ((TextView) container.findViewById(R.id.account)).setText(type + "：" + user.optString("name"));

        builder.append("身份：").append(user.optString("identity")).append("\n");
        builder.append("我的推荐人：").append(user.optString("superior")).append("\n");
        builder.append("我的推广大使：").append(user.optString("follower")).append("人").append("\n");
        // A missing money field reads as 0 via optInt before formatting; the other fields read as
        // empty text when absent.
        builder.append("可提现金额：").append(AndroidUtilsKt.formatPrice(user.optInt("money"))).append("元").append("\n");
        builder.append("订单量：").append(user.optString("order_count")).append("单").append("\n");
        builder.append("可用优惠券：").append(user.optString("coupon_count")).append("张");

        TextView textView = (TextView) container.findViewById(R.id.info);
        textView.setText(builder.toString());
    }


    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            // Tapping the card that is already selected does nothing. Otherwise exactly one
            // checkbox stays checked, as a two-option radio group.
            if (index != selectedIndex) {
                checkBoxes[selectedIndex].setImageResource(R.drawable.cb_unchecked);
                selectedIndex = index;
                checkBoxes[selectedIndex].setImageResource(R.drawable.cb_checked);
            }
        }
    };

    View.OnClickListener bindListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            (new AsyncTask<String, Void, String>(){

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading(getString(R.string.loading));
                }

                @Override
                protected String doInBackground(String... params) {

                    Map<String,String> request = new HashMap<>();
                    request.put("toBindUserId", userId);
                    // Sends the selected slot as text, for example "1" when the bound account's
                    // card is chosen. It is read on the worker thread when the task runs.
                    request.put("location", String.valueOf(selectedIndex));
                    request.put("deviceId", new AuthHeaderProvider(ChooseAccountActivity.this).getDeviceId());
                    return NetUtils.postWithToken(ChooseAccountActivity.this, "https://m.app-backend.example/user/p-force-bind.do",
                            request, token);
                }

                @Override
                protected void onPostExecute(String json) {
                    onResult(json);
                }

                protected void onResult(String json) {
                    super.onPostExecute(json);
                    hideLoading();
                    if (!AndroidUtilsKt.isStringEmpty(json)) {
                        try {
                            JSONObject result = new JSONObject(json);
                            String status = result.getString("state");

                            if (status.equals("ok")) {
                                // optJSONObject yields null when data is absent, which selects the
                                // fallback branch below.
                                JSONObject data = result.optJSONObject("data");
                                AccountManager manager = new AccountManager(ChooseAccountActivity.this);
                                // The stored account is updated in place by parseJson and then
                                // saved, so its user id below reflects the new data.
                                UserAccount account = manager.loadAccount();
                                if (data != null) {
                                    account.parseJson(data).save(ChooseAccountActivity.this);
                                } else {
                                    // Falls back to the "data" object of the account JSON passed
                                    // in the intent. If that extra is null or lacks "data", the
                                    // exception is caught and shown as a parse error.
                                    data = (new JSONObject(accountJson)).getJSONObject("data");
                                    account.parseJson(data).save(ChooseAccountActivity.this);
                                }
                                // Registers push only after the save, using the id of the account
                                // just written.
                                AccountManager.registerPush(getApplicationContext(), account.getUserId());
                                showToastRes(R.string.bind_succ);
                                // Tells any registered receivers that the logged-in account
                                // changed before this screen closes.
                                sendBroadcast(new Intent("com.hey.news.coin.android.user_logined"));
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                // Shows the server's reason; if the field is missing, optString
                                // gives an empty toast text.
                                String reason = result.optString("reason");
                                showToast(reason);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToastRes(R.string.error_parse_failed);
                        }
                    } else {
                        showToastRes(R.string.error_network_failed);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };
}
