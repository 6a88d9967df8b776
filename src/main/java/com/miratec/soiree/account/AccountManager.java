/*
 * Reads and clears the signed-in user kept in the private account preferences, and binds the
 * device to the push service. loadAccount rebuilds a UserAccount from the stored strings. logout
 * overwrites them with an empty account, registers push again with no token, clears the auth
 * header store and the message cache, then broadcasts a logout intent. registerPush registers with
 * the push manager and, when a device token is stored and an API key exists, posts that token to
 * the server on the thread pool through RegisterTask.
 */
package com.miratec.soiree.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.message.MessageCache;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.net.NetUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountManager {

    private Context context;

    public AccountManager(Context context) {
        this.context = context;
    }

    /**
     * Each key that is missing yields null, so after logout every field is null and hasApiKey
     * returns false.
     */
    public UserAccount loadAccount() {
        UserAccount userAccount = new UserAccount();
        SharedPreferences pref = context.getSharedPreferences(UserAccount.PREFS_NAME, Context.MODE_PRIVATE);
        userAccount.setNick(pref.getString(UserAccount.KEY_NICK, null));
        userAccount.setApiKey(pref.getString(UserAccount.KEY_API_KEY, null));
        userAccount.setRegisterTime(pref.getString(UserAccount.KEY_REGISTER_TIME, null));
        userAccount.setHeader(pref.getString(UserAccount.KEY_HEADER, null));
        userAccount.setMobile(pref.getString(UserAccount.KEY_MOBILE, null));
        userAccount.setUserId(pref.getString(UserAccount.KEY_USER_ID, null));
        userAccount.setWxNick(pref.getString(UserAccount.KEY_WX_NICK, null));
        return userAccount;
    }

    public void logout() {
        // A fresh account has every field null, and SharedPreferences treats putString with null
        // as a removal, so save erases every stored account key.
        UserAccount user = new UserAccount();
        user.save(context);
        // This runs after save, so the loadAccount check inside registerPush sees no API key and
        // skips the device token upload.
        registerPush(context.getApplicationContext(), null);
        new AuthHeaderProvider(context).clear();
        MessageCache.getInstance(context).clear();
        // Receivers of this action hear of the logout only after every store above has been
        // cleared.
        context.sendBroadcast(new Intent("com.hey.news.coin.android.user_logout"));
    }

    public static void registerPush(Context context, final String token) {
        if (context != null) {
            String finalToken = token;
            // 长度为1的token前补零
            if (token != null && token.length() == 1){
                finalToken = "0"+token;
            }

            XGPushManager.registerPush(context, finalToken, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                }
            });

            // 上报后台
            AuthHeaderProvider authHeaderProvider = new AuthHeaderProvider(context);
            String deviceToken = authHeaderProvider.getDeviceToken();

            // The upload needs both a stored device token and a signed-in account; if either is
            // missing, only the push registration above takes place.
            if (!AndroidUtilsKt.isStringEmpty(deviceToken)
                    && new AccountManager(context).loadAccount().hasApiKey()){
                // 已登录账号后上报设备号token（供推送用）
                new RegisterTask(context,deviceToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }

    /**
     * Keeps the context and token for the background post; the arguments passed to execute are
     * ignored, because sendRegistration reads the token field.
     */
    static class RegisterTask extends AsyncTask<String, Void, String> {

        private Context context;
        private String token;

        public RegisterTask(Context context, String token) {
            this.context = context;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected void handleResponse(String result) {
            super.onPostExecute(result);
            if (!AndroidUtilsKt.isStringEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return sendRegistration(params);
        }

        protected String sendRegistration(String... params) {
            String url = "https://m.service.example/device/androidRegister.do";
            // A LinkedHashMap keeps the form fields in insertion order; the token is the only
            // field sent here.
            Map<String, String> kv = new LinkedHashMap<String, String>();
            kv.put("token", token);
            // The response string returned here is passed to onPostExecute on the main thread.
            return NetUtils.httpPost(context, url, kv);
        }

    }
}
