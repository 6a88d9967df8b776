/*
 * Connects a WebView's JavaScript bridge to native Android screens and dialogs, one named handler
 * per page request. The constructor passes a logging fallback handler to the superclass and then
 * registers every named handler, so each is ready before the page can call it. Handlers read a
 * JSONObject payload, act on the inherited activity (start screens, send broadcasts, write
 * preferences, show dialogs), and some answer the page through the ResponseCallback, mostly posted
 * to the UI thread. Subclasses supply the refresh, back-state and right-bar hooks, and backUrl and
 * shareData hold values the page sends for later use.
 */
package com.miratec.soiree.webview;

import static com.miratec.soiree.AndroidUtilsKt.isStringEmpty;
import static com.miratec.soiree.AndroidUtilsKt.showToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.miratec.soiree.R;
import com.miratec.soiree.Router;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.activity.LoginChooserActivity;
import com.miratec.soiree.activity.MainActivity;
import com.miratec.soiree.activity.PreviewActivity;
import com.miratec.soiree.activity.WebActivity;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.net.Base64Utils;
import com.miratec.soiree.net.SignatureUtils;
import com.miratec.soiree.pay.PayActivity;
import com.miratec.soiree.view.xrefreshview.share.ShareDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppWebViewClient extends WVJBWebViewClient {

    /**
     * Shared tag for every log line in this class, including those written from the anonymous
     * handlers.
     */
    static String logTag = "CustomWebViewClient";

    /**
     * Set by the "login" handler from the payload's "back" field; null when the login message has
     * no payload.
     */
    public String backUrl;
    /**
     * The last payload the page sent through "setShareData", stored as is and replaced on each
     * call.
     */
    public JSONObject shareData;

    /**
     * When true, "gotoRoot" and "payment" finish the hosting activity after starting the next
     * screen. The constructor always overwrites the default.
     */
    boolean finishOnJump = true;

    /**
     * The anonymous handler only logs the payload; it is the fallback given to the superclass.
     * finishOnJump is stored before registerHandlers runs, though handlers read it only later,
     * when a message arrives.
     */
    public AppWebViewClient(WebView webview, Activity activity, boolean finishOnJump) {
        super(webview, new MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback jsCallback) {
                Log.e(logTag, "handler error : " + (data == null ? "null" : data.toString()));
            }
        }, activity);
        this.finishOnJump = finishOnJump;
        registerHandlers();
    }

    /**
     * Every SSL error cancels the load, so a page with a certificate problem never shows and the
     * user is not asked.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Reports the history state to the subclass before delegating, so the value reflects the page
     * being left, not the URL now being loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        setCanGoBack(webView.canGoBack());
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Hook for the "enableRefresh" handler; the subclass decides what refreshing means.
     */
    public abstract void setRefreshEnabled(boolean enabled);

    /**
     * Receives webView.canGoBack() each time a URL is intercepted.
     */
    public abstract void setCanGoBack(boolean enabled);

    /**
     * Shows a bottom input sheet for the "input" bridge call and answers the page once: the
     * trimmed text on OK, or an empty string on the cancel button or the back key. Must run on the
     * UI thread because it builds views.
     */
    private void showInputDialog(final Object data, final ResponseCallback callback) {
        final Dialog dialog = new Dialog(this.activity, R.style.custom_dialog);

        System.out.println("showInput " + (data == null ? "null" : data.toString()));

        // The payload must be a JSONObject or null; null keeps every default below.
        JSONObject object = (JSONObject) data;
        String leftTitle = null, rightTitle = null, placeholder = null;
        // optInt gives 0 when "maxLength" is missing, and 0 or less leaves the field without a
        // length limit.
        int maxLength = 0;
        if (object != null) {
            // optString gives an empty string for missing keys, and the emptiness checks below
            // then keep the layout's own texts.
            leftTitle = object.optString("leftTitle");
            rightTitle = object.optString("rightTitle");
            placeholder = object.optString("placeholder");
            maxLength = object.optInt("maxLength");
        }

        dialog.setContentView(R.layout.input_layout);
        Window window = dialog.getWindow();
        // The attributes object is changed in place to make the sheet full width and pinned to the
        // bottom.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;

        final EditText inputText = (EditText) dialog.findViewById(R.id.input);
        // For example, maxLength 10 stops input at 10 characters through a LengthFilter.
        if (maxLength > 0) {
            inputText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }

        //处理点击事件
        final TextView okButton = (TextView) dialog.findViewById(R.id.ok);
        if (!isStringEmpty(leftTitle)) {
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            cancel.setText(leftTitle);
        }

        if (!isStringEmpty(rightTitle)) {
            TextView ok = (TextView) dialog.findViewById(R.id.ok);
            ok.setText(rightTitle);
        }

        if (!isStringEmpty(placeholder)) {
            inputText.setHint(placeholder);
        }

        // Keeps OK enabled only while the field is non-empty. The length counts spaces, so "  "
        // enables OK, but the OK handler trims it to empty and ignores the tap.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0)
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }
        });

        // Calling dismiss here does not fire the cancel listener, so the page gets exactly one
        // empty answer on this path.
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(inputText);
                callback.respond("");
                dialog.dismiss();
            }
        });

        // Starts disabled because the field is empty when the dialog first appears.
        okButton.setEnabled(false);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before checking, e.g. "  hi " is sent as "hi". An answer that is blank
                // after trimming leaves the dialog open and sends nothing.
                String answer = inputText.getText().toString().trim();
                if (!isStringEmpty(answer)) {
                    callback.respond(answer);
                    dialog.dismiss();
                }
            }
        });

        // Runs on the back key; touching outside cannot cancel because of the flag set below, so
        // this is the only path besides the two buttons.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideSoftInput(inputText);
                callback.respond("");
            }
        });

        // Hides the keyboard on every way the dialog closes, including OK, which does not hide it
        // itself.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideSoftInput(inputText);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Asked for only after show(), so the keyboard opens over the visible sheet.
        showSoftInput(inputText);

    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the hide to reach
     * it.
     */
    protected void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard's state, so a call while it is already visible hides it.
     */
    protected void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Each name is the string the page passes to the bridge; registering the same name again would
     * replace the earlier handler. Handlers that build views or answer the page post that work
     * through runOnUiThread.
     */
    private void registerHandlers() {

        registerHandler("input", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(final Object data, final WVJBWebViewClient.ResponseCallback callback) {
                // Read once so the posted Runnable uses the same activity the handler saw.
                final Activity activity = AppWebViewClient.this.activity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInputDialog(data, callback);
                    }
                });
            }
        });

        // 关闭webview
        registerHandler("closeWebview", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(final Object data, ResponseCallback callback) {
                // With "all" true it sends a broadcast instead of finishing, leaving receivers to
                // close their own screens; a null payload or a missing or false "all" finishes
                // only this activity.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = (JSONObject) data;
                            if (json != null && json.optBoolean("all")) {
                                activity.sendBroadcast(new Intent("com.hey.news.coin.android.close_webview"));
                            } else {
                                activity.finish();
                            }
                        }
                    });
                } else {
                    Log.d(logTag, "activity null at closeWebview");
                }
            }
        });

        // 设置是否能刷新页面
        registerHandler("enableRefresh", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                // optBoolean defaults to false, so a payload without "enable" turns refreshing
                // off; a null payload changes nothing.
                JSONObject json = (JSONObject) data;
                Log.i(logTag, "enableRefresh : " + (json == null ? json : json.toString()));
                if (json != null) {
                    boolean enable = json.optBoolean("enable");
                    setRefreshEnabled(enable);
                }
            }
        });

        // 刷新购物车
        registerHandler("refreshCart", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                // Only broadcasts; the page gets no answer.
                activity.sendBroadcast(new Intent("com.hey.news.coin.android.refresh_cart"));
            }
        });

        // 标记需要刷新购物车
        registerHandler("needRefreshCart", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                // Stores a flag in the "refreshCart" preferences file for later readers. commit
                // writes synchronously on the calling thread.
                final SharedPreferences sp = activity.getSharedPreferences("refreshCart", Context.MODE_PRIVATE);
                sp.edit().putBoolean("refresh", true).commit();
            }
        });

        // 路由
        registerHandler("route", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                // The whole payload goes to the Router as a JSON string under "data", next to the
                // target "url"; an empty url routes nowhere.
                JSONObject json = (JSONObject) data;
                Log.i(logTag, "route : " + (json == null ? json : json.toString()));
                if (json != null) {
                    String url = json.optString("url");
                    if (!isStringEmpty(url)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("data", json.toString());
                        Router.getInstance().open(url, bundle);
                    }
                }
            }
        });

        // 跳转回首页
        registerHandler("gotoRoot", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, closing
                // the screens above it and passing the intent to that instance. "toTab" 0 asks for
                // the first tab.
                Intent main = new Intent(activity, MainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                main.putExtra("toTab", 0);
                activity.startActivity(main);
                if (finishOnJump)
                    activity.finish();
            }
        });

        // web登出
        registerHandler("logout", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                System.out.println("logout by web");
                // Delegates the whole logout to AccountManager; the page gets no answer.
                new AccountManager(activity).logout();
            }
        });

        // web签名
        registerHandler("signature", new WVJBWebViewClient.MessageHandler() {
            // Signs the page's "url" with the stored api key as the token and a key picked by
            // login state: the fallback key when the account has no api key, otherwise the regular
            // key. Each entry of the returned map becomes a field of the answer object.
            @Override
            public void handle(Object data, ResponseCallback callback) {
                Log.i(logTag, "signature " + data);
                final JSONObject json = (JSONObject) data;
                final JSONObject signatures = new JSONObject();
                // A missing "url", a null payload or any failure in signing is caught here, so the
                // page still gets an answer, an empty or partly filled object.
                try {
                    String url = json.getString("url");
                    UserAccount account = new AccountManager(activity).loadAccount();
                    String token = account.getApiKey();
                    Map<String, String> tokenMap = SignatureUtils.sign(
                            url,
                            !account.hasApiKey() ? new AuthHeaderProvider(webView.getContext()).getFallbackKey() : new AuthHeaderProvider(webView.getContext()).getKey(),
                            token);
                    if (tokenMap != null) {
                        for (Map.Entry<String, String> entry : tokenMap.entrySet()) {
                            signatures.put(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i(logTag, "signature callback " + signatures.toString());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.respond(signatures);
                    }
                });
            }
        });

        // 支付
        registerHandler("payment", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                // orderPrice defaults to 0 when missing, and "type" is only forwarded when
                // present, so PayActivity sees no "type" extra otherwise. The page is answered
                // true as soon as the screen is launched, not when payment completes.
                Log.i(logTag, "payment " + data);
                Intent intent = new Intent(activity, PayActivity.class);
                final JSONObject dataJSON = (JSONObject) data;
                int orderPrice = dataJSON.optInt("orderPrice");
                String unionOrderSn = dataJSON.optString("unionOrderSn");
                intent.putExtra("totalShouldPayMoney", orderPrice);
                intent.putExtra("unionOrderSn", unionOrderSn);
                if (dataJSON.has("type")) {
                    intent.putExtra("type", dataJSON.optString("type"));
                }
                activity.startActivity(intent);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.respond(true);
                    }
                });
                if (finishOnJump)
                    activity.finish();
            }
        });

        // 打开链接
        registerHandler("browser", new WVJBWebViewClient.MessageHandler() {
            // "hiddenBar" must be exactly "1" to hide the bar; any other value, or none, shows it.
            // The page gets true even when "url" is empty and nothing opens.
            public void handle(Object data, ResponseCallback jsCallback) {
                final JSONObject dataJSON = (JSONObject) data;
                String openUrl = dataJSON.optString("url");
                Log.i(logTag, "open url : " + openUrl);
                if (!isStringEmpty(openUrl)) {
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", openUrl);
                    intent.putExtra("nobar", dataJSON.optString("hiddenBar", "").compareTo("1") == 0);
                    activity.startActivity(intent);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsCallback.respond(true);
                    }
                });
            }
        });

        // Broadcasts the profile change and answers with null, skipping the answer when no
        // callback was given.
        registerHandler("refreshAccount", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                activity.sendBroadcast(new Intent("com.hey.news.coin.android.profile_changed"));
                if (callback != null)
                    callback.respond(null);
            }
        });

        // The back target is saved before the login screen opens. REORDER_TO_FRONT brings an
        // existing login chooser forward instead of stacking another, and the result reaches the
        // hosting activity's onActivityResult with request code 969.
        registerHandler("login", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, final ResponseCallback callback) {
                Log.i(logTag, "login " + data);
                final JSONObject json = (JSONObject) data;
                AppWebViewClient.this.backUrl = json == null ? null : json.optString("back");
                Intent intent = new Intent(activity, LoginChooserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 969);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.respond(true);
                    }
                });
            }
        });

        // The payload replaces shareData as is, so it must be a JSONObject or null; the page gets
        // true.
        registerHandler("setShareData", new MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                Log.i(logTag, "setShareData " + data);
                AppWebViewClient.this.shareData = (JSONObject) data;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.respond(true);
                    }
                });
            }
        });

        // Without an api key it opens the login chooser and answers false. Otherwise "type" picks
        // the action: "timeline" and "friend" share directly, "all" shows the bottom share sheet;
        // any other or empty type does nothing, yet the page still gets true.
        registerHandler("share", new MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                Log.i(logTag, "direct share " + data);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!new AccountManager(activity).loadAccount().hasApiKey()) {
                            activity.startActivity(new Intent(activity, LoginChooserActivity.class));
                            callback.respond(false);
                        } else {
                            JSONObject json = (JSONObject) data;
                            String platform = json.optString("type");
                            if (!isStringEmpty(platform)) {
                                // Every field is read with optString, so missing ones reach the
                                // dialog as empty strings.
                                ShareDialog shareDialog = new ShareDialog(activity,
                                        R.layout.dialog_share,
                                        json.optString("title"),
                                        json.optString("desc"),
                                        json.optString("imgUrl"),
                                        json.optString("link"),
                                        json.optString("circle"),
                                        json.optString("imageTitle"),
                                        json.optString("imageData"),
                                        json.optString("base64Img")
                                );
                                shareDialog.setClipText(json.optString("clipData"));
                                // Routes the share result back into the page through
                                // shareCallback.
                                shareDialog.setCallback(shareCallback);
                                switch (platform) {
                                    case "timeline":
                                        shareDialog.shareToTimeline();
                                        break;
                                    case "friend":
                                        shareDialog.shareToFriend();
                                        break;
                                    case "all":
                                        shareDialog.getWindow().setGravity(Gravity.BOTTOM);
                                        // The copy option shows only when the payload sets "copy"
                                        // to true.
                                        shareDialog.setCopyVisible(json.optBoolean("copy", false));
                                        shareDialog.show();
                                        break;
                                }
                            }
                            callback.respond(true);
                        }
                    }
                });
            }
        });

        // Passes the payload and callback straight to the subclass, which owns the answer.
        registerHandler("rightBarStyle", new MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                Log.i(logTag, "rightBarStyle " + data);
                setRightBarStyle(data, callback);
            }
        });

        // Opens the image viewer with the "images" list at "index", which defaults to 0. Entries
        // that cannot be read as strings are skipped, and the viewer opens only if at least one
        // remains; the page gets no answer.
        registerHandler("preview", new WVJBWebViewClient.MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                if (data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    int index = json.optInt("index");
                    JSONArray array = json.optJSONArray("images");
                    if (array != null && array.length() > 0) {
                        ArrayList<String> images = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                images.add(array.getString(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (images.size() > 0) {
                            Intent it = new Intent(activity, PreviewActivity.class);
                            it.putStringArrayListExtra("images", images);
                            it.putExtra("index", index);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(it);
                        }
                    }
                }
            }
        });

        // Only reaches MainActivity hosts; in any other activity the message is ignored. A missing
        // "state" is read as false.
        registerHandler("refreshCartState", new MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                JSONObject json = (JSONObject) data;
                if (json != null) {
                    boolean logged = json.optBoolean("state");
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).onAccountStateChanged(logged);
                    }
                }
            }
        });

        // Decodes the base64 "image", saves it to the gallery under "qr_" plus the user id, and
        // then copies "content" to the clipboard. If decoding yields no bitmap, nothing is saved,
        // copied or shown.
        registerHandler("saveImage", new MessageHandler() {
            @Override
            public void handle(Object data, ResponseCallback callback) {
                JSONObject json = (JSONObject) data;
                if (json != null) {
                    String name = "qr_" + new AccountManager(activity).loadAccount().getUserId();
                    String img = json.optString("image");
                    String clip = json.optString("content");
                    if (!isStringEmpty(img)) {
                        byte[] bytes = Base64Utils.decode(img);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            String fmt = json.optString("format");
                            // A missing or empty "format" falls back to "image/jpeg".
                            if (isStringEmpty(fmt)) {
                                fmt = "image/jpeg";
                            }
                            PreviewActivity.insertImage(activity.getContentResolver(), bitmap, name, name, fmt);
                            showToast(activity, R.string.image_saved_2_gallery);

                            // The copy happens only after a successful save, so clip text alone
                            // does nothing.
                            if (!isStringEmpty(clip)) {
                                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(clip);
                                showToast(activity, R.string.save_to_clipboard);
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Hook for the "rightBarStyle" handler; the subclass must answer the page through the callback
     * if an answer is expected.
     */
    public abstract void setRightBarStyle(Object data, ResponseCallback callback);

    /**
     * The result string is placed in the script unquoted, so it must already be a valid JavaScript
     * expression: an s of "1" runs javascript:shareCallback(1).
     */
    private ShareDialog.ShareCallback shareCallback = new ShareDialog.ShareCallback() {
        @Override
        public void onResult(String s) {
            webView.loadUrl("javascript:shareCallback(" + s + ")");
        }
    };

    /**
     * Centered confirm dialog for a JavaScript confirm; the title is hidden and only the message
     * shows, scrollable when long. The cancel button calls result.cancel and OK calls
     * result.confirm, each after dismissing.
     */
    public void showConfirmDialog(WebView view, String url, String message, final JsResult result) {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.findViewById(R.id.text_dialog_title).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.text_dialog_content)).setText(message);
        ((TextView) dialog.findViewById(R.id.text_dialog_content)).setMovementMethod(new ScrollingMovementMethod());
        // Shown before the listeners are set; the views already exist from setContentView, so the
        // buttons can be wired after show.
        dialog.show();

        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                result.cancel();
            }
        });
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                result.confirm();
            }
        });
    }

    /**
     * Alert dialog for a JavaScript alert that cannot be dismissed by back or an outside touch, so
     * the OK button is the only way out and always confirms the result.
     */
    public void showAlertDialog(WebView view, String url, String message, final JsResult result) {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window dw = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dw.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The offset is 100 density-independent pixels turned into pixels, e.g. density 3.0 places
        // the dialog 300 px below the top.
        layoutParams.y = (int) (100 * activity.getResources().getDisplayMetrics().density);
        // Unlike the other dialogs, the changed attributes are set back on the window explicitly,
        // applying the top offset.
        dw.setAttributes(layoutParams);
        ((TextView) dialog.findViewById(R.id.text_dialog_content)).setText(message);
        ((TextView) dialog.findViewById(R.id.text_dialog_content)).setMovementMethod(new ScrollingMovementMethod());
        dialog.show();
        // The cancel button and its divider are hidden after show so only the relabeled OK button
        // remains.
        dialog.findViewById(R.id.btn_dialog_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.v_line).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.btn_dialog_ok)).setText("知道了");
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.confirm();
                dialog.dismiss();
            }
        });
    }

}
