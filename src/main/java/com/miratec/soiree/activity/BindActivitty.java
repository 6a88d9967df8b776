/*
 * Binds a mobile number to the account identified by the token extra, in two network steps. The
 * send-code button posts the phone number. On an "ok" reply it starts a one-second Timer that
 * counts the button down from 60 while the button stays disabled. Submit then posts the phone
 * number and the typed code. The phone, code and token fields are shared with the background
 * tasks, so each click stores the inputs before its task starts. A successful bind saves the
 * account and finishes with RESULT_OK. If the server names another user who already holds the
 * number, a dialog hands off to ChooseAccountActivity, and its RESULT_OK is passed on the same
 * way.
 */
package com.miratec.soiree.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.net.NetUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class BindActivitty extends BaseActivity {

    EditText phoneInput;
    EditText codeInput;
    TextView sendCodeButton;
    TextView loginButton;
    /**
     * phone and code are copied from the inputs on the main thread just before a task starts, and
     * doInBackground then reads them from these fields; token and account come from the launching
     * intent and are null if those extras are absent.
     */
    String phone;
    String code;
    String token;
    String account;

    /**
     * At most one timer runs at a time: a later send-code success cancels the old timer before
     * replacing it, and the countdown task cancels it once the count reaches zero.
     */
    private Timer countdownTimer;

    /**
     * The back key does nothing here; with the toolbar navigation icon also removed, the code in
     * this class finishes the screen only after a successful bind.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Shared by the bind button and the code field's Go action, so both paths go through the same
     * checks in submit.
     */
    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submit();
        }
    };

    View.OnClickListener sendCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored in the field because SendCodeTask reads phone on its background thread rather
            // than from the view.
            phone = phoneInput.getText().toString();
            if (AndroidUtilsKt.isStringEmpty(phone)) {
                showToastRes(R.string.hint_input_phone);
                return;
            }
            // Focus moves to the code field and the keyboard is forced open before the request, so
            // the user can type the code while it is being sent.
            codeInput.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new SendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView tv_title = (TextView) findViewById(R.id.toolbar_center_title);
        tv_title.setText(getString(R.string.title_activity_bind_mobile));
        TextView hint = (TextView) findViewById(R.id.hint);
        hint.setText(R.string.bind_hint);
        setSupportActionBar(toolbar);
        // The default result is RESULT_CANCELED; it becomes RESULT_OK after a successful bind or a
        // RESULT_OK returned from ChooseAccountActivity.
        setResult(RESULT_CANCELED);

        // Both extras are kept for the network calls and for ChooseAccountActivity; account is
        // parsed later as JSON text holding a data object.
        token = getIntent().getStringExtra("token");
        account = getIntent().getStringExtra("account");

        toolbar.setNavigationIcon(null);
        findViewById(R.id.btn_login).setOnClickListener(submitListener);

        sendCodeButton = (TextView) findViewById(R.id.send_code);
        sendCodeButton.setOnClickListener(sendCodeListener);

        loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(submitListener);
        loginButton.setText(R.string.bind);

        phoneInput = (EditText) findViewById(R.id.edit_phone);

        codeInput = (EditText) findViewById(R.id.edit_code);
        // Go on the code keyboard clicks the bind button, so submit runs with its usual checks.
        codeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The bind button is enabled only while both fields hold text; the phone watcher
                // runs the same check, so editing either field updates it.
                loginButton.setEnabled(phoneInput.length() > 0 && codeInput.length() > 0);
            }
        });

        phoneInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send on the phone keyboard jumps to the code field and triggers the send-code
                // click.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a countdown runs (countdownSeconds above zero) the timer controls the send
                // button, so typing must not re-enable it; at zero or below, the button simply
                // follows whether the phone field holds text.
                if (countdownSeconds <= 0) {
                    sendCodeButton.setEnabled(phoneInput.length() > 0);
                }
                loginButton.setEnabled(phoneInput.length() > 0 && codeInput.length() > 0);
            }
        });
    }

    /**
     * Re-reads both fields at submit time and rejects an empty phone before an empty code; only
     * when both are present does it hide the keyboard and start BindAccountTask.
     */
    private void submit() {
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
        new BindAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer only when finishing keeps the countdown alive across an ordinary
        // pause; purge also drops the cancelled task from the timer's queue.
        if (isFinishing()) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer.purge();
            }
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

    /**
     * Shown when the number already belongs to another user; touches outside and the back key
     * cannot dismiss it, so one of its two buttons must be pressed.
     */
    private void showAlreadyBoundDialog(final String userId) {
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // 100 dp is converted to pixels for the top offset; at a density of 3.0 the dialog sits
        // 300 px below the top edge.
        int pxTop = (int) (100 * getResources().getDisplayMetrics().density);
        lp.y = pxTop;
        win.setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(R.id.text_dialog_title);
        title.setText("提示");

        TextView content = (TextView) dialog.findViewById(R.id.text_dialog_content);
        content.setText("该手机已注册过晚星账号，您可更换其他手机号进行绑定，若想以此手机号继续绑定，需要选择以一个账号数据为主，其他账号数据信息将被舍弃。");
        content.setMovementMethod(new ScrollingMovementMethod());
        dialog.show();

        TextView cancel = (TextView) dialog.findViewById(R.id.btn_dialog_cancel);
        cancel.setText("更换手机号");
        dialog.findViewById(R.id.btn_dialog_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog and returns the user to the phone field with the
                        // keyboard toggled; the typed code stays in place.
                        dialog.dismiss();
                        phoneInput.requestFocus();
                        toggleKeyboard(phoneInput);
                    }
                });

        TextView ok = (TextView) dialog.findViewById(R.id.btn_dialog_ok);
        ok.setTextColor(getResources().getColor(R.color.textColor));
        ok.setText("选择账号");
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Passes on the token and account extras this screen received, plus the
                // conflicting userId; the answer arrives in onActivityResult.
                Intent intent = new Intent(BindActivitty.this, ChooseAccountActivity.class);
                intent.putExtra("token", token);
                intent.putExtra("account", account);
                intent.putExtra("userID", userId);
                startActivityForResult(intent, 666);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK from a started activity finishes this
        // screen with RESULT_OK; any other result leaves it open for another attempt.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * Set to 60 by the send-code handler, decremented by the countdown task on the main thread,
     * and read by the phone watcher; a value below zero just means no countdown is active.
     */
    private int countdownSeconds = 0;

    /**
     * Fires every 1000 ms. The UI update and the decrement both run on the main thread. Starting
     * from 60, the button stays disabled and counts down for about a minute. It then shows the
     * resend label, and the timer cancels itself.
     */
    class CodeCountdownTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trace from 60: the first tick, which runs at once, shows "60 S" and leaves
                    // 59; the tick about sixty seconds later sees 0, shows the resend label and
                    // cancels the timer, leaving -1 so the phone watcher may enable the button
                    // again.
                    if (countdownSeconds <= 0) {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(R.string.label_resend);
                        countdownTimer.cancel();
                    } else {
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setText(countdownSeconds + " S");
                    }
                    --countdownSeconds;
                }
            });
        }
    }

    /**
     * Posts the phone number as the mobile field using the token, and on an ok reply starts the
     * countdown; a loading dialog covers the request.
     */
    class SendCodeTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            return requestSendCode(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleSendCodeResult(result);
        }

        protected void handleSendCodeResult(String result) {
            super.onPostExecute(result);
            hideLoading();
            // An empty reply is treated as a network failure; no countdown starts, so the button
            // stays usable for another try.
            if (AndroidUtilsKt.isStringEmpty(result)) {
                showToastRes(R.string.error_network_failed);
                return;
            }
            try {
                JSONObject obj = new JSONObject(result);
                // getString throws when state is missing, which falls into the catch and shows the
                // parse-failure toast.
                String state = obj.getString("state");
                if (state.equals("ok")) {
                    countdownSeconds = 60;
                    // Cancelling first keeps a repeated send from leaving two timers decrementing
                    // the same counter.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    countdownTimer = new Timer();
                    // A delay of 0 draws "60 S" right away; a fixed rate keeps the ticks close to
                    // one second apart even if one of them runs late.
                    countdownTimer.scheduleAtFixedRate(new CodeCountdownTask(), 0, 1000);
                    showToastRes(R.string.info_code_send);
                } else {
                    // A blank or absent reason falls back to the generic send-code error string.
                    String errorMsg = obj.optString("reason");
                    if (AndroidUtilsKt.isStringEmpty(errorMsg)) {
                        showToastRes(R.string.error_send_code);
                    } else {
                        showToast(errorMsg);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                showToastRes(R.string.error_parse_failed);
            }
        }

        protected String requestSendCode(String... params) {
            // TreeMap keeps the form fields in key order.
            Map<String, String> data = new TreeMap<>();
            data.put("mobile", phone);
            return NetUtils.postWithToken(BindActivitty.this,
                    "https://m.app.example/user/p-bind.do", data, token);
        }
    }


    /**
     * Posts code and mobile with the token; the reply leads to one of three outcomes: a finished
     * bind, a number already held by another user, or an error text.
     */
    class BindAccountTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.info_logining));
        }

        @Override
        protected String doInBackground(String... params) {
            return requestBind(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleBindResult(result);
        }

        protected void handleBindResult(String result) {
            super.onPostExecute(result);
            hideLoading();
            if (AndroidUtilsKt.isStringEmpty(result)) {
                showToastRes(R.string.error_network_failed);
                return;
            }
            try {
                final JSONObject obj = new JSONObject(result);
                String state = obj.getString("state");
                if (state.compareTo("ok") == 0) {
                    // An ok reply with data means the number belongs to another user; if data is
                    // not an object or has no to_bind_userId, nothing further happens and the
                    // screen stays as it was.
                    if (obj.has("data")) {
                        JSONObject jsonData = obj.optJSONObject("data");
                        if (jsonData != null) {
                            String userId = jsonData.optString("to_bind_userId");
                            if (!AndroidUtilsKt.isStringEmpty(userId)) {
                                showAlreadyBoundDialog(userId);
                            }
                        }
                    } else {
                        // An ok reply without data is a finished bind: the stored account is
                        // reloaded, updated from the account extra, registered for push under its
                        // user id, and the screen closes with RESULT_OK.
                        showToastRes(R.string.bind_succ);
                        UserAccount account = new AccountManager(BindActivitty.this).loadAccount();
                        applyAccountData(account);
                        AccountManager.registerPush(
                                getApplicationContext(), account.getUserId());
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    // A non-ok reply shows the server's reason text as given.
                    String errorMsg = obj.optString("reason");
                    showToast(errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToastRes(R.string.error_parse_failed);
            }
        }

        protected String requestBind(String... params) {
            Map<String, String> data = new TreeMap<>();
            data.put("code", code);
            data.put("mobile", phone);
            return NetUtils.postWithToken(
                    BindActivitty.this,
                    "https://m.app.example/user/p-bind-done.do",
                    data,
                    token);
        }
    }

    /**
     * Parses the account extra, takes its data object and writes it into the given account before
     * saving, then broadcasts the login action; if any step throws, the trace is printed and the
     * remaining steps, including the broadcast, are skipped.
     */
    private void applyAccountData(UserAccount userAccount) {
        try {
            JSONObject data = new JSONObject(account).getJSONObject("data");
            userAccount.parseJson(data).save(this);
            Intent intent = new Intent("com.hey.news.coin.android.user_logined");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
