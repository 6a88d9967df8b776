/*
 * Hosts one web page in a WebView, which opens only once the stored account has an API key, and
 * adds a toolbar, pull-to-refresh, a progress bar and a JavaScript bridge. onCreate wires the
 * views, an AppWebViewClient subclass and a WebChromeClient. The first handles page events and the
 * toolbar, back and refresh requests the page makes; the second handles fullscreen video, JS
 * dialogs, titles, progress and file uploads. For an upload, the page's ValueCallback is kept in a
 * field while a picker or camera activity runs, and onActivityResult routes the result by request
 * code: 699 for gallery or file picks, 996 for camera captures and 9966 for login. Login changes
 * also arrive as broadcasts through LoginStateReceiver, and a post-login destination held on the
 * bridge is opened on resume and survives recreation through the saved instance state. Teardown
 * runs in onPause when finishing and otherwise in onDestroy, with a null webView marking it as
 * done.
 */
package com.miratec.soiree.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.Router;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.net.NetUtils;
import com.miratec.soiree.view.xrefreshview.XRefreshView;
import com.miratec.soiree.view.xrefreshview.share.ShareDialog;
import com.miratec.soiree.webview.AppWebViewClient;
import com.miratec.soiree.webview.CustomWebView;
import com.miratec.soiree.webview.WVJBWebViewClient;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HeyActivity extends BaseActivity {

    protected CustomWebView webView;
    private View customView;
    private TextView titleView;
    private Toolbar toolbar;
    private WebChromeClient chromeClient;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    /**
     * Raw type so it can carry either a ValueCallback<Uri[]> or a single-Uri callback;
     * onActivityResult picks the value shape by SDK level.
     */
    private ValueCallback filePathCallback;
    /**
     * Absolute path of the file the camera app is asked to write; set before the capture starts
     * and read back under request 996.
     */
    private String cameraImagePath;
    private static final String TAG = WebActivity.class.getName();
    /**
     * Set by onReceivedError and cleared by onNoNetRefresh; onPageFinished and onReceivedTitle
     * check it to choose between the page content and the failure title.
     */
    private boolean loadFailed;
    private XRefreshView refreshView;
    private ProgressBar progressBar;
    /**
     * Besides page events, the bridge carries shareData for the share menu and backUrl for the
     * post-login redirect.
     */
    private AppWebViewClient jsBridge;
    private AccountManager loginManager;

    /**
     * Registered in onCreate for the logout, login and close-webview actions.
     */
    LoginStateReceiver loginReceiver = new LoginStateReceiver();
    /**
     * The toolbar's logo view, located by its content description; stays null if no view matched.
     */
    private View closeButton;

    /**
     * The dialog's result is placed unquoted into a javascript: URL, so the page gets it as a JS
     * expression: a result of {"ok":1} runs shareCallback({"ok":1}) in the page.
     */
    private ShareDialog.ShareCallback shareCallback = new ShareDialog.ShareCallback() {
        @Override
        public void onResult(String result) {
            webView.loadUrl("javascript:shareCallback("+result+")");

        }
    };

    /**
     * Attached to the second toolbar menu item by setRightBarStyle when the page asks for the
     * share style.
     */
    MenuItem.OnMenuItemClickListener shareMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // A tap without an API key opens the login chooser and is consumed; no dialog is
            // shown.
            if(!loginManager.loadAccount().hasApiKey()) {
                startActivity(new Intent(HeyActivity.this,LoginChooserActivity.class));
                return true;
            }
            // shareData is filled from the page through the bridge; while it is null the click
            // falls through and returns false.
            if(jsBridge.shareData!=null) {
                try {
                    JSONObject obj = jsBridge.shareData;
                    // optString returns an empty string for missing keys, so the dialog gets
                    // non-null text for every field.
                    ShareDialog shareDialog = new ShareDialog(HeyActivity.this, R.layout.dialog_share,
                            obj.optString("title"),
                            obj.optString("desc"),
                            obj.optString("imgUrl"),
                            obj.optString("link"),
                            obj.optString("circle"),
                            obj.optString("imageTitle"),
                            obj.optString("imageData"),
                            obj.optString("base64Img"));
                    // The copy option stays hidden unless the page sets copy to true.
                    shareDialog.setCopyVisible(obj.optBoolean("copy",false));
                    shareDialog.setClipText(obj.optString("clipData"));
                    shareDialog.setCallback(shareCallback);
                    shareDialog.getWindow().setGravity(Gravity.BOTTOM);
                    shareDialog.show();

                    return true;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    } ;

    /**
     * When cancelled, the dialog finishes the calling activity only if finishOnCancel is set. The
     * settings button opens the app-settings screen with request code 1, which reaches this
     * class's onActivityResult only as the default case. setCancelable(false) forces a button
     * choice.
     */
    public static void showPermissionDialog(final Activity activity, int message, final boolean finishOnCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.request_permission)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(finishOnCancel) {
                            activity.finish();
                        }
                    }
                })
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        activity.startActivityForResult(intent, 1);
                    }
                })
                .setMessage(message)
                .setCancelable(false)
                .create().show();
    }

    private void showImageChooser() {
        // Index 0 is take a photo and index 1 is choose from the album; onClick branches on that
        // index.
        String[] items = new String[]{"拍照", "从相册选择"};
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            int result = ContextCompat.checkSelfPermission(HeyActivity.this, Manifest.permission.CAMERA);
                            if(result == PackageManager.PERMISSION_GRANTED) {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The capture is written to the external cache under a
                                // millisecond-timestamp name, for example <cache>/<millis>.jpg.
                                cameraImagePath = getExternalCacheDir().getPath();
                                cameraImagePath += "/"+System.currentTimeMillis()+".jpg";
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
                                // 996 is also the code for the permission request below; here it
                                // tags the capture result for onActivityResult.
                                startActivityForResult(cameraIntent, 996);

                            } else {

                                // shouldShowRequestPermissionRationale is true after an earlier
                                // denial. The saved flag records that a denial happened, so a
                                // later false can be told apart from a first-time request.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(HeyActivity.this, Manifest.permission.CAMERA)) {
                                    getSharedPreferences("camera_permission", MODE_PRIVATE).edit()
                                            .putBoolean("show", true).commit();
                                    ActivityCompat.requestPermissions(HeyActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            996);
                                } else {

                                    // A false rationale with the flag set is taken to mean the
                                    // prompt can no longer appear, so the user is sent to
                                    // settings; without the flag this is treated as a first
                                    // request and the system prompt is shown.
                                    boolean show = getSharedPreferences("camera_permission", MODE_PRIVATE)
                                            .getBoolean("show", false);
                                    if(show) {
                                        showPermissionDialog(HeyActivity.this, R.string.request_camera_permission, false);

                                    } else {
                                        ActivityCompat.requestPermissions(HeyActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                996);

                                    }
                                }
                                // The pending upload is answered with null right away, so the
                                // page's chooser completes empty and the user has to try again
                                // once permission is granted.
                                if(filePathCallback != null) {
                                    filePathCallback.onReceiveValue(null);
                                }
                            }
                        } else {
                            // The album branch accepts any image MIME type and shares request code
                            // 699 with the system file chooser.
                            Intent albumIntent = new Intent();
                            albumIntent.setAction(Intent.ACTION_GET_CONTENT);
                            albumIntent.setType("image/*");
                            startActivityForResult(albumIntent, 699);
                        }

                    }
                }).setCancelable(true).create();
        // Dismissing the menu without a choice still completes the page's pending upload, with
        // null.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if(filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Empty per-page hooks, chosen by URL substring in onPageStarted.
     */
    private void onDefaultPageStarted() {

    }

    private void onPartnerRankPageStarted() {
    }

    private void onFollowerRankPageStarted() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        // The nobar extra hides the toolbar, but it is still installed as the action bar and
        // configured below.
        boolean nobar = getIntent().getBooleanExtra("nobar", false);
        loginManager = new AccountManager(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(nobar) {
            toolbar.setVisibility(View.GONE);
        }

        toolbar.setTitle("");
        titleView = (TextView) findViewById(R.id.toolbar_center_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);
        toolbar.setLogo(R.drawable.close_webview);
        toolbar.setLogoDescription("关闭");
        ArrayList<View> views = new ArrayList<>();
        // Toolbar creates its logo view internally, so the only handle on it here is a search by
        // content description.
        toolbar.findViewsWithText(views, "关闭", TextView.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if(views.size() > 0) {
            closeButton = views.get(0);
            // Kept hidden until the page has back history; setCanGoBack toggles it.
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // 6dp padding and a -16dp shift are converted to pixels; at density 3.0 that gives
            // 18px padding and a -48px shift.
            float density = getResources().getDisplayMetrics().density;
            int padding = (int) (6*density);
            closeButton.setPadding(padding,padding,padding,padding);
            closeButton.setTranslationX(-16*density);
        }


        progressBar = ((ProgressBar)findViewById(R.id.webview_progressbar));
        // Drawn over the WebView; the 0 to 100 range matches the progress values from
        // WebChromeClient.
        progressBar.bringToFront();
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);

        // Unregistered in onPause when the activity is finishing, else in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hey.news.coin.android.user_logout");
        filter.addAction("com.hey.news.coin.android.user_logined");
        filter.addAction("com.hey.news.coin.android.close_webview");
        registerReceiver(loginReceiver,filter);
        webView = (CustomWebView) findViewById(R.id.swipe_target);

        refreshView = (XRefreshView) findViewById(R.id.swiper);
        // A pull calls reloadWebView rather than a plain reload, so the user agent is rebuilt on
        // every refresh.
        refreshView.setAutoRefresh(false);
        refreshView.setPullRefreshEnable(true);
        refreshView.setMoveForHorizontal(true);
        refreshView.setXRefreshViewListener(new XRefreshView.RefreshListener() {

            @Override
            public void onRefresh() {
                reloadWebView();
            }
        });
        // Overrides both the bridge callbacks the page calls and standard WebViewClient events.
        jsBridge = new AppWebViewClient(webView,this,true) {

            @Override
            public void setRightBarStyle(Object data, WVJBWebViewClient.ResponseCallback callback) {
                // The style is mapped to a code: "" gives 0 and hides both items, "share" gives 1
                // and shows item 1 as share, and anything else gives -1 and leaves the menu
                // unchanged. A missing style key throws JSONException, which also leaves the menu
                // as it is. Indices 0 and 1 need menu_base to hold at least two items.
                int visibility = 0;
                JSONObject param = (JSONObject) data;
                try {
                    String style = param.getString("style");
                    if(style != null) {
                        switch (style) {
                            case "":
                                visibility = 0;
                                break;
                            case "share":
                                visibility = 1;
                                break;
                            default:
                                visibility = -1;
                        }
                        switch (visibility) {
                            case 0:
                                toolbar.getMenu().getItem(0).setVisible(false);
                                toolbar.getMenu().getItem(1).setVisible(false);
                                break;
                            case 1:
                                toolbar.getMenu().getItem(0).setVisible(false);
                                toolbar.getMenu().getItem(1).setVisible(true);
                                toolbar.getMenu().getItem(1).setIcon(R.drawable.share_selector);
                                toolbar.getMenu().getItem(1).setOnMenuItemClickListener(shareMenuListener);
                                toolbar.getMenu().getItem(1).setTitle("分享");
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The page is answered with true on the UI thread whether or not a style was
                // applied.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.respond(true);
                    }
                });
            }

            @Override
            public void setCanGoBack(final boolean canback) {
                // View changes are posted to the UI thread, where view properties must be set; the
                // close button shows only while there is history.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(canback ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            public void setRefreshEnabled(final boolean enable) {
                // The pull gesture and the view's enabled state are switched together.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.setPullRefreshEnable(enable);
                        refreshView.setEnabled(enable);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG,"onPageFinished");

                // The refresh spinner stops whether the load succeeded or failed.
                refreshView.stopRefresh();
                if(!loadFailed) {
                    noNetView.setVisibility(View.GONE);
                    loadFailed = false;
                    webView.setVisibility(View.VISIBLE);
                    // The title is skipped when the URL ends with it; for example, a URL ending in
                    // index.html with the title index.html keeps the current title.
                    if(!webView.getUrl().endsWith(webView.getTitle())) {
                        titleView.setText(webView.getTitle());

                    }

                } else {
                    titleView.setText("加载失败");
                }
                // Re-evaluated after each load so the close button follows the history.
                setCanGoBack(webView.canGoBack());
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG,"onReceivedError");

                // Hides the page and shows the inherited noNetView; loadFailed then makes
                // onPageFinished show the failure title.
                webView.setVisibility(View.GONE);
                loadFailed = true;

                noNetView.setVisibility(View.VISIBLE);
                refreshView.stopRefresh();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
                // A certificate error cancels the load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Runs before the new navigation is added, so it reflects the history as it
                // stands.
                setCanGoBack(webView.canGoBack());
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                // Dispatches by URL substring; every branch is currently an empty hook.
                if(url.contains("/action/partner/rank.html")) {
                    onPartnerRankPageStarted();
                } else if(url.contains("/action/follower/rank.html")) {
                    onFollowerRankPageStarted();
                } else {
                    onDefaultPageStarted();
                }

                Log.d(TAG,"onPageStarted");
            }


        };

        webView.setWebViewClient(jsBridge);
        // Kept in a field so exitCustomView can call onHideCustomView directly.
        webView.setWebChromeClient(chromeClient = new WebChromeClient() {

            // Inflated on first request and reused afterwards.
            private View loadingView;

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                // Only one fullscreen view is shown at a time; a second request is dismissed at
                // once through its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                webView.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customViewCallback = callback;
                // Fullscreen forces landscape; onHideCustomView restores portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Portrait is restored before the null check, so it applies even when no custom
                // view is showing.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (customView == null)
                    return;

                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);
                customView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                customViewContainer.removeView(customView);
                // The WebView is told the view is gone; clearing the field then makes
                // hasCustomView return false.
                customViewCallback.onCustomViewHidden();
                customView = null;
            }

            @Override
            public View getVideoLoadingProgressView() {
                if (loadingView == null) {
                    LayoutInflater inflater = LayoutInflater.from(HeyActivity.this);
                    loadingView = inflater.inflate(R.layout.video_progress, null);
                }
                return loadingView;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // Returning true tells the WebView that the bridge dialog will complete the
                // JsResult.
                jsBridge.showAlertDialog(view,url,message, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                jsBridge.showConfirmDialog(view,url,message, result);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

                super.onReceivedTitle(view,title);
                // Uses the same URL-suffix filter as onPageFinished; while loadFailed is set, the
                // failure text replaces the page title.
                if(!view.getUrl().endsWith(title)) {
                    if(loadFailed) {
                        titleView.setText("加载失败");
                    } else {
                        titleView.setText(title);
                    }
                    onPageTitleChanged(webView.getUrl(), title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Forwards the WebView's 0 to 100 progress.
                updateProgress(newProgress);
            }

            // For Android  >= 5.0
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d(TAG,"onShowFileChooser "+fileChooserParams.isCaptureEnabled());
                // Stored for showImageChooser and onActivityResult, which complete it and clear
                // it.
                HeyActivity.this.filePathCallback = filePathCallback;
                if(fileChooserParams.isCaptureEnabled()) {
                    String[] types = fileChooserParams.getAcceptTypes();
                    if(types != null && types.length > 0) {
                        for(String type : types) {
                            if(type.contains("image")) {
                                showImageChooser();
                                return true;
                            }
                        }
                    }
                }
                // The chooser intent is built from the page's parameters and tagged 699.
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, 699);
                return true;
            }
        });

        // Restores the post-login destination that onSaveInstanceState stored.
        if(savedInstanceState != null) {
            String loginCallBack = savedInstanceState.getString("loginCallBack");
            jsBridge.backUrl = loginCallBack;
        }
        String title = getIntent().getStringExtra("title");


        if(AndroidUtilsKt.isStringEmpty("https://m.webapp.example/index.html")) {
            finish();
        } else {

            if(!AndroidUtilsKt.isStringEmpty(title)) {
                titleView.setText(title);
            }
            // Without an API key the page is not loaded here; onActivityResult loads it under 9966
            // after login.
            if (loginManager.loadAccount().hasApiKey()) {
                webView.loadUrl("https://m.webapp.example/index.html");
            } else {
                showToast("请先登录");
                startActivityForResult(new Intent(this, LoginChooserActivity.class), 9966);
            }
        }
    }

    private void reloadWebView() {
        WebSettings webSettings = webView.getSettings();

        // The user agent is rebuilt on each call, in the form CustomWebView.USER_AGENT, then "|",
        // then NetUtils.getUserAgent.
        webSettings.setUserAgentString(CustomWebView.USER_AGENT+"|"+ NetUtils.getUserAgent(HeyActivity.this));
        webView.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onactivityResult");
        switch (requestCode) {
            case 699:
                // A success with data returns the picked URI; a success without data, a cancel or
                // a failure returns null.
                if(resultCode == Activity.RESULT_OK && filePathCallback != null) {
                    if(data != null && data.getData() != null) {
                        // Lollipop and later expect a Uri array; earlier versions expect a single
                        // Uri.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            filePathCallback.onReceiveValue(new Uri[] { data.getData() });
                        } else {
                            filePathCallback.onReceiveValue(data.getData());
                        }
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                // Cleared so a finished callback is not answered a second time.
                filePathCallback = null;

                break;
            case 996:

                if(filePathCallback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The capture was written to cameraImagePath, so its file URI is returned
                        // rather than the intent data.
                        Uri imageUri = Uri.fromFile(new File(cameraImagePath));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            filePathCallback.onReceiveValue(new Uri[] { imageUri });
                        } else {
                            filePathCallback.onReceiveValue(imageUri);
                        }
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                }
                filePathCallback = null;

                break;
            case 9966:
                // The login chooser keeps reopening until an API key exists; once it does, the
                // page loads.
                if (loginManager.loadAccount().hasApiKey()) {
                    webView.loadUrl("https://m.webapp.example/index.html");
                } else {
                    showToast("请先登录");
                    startActivityForResult(new Intent(this, LoginChooserActivity.class), 9966);
                }
                break;
            default:
                break;
        }
    }

    public void updateProgress(int progress) {

        // Progress of 0 or 100 hides the bar; for example, 45 shows it at 45 percent.
        if(progress==progressBar.getMax() || progress==0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    @Override
    protected void onNoNetRefresh() {
        // The failure flag is cleared before reloading, so onPageFinished can show the page again.
        loadFailed = false;
        reloadWebView();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then walks the WebView history, and only then
        // finishes.
        if(hasCustomView())
            exitCustomView();
        else if(webView.canGoBack()) {
            webView.goBack();
        } else super.onBackPressed();
    }

    @Override
    protected void onResume() {

        super.onResume();
        webView.onResume();

        // The destination is opened only once an API key exists; http URLs load in place and
        // anything else goes to Router. It is cleared afterwards so it fires once.
        if(loginManager.loadAccount().hasApiKey() && !AndroidUtilsKt.isStringEmpty(jsBridge.backUrl)) {
            if(jsBridge.backUrl.startsWith("http")) {
                webView.loadUrl(jsBridge.backUrl);
            } else {
                Router.getInstance().open(jsBridge.backUrl);
            }
            jsBridge.backUrl = null;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted under loginCallBack so a pending redirect survives activity recreation.
        if(jsBridge != null && !AndroidUtilsKt.isStringEmpty(jsBridge.backUrl)) {
            outState.putString("loginCallBack",jsBridge.backUrl);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        webView.onPause();
        // Teardown happens only when finishing, so an ordinary pause keeps the page. Setting
        // webView to null marks it as done, so onDestroy skips its own teardown and the receiver
        // is not unregistered twice.
        if (isFinishing()) {
            if (hasCustomView())
                exitCustomView();

            unregisterReceiver(loginReceiver);
            if(webView != null) {
                // The WebView is detached from its parent before destroy is called.
                webView.removeAllViews();
                ((ViewGroup)webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A finish() while already paused, or a destroy without finishing, skips onPause's teardown.
        if (webView != null) {
            unregisterReceiver(loginReceiver);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu);

        // Every item starts hidden; setRightBarStyle reveals items when the page asks for them.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return true;
    }

    private void onPageTitleChanged(String url,String title) {

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * True while a fullscreen view from onShowCustomView is attached.
     */
    public boolean hasCustomView() {

        return customView!=null;
    }

    /**
     * Goes through the chrome client so an exit started by the app runs the same cleanup as one
     * started by the WebView.
     */
    public void exitCustomView() {

        chromeClient.onHideCustomView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }


    /**
     * A login reloads the page so the user agent and session are refreshed; a close or a logout
     * finishes the activity.
     */
    class LoginStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.hey.news.coin.android.user_logined":
                    reloadWebView();
                    break;
                case "com.hey.news.coin.android.close_webview":
                    finish();
                    break;
                case "com.hey.news.coin.android.user_logout":
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
