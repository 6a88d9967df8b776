/*
 * Phone-number login screen: the user asks the server to send a code for a mobile number, then
 * submits the number and code to log in. The send-code click runs SendCodeTask, which posts the
 * number and, on state "ok", starts a Timer-driven CountdownTask that keeps the send button
 * disabled while it counts down from 60 seconds. The login click, or the IME Go action on the code
 * field, runs submitLogin and then LoginTask, which posts the code, number and device id. The
 * reply either opens a bind screen through LoginChooserActivity.redirectToBindIfNeeded, or on "ok"
 * stores the account, registers push and finishes with RESULT_OK. The phone, code and
 * countdownSeconds fields are set on the main thread and read by the tasks, timer and text
 * watchers.
 */
package com.miratec.soiree.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.net.NetUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Runs on the Timer's own thread, so all view changes and the counter update are posted to the
     * main thread through runOnUiThread.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The test is <= 0 because the decrement below still runs on the tick that
                    // cancels the timer, which leaves the count at -1. The phone watcher's own <=
                    // 0 test then lets typing enable the button again.
                    if (countdownSeconds <= 0) {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(R.string.label_resend);
                        countdownTimer.cancel();
                    } else {
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setText(String.valueOf(countdownSeconds) + " S");
                    }
                    // The decrement runs on the main thread, after the button shows the count.
                    // Starting from 60 with a 1000 ms period, the button shows "60 S" at once and
                    // reaches zero after about 60 ticks.
                    countdownSeconds--;
                }
            });
        }
    }

    EditText phoneInput;
    EditText codeInput;
    TextView sendCodeButton;
    TextView loginButton;
    /**
     * Copied from the inputs on the main thread just before a task starts. The tasks' background
     * requests read these copies, not the views.
     */
    String phone;
    String code;

    View.OnClickListener onLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitLogin();
        }
    };
    /**
     * At most one countdown runs at a time. SendCodeTask cancels any earlier Timer before it makes
     * a new one, and onPause and onDestroy cancel it.
     */
    private Timer countdownTimer;
    View.OnClickListener onSendCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only emptiness is checked here. Focus moves to the code field and the keyboard is
            // forced open before the request, so the user can type the code once it arrives.
            phone = phoneInput.getText().toString();
            if (AndroidUtilsKt.isStringEmpty(phone)) {
                showToastRes(R.string.hint_input_phone);
            } else {
                codeInput.requestFocus();
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
                new SendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("");
        TextView tv = (TextView) findViewById(R.id.toolbar_center_title);
        tv.setText(getString(R.string.title_activity_login));

        setSupportActionBar(toolbar);

        // Cancel is the default result, so leaving by back or the toolbar arrow reports cancel to
        // the caller. Only a successful login or bind changes it to RESULT_OK.
        setResult(RESULT_CANCELED);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(onLoginClick);

        sendCodeButton = (TextView) findViewById(R.id.send_code);
        sendCodeButton .setOnClickListener(onSendCodeClick);
        loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(onLoginClick);

        phoneInput = (EditText) findViewById(R.id.edit_phone);

        codeInput = (EditText) findViewById(R.id.edit_code);
        // Go on the code field goes through the login button's click, so it takes the same
        // validation path as a tap.
        codeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Login is enabled only while both fields hold text. This watcher and the phone
                // watcher each recompute it, because either field can change.
                loginButton.setEnabled(phoneInput.length() > 0 && codeInput.length() > 0);
            }
        });

        // Send on the phone field moves focus to the code field and triggers the same send-code
        // click.
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    codeInput.requestFocus();
                    sendCodeButton.performClick();
                    return true;
                }
                return false;
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While a countdown is running (count above zero) the send button is left to
                // CountdownTask, and phone edits do not enable it.
                if (countdownSeconds <= 0) {
                    sendCodeButton.setEnabled(phoneInput.length() > 0);
                }
                loginButton.setEnabled(phoneInput.length() > 0 && codeInput .length() > 0);
            }
        });
    }

    /**
     * Checks the phone first, then the code. An empty value shows its own hint toast and returns
     * with no request. The keyboard is hidden before the loading dialog appears.
     */
    private void submitLogin() {
        phone = phoneInput.getText().toString();
        if (AndroidUtilsKt.isStringEmpty(phone)) {
            showToastRes(R.string.hint_input_phone);
            return;
        }
        code = codeInput.getText().toString();
        if (AndroidUtilsKt.isStringEmpty(code)) {
            showToastRes(R.string.hint_input_code);
            return;
        }
        hideKeyboard();
        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Seconds left before a code can be resent; 0 or below means idle. It is set to 60 on a
     * successful send, decremented by CountdownTask, and read by the phone watcher.
     */
    private int countdownSeconds = 0;


    /**
     * Runs on AsyncTask's thread pool. The varargs are passed through but the request reads the
     * phone and code fields.
     */
    class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.info_logining));
        }

        @Override
        protected String doInBackground(String... strings) {
            return requestLogin(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            handleLoginResponse(s);
        }

        /**
         * Runs on the background thread. An empty string from httpPost is treated as a network
         * failure by handleLoginResponse.
         */
        protected String requestLogin(String... strings) {
            Map<String, String> map = new TreeMap<>();
            map.put("code", code);
            map.put("mobile", phone);
            map.put("deviceId", new AuthHeaderProvider(LoginActivity.this).getDeviceId());

            return NetUtils.httpPost(LoginActivity.this, "https://m.app.example/user/p-login-done.do", map);
        }

        /**
         * The bind redirect is checked first. If it opens a bind screen, nothing else happens
         * here, and the outcome comes back later through onActivityResult.
         */
        protected void handleLoginResponse(String s) {
            super.onPostExecute(s);
            hideLoading();
            if (AndroidUtilsKt.isStringEmpty(s)) {
                showToastRes(R.string.error_network_failed);
            } else {
                try {
                    JSONObject json = new JSONObject(s);

                    if (!LoginChooserActivity.redirectToBindIfNeeded(LoginActivity.this, json)) {
                        // getString throws when "state" is absent. That lands in the catch below
                        // and shows the parse-failed toast.
                        if (json.getString("state").compareTo("ok") == 0) {
                            JSONObject res = json.getJSONObject("data");
                            // The reply's data is parsed into the account loaded from
                            // AccountManager. It is saved, push is registered with its user id,
                            // and user_logined is broadcast, all before finish.
                            UserAccount user = new AccountManager(LoginActivity.this).loadAccount();
                            user.parseJson(res);
                            showToastRes(R.string.info_login_succ);
                            setResult(RESULT_OK);
                            user.save(LoginActivity.this);

                            AccountManager.registerPush(getApplicationContext(), user.getUserId());

                            sendBroadcast(new Intent("com.hey.news.coin.android.user_logined"));
                            finish();
                        } else {
                            // Any state other than "ok" shows the server's reason text, which
                            // optString returns as an empty string when the key is missing.
                            String reason = json.optString("reason");
                            showToast(reason);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastRes(R.string.error_parse_failed);
                }
            }
        }
    }

    /**
     * Posts only the mobile number. It runs on the thread pool like LoginTask and shares the same
     * loading dialog pattern.
     */
    class SendCodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... strings) {
            return requestCode(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            handleCodeResponse(s);
        }

        protected String requestCode(String... strings) {
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", phone);

            return NetUtils.httpPost(LoginActivity.this, "https://m.app.example/user/p-login.do", map);
        }

        protected void handleCodeResponse(String s) {
            super.onPostExecute(s);
            hideLoading();
            if (AndroidUtilsKt.isStringEmpty(s)) {
                showToastRes(R.string.error_network_failed);
            } else {
                try {
                    JSONObject json = new JSONObject(s);
                    // On "ok" the count resets to 60 and any earlier timer is cancelled, so only
                    // one CountdownTask drives the button. The zero start delay makes the button
                    // show "60 S" and disable at once, then it ticks every 1000 ms.
                    if (json.getString("state").equals("ok")) {
                        countdownSeconds = 60;
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                        }
                        countdownTimer = new Timer();
                        countdownTimer.scheduleAtFixedRate(new CountdownTask(), 0, 1000);
                        showToastRes(R.string.info_code_send);
                    } else {
                        String reason = json.optString("reason");
                        // The server's reason is shown when present; otherwise the generic
                        // send-failed message is used.
                        if (AndroidUtilsKt.isStringEmpty(reason)) {
                            showToastRes(R.string.error_send_code);
                        } else {
                            showToast(reason);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastRes(R.string.error_parse_failed);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped only when the activity is finishing. purge removes the cancelled
        // tasks from the timer's queue.
        if (isFinishing() && countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached without finishing, as on rotation, where onPause left the timer running.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // got binded
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
