/*
 * Holds the signed-in user's profile strings and moves them between this object, the private
 * account preferences and server JSON. Each KEY_ constant names a field in both the preferences
 * file and the JSON, so parseJson, save and AccountManager.loadAccount all use one set of names.
 * parseJson fills fields from a JSON object, save writes all of them, and loadAccount reads them
 * back under the same keys.
 */
package com.miratec.soiree.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.miratec.soiree.AndroidUtilsKt;

import org.json.JSONObject;

public class UserAccount {
    /**
     * Name of the private preferences file that save writes and AccountManager.loadAccount reads.
     */
    public static String PREFS_NAME = "account";

    public static String KEY_NICK = "nick";

    private String nick;          //昵称

    /**
     * Serves as both the preference key and the JSON key, so the API key is picked up only when a
     * response carries it under exactly this name.
     */
    public static String KEY_API_KEY = "x-vino-http-key";

    private String apiKey;

    public static String KEY_MOBILE = "mobile";

    private String mobile;

    public static String KEY_HEADER = "header";

    private String header;

    public static String KEY_USER_ID = "userid";

    private String userId;

    public static String KEY_REGISTER_TIME = "register_time";

    private String registerTime;

    public static String KEY_WX_NICK = "wx_nick";

    private String wxNick;

    public String getWxNick() {
        return wxNick;
    }

    public void setWxNick(String wxNick) {
        this.wxNick = wxNick;
    }

    /**
     * AccountManager relies on this check alone to treat the user as signed in before it uploads
     * the push device token.
     */
    public boolean hasApiKey(){
        return !AndroidUtilsKt.isStringEmpty(apiKey);
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    /**
     * Writes all seven fields in one edit, and null fields remove their keys. commit writes
     * synchronously, so a loadAccount right after this sees the new values.
     */
    public void save(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_NICK, getNick());
        editor.putString(KEY_HEADER, getHeader());
        editor.putString(KEY_MOBILE, getMobile());
        editor.putString(KEY_REGISTER_TIME, getRegisterTime());
        editor.putString(KEY_API_KEY, getApiKey());
        editor.putString(KEY_USER_ID, getUserId());
        editor.putString(KEY_WX_NICK, getWxNick());
        editor.commit();
    }

    /**
     * Only keys that are present with a non-null value overwrite fields, and the rest keep their
     * earlier values, so {"nick":"a","mobile":null} changes nick alone. optString turns non-string
     * values into text, so register_time 1500 becomes "1500". Returns this so calls can be
     * chained.
     */
    public UserAccount parseJson(JSONObject jsonObject){
        if (jsonObject.has(KEY_NICK) && !jsonObject.isNull(KEY_NICK)){
            setNick(jsonObject.optString(KEY_NICK));
        }

        if (jsonObject.has(KEY_HEADER) && !jsonObject.isNull(KEY_HEADER)){
            setHeader(jsonObject.optString(KEY_HEADER));
        }
        if (jsonObject.has(KEY_MOBILE) && !jsonObject.isNull(KEY_MOBILE)){
            setMobile(jsonObject.optString(KEY_MOBILE));
        }

        if (jsonObject.has(KEY_REGISTER_TIME) && !jsonObject.isNull(KEY_REGISTER_TIME)){
            setRegisterTime(jsonObject.optString(KEY_REGISTER_TIME));
        }
        if (jsonObject.has(KEY_API_KEY) && !jsonObject.isNull(KEY_API_KEY)){
            setApiKey(jsonObject.optString(KEY_API_KEY));
        }
        if (jsonObject.has(KEY_USER_ID) && !jsonObject.isNull(KEY_USER_ID)){
            setUserId(jsonObject.optString(KEY_USER_ID));
        }

        if (jsonObject.has(KEY_WX_NICK) && !jsonObject.isNull(KEY_WX_NICK)){
            setWxNick(jsonObject.optString(KEY_WX_NICK));
        }

        return this;
    }

}
