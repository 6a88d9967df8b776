/*
 * Shows one web page in a WebView, with a custom toolbar, pull-to-refresh, image upload pickers,
 * fullscreen video and a share menu. onCreate reads the "url", "title" and "nobar" extras and
 * finishes at once when the url is empty. Otherwise it registers a broadcast receiver and wires a
 * page client and a chrome client; their callbacks drive the title, progress bar, close button,
 * toolbar colours and error view. File uploads flow from onShowFileChooser, through
 * showImagePicker or a system chooser, into onActivityResult, which answers the stored callback
 * and then drops it. A pending login return address held by the page client is replayed in
 * onResume and kept across recreation through the saved state.
 */
package com.miratec.soiree.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.view.Window;
import android.view.WindowManager;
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

public class WebActivity extends BaseActivity {
    private static final String TAG = WebActivity.class.getName();
    private Toolbar toolbar;
    private TextView titleView;
    private CustomWebView webView;
    private XRefreshView refreshView;
    private WebChromeClient chromeClient;
    private ProgressBar progressBar;
    private AppWebViewClient webViewClient;
    private View closeView;
    /**
     * Set by onReceivedError and cleared only by onNoNetRefresh; while it is true, finished pages
     * and received titles show the failure title instead of the page's own.
     */
    private boolean loadFailed;
    /**
     * Raw type because it holds the Uri-array callback from onShowFileChooser, while
     * onActivityResult hands it a single Uri below Lollipop; onActivityResult sets it back to null
     * after answering.
     */
    private ValueCallback filePathCallback;
    private AccountManager userManager;
    private WebChromeClient.CustomViewCallback customViewCallback; // 全屏回调监听器
    private View customView; // 当前全屏视图
    private FrameLayout customViewContainer; // 内容容器[全屏时隐藏网页内容，然后将webView全屏内容放到这个容器]
    /**
     * Absolute path of the file the camera app is asked to write; onActivityResult reads it back
     * for request code 996.
     */
    private String cameraImagePath;
    /**
     * Listens for logout, login and close broadcasts, and is registered in onCreate only when a
     * url was given.
     */
    ActionReceiver actionReceiver = new ActionReceiver();
    private ShareDialog.ShareCallback shareListener = new ShareDialog.ShareCallback() {
        @Override
        public void onResult(String res) {
            // The result string is spliced into the script unquoted, so the page's shareCallback
            // gets it as a JavaScript expression, not as a string literal.
            webView.loadUrl("javascript:shareCallback(" + res + ")");
        }
    };

    MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true when the click was handled, either by opening the login chooser for a
            // user without an API key or by showing the share dialog. A logged-in user on a page
            // that has not supplied share data, or a failure while building the dialog, yields
            // false.
            boolean ret = false;
            //分享开关 只有登录了才能分享
            if (!userManager.loadAccount().hasApiKey()) {
                startActivity(new Intent(WebActivity.this, LoginChooserActivity.class));
                ret = true;
            }else if (webViewClient.shareData != null){
                try {
                    // Every field is read with optString, so a missing key becomes an empty string
                    // instead of throwing; "copy" defaults to false.
                    JSONObject share = webViewClient.shareData;
                    ShareDialog shareDialog = new ShareDialog(WebActivity.this,
                            R.layout.dialog_share, share.optString("title"), share.optString("desc"), share.optString("imgUrl"),
                            share.optString("link"), share.optString("circle"), share.optString("imageTitle"),
                            share.optString("imageData"), share.optString("base64Img"));
                    shareDialog.setCopyVisible(share.optBoolean("copy", false));
                    shareDialog.setClipText(share.optString("clipData"));
                    shareDialog.setCallback(shareListener);
                    shareDialog.getWindow().setGravity(Gravity.BOTTOM);
                    shareDialog.show();
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
    };


    /**
     * Offers camera capture or a gallery pick for a page's image upload. Each choice and each
     * cancel must answer filePathCallback, because the page waits on it: the camera and gallery
     * results are answered in onActivityResult, while a missing permission or a cancelled dialog
     * answers null here.
     */
    private void showImagePicker() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        if (which == 0) {
                            if (ContextCompat.checkSelfPermission(WebActivity.this,
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                // A rationale is wanted only after the user has denied once, and
                                // the "show" flag records that. A later denial with no rationale
                                // then opens the app's own permission dialog instead of another
                                // system request.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(WebActivity.this,
                                        Manifest.permission.CAMERA)) {
                                    SharedPreferences prefs = getSharedPreferences("camera_permission", MODE_PRIVATE);
                                    prefs.edit().putBoolean("show", true).commit();
                                    ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.CAMERA}, 996);
                                } else {
                                    SharedPreferences prefs = getSharedPreferences("camera_permission", MODE_PRIVATE);
                                    if (prefs.getBoolean("show", false)) {
                                        HeyActivity.showPermissionDialog(WebActivity.this, R.string.request_camera_permission, false);
                                    } else {
                                        ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.CAMERA}, 996);
                                    }
                                }
                                // The upload is abandoned with null on every permission path, so
                                // the user has to start it again once access is granted.
                                if (filePathCallback != null) {
                                    filePathCallback.onReceiveValue(null);
                                }
                            } else {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraImagePath = getExternalCacheDir().getPath();
                                // The name is the current time in milliseconds plus ".jpg" in the
                                // external cache directory, e.g. ".../cache/1234567890.jpg".
                                cameraImagePath = cameraImagePath + "/" + System.currentTimeMillis() + ".jpg";
                                // A file Uri is passed as EXTRA_OUTPUT, so the camera writes the
                                // photo to that path and the result intent is not needed to find
                                // it.
                                Uri imageUri = Uri.fromFile(new File(cameraImagePath));
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(cameraIntent, 996);
                            }
                        } else {
                            // Uses request code 699, the same one as the browser's own chooser, so
                            // both are answered by one branch of onActivityResult.
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            WebActivity.this.startActivityForResult(intent, 699);
                        }
                    }
                })
                .setCancelable(true)
                .create();
        // Cancelling by back press or an outside touch answers null, so the page's upload request
        // does not stay pending.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Light theme for any url that does not match either rank page, as chosen in onPageStarted.
     * Clearing the system-bar flag hands status bar drawing back to the theme.
     */
    private void applyDefaultToolbar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        titleView.setTextColor(getResources().getColor(R.color.textColor));
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setLogo(R.drawable.close_webview);
        getWindow().getDecorView().invalidate();
    }

    private void applyRedToolbar() {
        // The status bar colour is set only on Lollipop and later, where the window can draw
        // system bar backgrounds. The toolbar is recoloured on every version, and white back and
        // close icons keep contrast on red.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#d53e37"));
        }
        toolbar.setBackgroundColor(Color.parseColor("#d53e37"));
        titleView.setTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.icon_back_w);
        toolbar.setLogo(R.drawable.close_webview_w);
        getWindow().getDecorView().invalidate();
    }

    /**
     * Same steps as applyRedToolbar but in black, used for urls containing
     * "/action/follower/rank.html".
     */
    private void applyBlackToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#000000"));
        }
        toolbar.setBackgroundColor(Color.parseColor("#000000"));
        titleView.setTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.icon_back_w);
        toolbar.setLogo(R.drawable.close_webview_w);
        getWindow().getDecorView().invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        boolean nobar = getIntent().getBooleanExtra("nobar", false);
        userManager = new AccountManager(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With "nobar" the toolbar is hidden but still installed as the action bar below, so the
        // menu and title calls keep working.
        if (nobar) {
            toolbar.setVisibility(View.GONE);
        }
        toolbar.setTitle("");
        titleView = (TextView) findViewById(R.id.toolbar_center_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.onBackPressed();
            }
        });
        toolbar.setLogo(R.drawable.close_webview);
        // Toolbar gives no direct handle on its logo view, so a content description is set and
        // then searched for to find that view and turn it into the close button.
        toolbar.setLogoDescription("关闭");
        ArrayList<View> close = new ArrayList<>();
        toolbar.findViewsWithText(close, "关闭", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (close.size() > 0) {
            closeView = close.get(0);
            // Hidden until the page client reports history to go back to. Tapping it finishes the
            // activity outright, while the navigation icon steps back through page history first.
            closeView.setVisibility(View.GONE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebActivity.this.finish();
                }
            });
            // Padding and shift are in dp: at density 3 the padding is 18 px on each side and the
            // view moves 48 px left.
            float density = getResources().getDisplayMetrics().density;
            int paddingSize = (int) (6 * density);
            closeView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            closeView.setTranslationX(-16 * density);
        }

        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        progressBar.bringToFront();
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        if (AndroidUtilsKt.isStringEmpty(url)) {
            // With no url nothing else is set up, and webView stays null; onDestroy's null check
            // then also skips unregistering the receiver that was never registered.
            finish();
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.hey.news.coin.android.user_logout");
            intentFilter.addAction("com.hey.news.coin.android.user_logined");
            intentFilter.addAction("com.hey.news.coin.android.close_webview");
            // Registered only on this branch. It is unregistered in `onPause` when the activity is
            // finishing, else in `onDestroy`.
            registerReceiver(actionReceiver, intentFilter);
            if (!AndroidUtilsKt.isStringEmpty(title)) {
                titleView.setText(title);
            }

            webView = (CustomWebView) findViewById(R.id.swipe_target);
            refreshView = (XRefreshView) findViewById(R.id.swiper);
            refreshView.setAutoRefresh(false);
            refreshView.setPullRefreshEnable(true);
            refreshView.setMoveForHorizontal(true);
            // Pull-to-refresh reloads through reloadWithUserAgent, so each manual refresh also
            // rebuilds the user agent string.
            refreshView.setXRefreshViewListener(new XRefreshView.RefreshListener() {
                @Override
                public void onRefresh() {
                    reloadWithUserAgent();
                }
            });

            // Inside this client, webView is the client's own WebView field
            webViewClient = new AppWebViewClient(webView, this, true) {
                @Override
                public void setRightBarStyle(Object style, final WVJBWebViewClient.ResponseCallback callback) {
                    JSONObject jsonStyle = (JSONObject) style;
                    try {
                        // Only two styles are handled: "" hides both menu items and "share" turns
                        // item 1 into the share button; any other value leaves the menu as it is.
                        // A missing "style" key throws JSONException, which is printed, and the
                        // callback is still answered.
                        switch (jsonStyle.getString("style")) {
                            case "":
                                // Items 0 and 1 come from menu_base, which onCreateOptionsMenu
                                // inflates with every item hidden.
                                toolbar.getMenu().getItem(0).setVisible(false);
                                toolbar.getMenu().getItem(1).setVisible(false);
                                break;
                            case "share":
                                toolbar.getMenu().getItem(0).setVisible(false);
                                toolbar.getMenu().getItem(1).setVisible(true);
                                toolbar.getMenu().getItem(1).setIcon(R.drawable.share_selector);
                                toolbar.getMenu().getItem(1).setOnMenuItemClickListener(menuClickListener);
                                toolbar.getMenu().getItem(1).setTitle("分享");
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The bridge reply is posted to the UI thread and always reports true, whether
                    // or not a style was applied.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            callback.respond(true);
                        }
                    });
                }

                @Override
                public void setCanGoBack(final boolean back) {
                    // Shows the close button only when the WebView has history, so on the first
                    // page only the back arrow is shown, and it leaves the activity.
                    WebActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeView.setVisibility(back ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                @Override
                public void setRefreshEnabled(final boolean enabled) {
                    WebActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both the pull gesture and the view itself are toggled, so a page can
                            // turn refreshing off completely.
                            refreshView.setPullRefreshEnable(enabled);
                            refreshView.setEnabled(enabled);
                        }
                    });
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "onPageFinished");
                    // Ends any running pull-refresh spinner whether the load succeeded or not.
                    refreshView.stopRefresh();
                    if (!loadFailed) {
                        noNetView.setVisibility(View.GONE);
                        loadFailed = false;
                        webView.setVisibility(View.VISIBLE);
                        // A title equal to the end of the address is not shown: a url ending in
                        // "a.html" with title "a.html" keeps the title from the intent or from an
                        // earlier page.
                        if (!webView.getUrl().endsWith(webView.getTitle())) {
                            titleView.setText(webView.getTitle());
                        }
                    } else {
                        titleView.setText("加载失败");
                    }
                    // Refreshes the close button after every load, since shouldOverrideUrlLoading
                    // runs before the new page enters history.
                    setCanGoBack(webView.canGoBack());
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.d(TAG, "onReceivedError");
                    // Hides the page and shows the no-network view; the flag keeps onPageFinished
                    // and onReceivedTitle from restoring the page until onNoNetRefresh clears it.
                    webView.setVisibility(View.GONE);
                    loadFailed = true;
                    noNetView.setVisibility(View.VISIBLE);
                    refreshView.stopRefresh();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error aborts that load without asking the user.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    setCanGoBack(webView.canGoBack());
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The theme is chosen by substring, so query strings or fragments after the
                    // path still match.
                    if (url.contains("/action/partner/rank.html")) {
                        applyRedToolbar();
                    } else if (url.contains("/action/follower/rank.html")) {
                        applyBlackToolbar();
                    } else {
                        applyDefaultToolbar();
                    }
                    Log.d(TAG, "onPageStarted");
                }
            };
            webView.setWebViewClient(webViewClient);
            chromeClient = new WebChromeClient() {
                // Inflated on first request and reused for later videos.
                private View progressView;

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // 如果已有全屏视图，立即结束新的全屏请求
                    if (customView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    // The view is kept so a back press or exitFullscreen can undo it, and
                    // landscape is forced while it is shown.
                    customView = view;
                    webView.setVisibility(View.GONE);
                    customViewContainer.setVisibility(View.VISIBLE);
                    customViewContainer.addView(customView);
                    customViewCallback = callback;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                //隐藏视频全屏
                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                    // Portrait is requested even when no custom view was shown, so exitFullscreen
                    // always leaves the activity in portrait.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (customView == null) {
                        return;
                    } else {
                        // 还原webview
                        webView.setVisibility(View.VISIBLE);
                        customViewContainer.setVisibility(View.GONE);
                        customView.setVisibility(View.GONE);
                        customViewContainer.removeView(customView);
                        // Telling the WebView the view is gone lets it leave its own fullscreen
                        // state. customView is cleared last, so hasCustomView stays true until
                        // teardown is done.
                        customViewCallback.onCustomViewHidden();
                        customView = null;
                    }
                }

                @Override
                public View getVideoLoadingProgressView() {
                    if (progressView == null) {
                        LayoutInflater inflater = LayoutInflater.from(WebActivity.this);
                        progressView = inflater.inflate(R.layout.video_progress, null);
                    }
                    return progressView;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Both dialogs are drawn by the page client; returning true tells the WebView
                    // that the JsResult will be confirmed or cancelled there.
                    webViewClient.showAlertDialog(view, url, message, result);
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                    webViewClient.showConfirmDialog(view, url, message, result);
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Same rule as in onPageFinished: a title matching the end of the address is
                    // ignored, and during a failed load the failure text wins.
                    if (!view.getUrl().endsWith(title)) {
                        if (loadFailed) {
                            titleView.setText("加载失败");
                        } else {
                            titleView.setText(title);
                        }
                        onPageTitle(webView.getUrl(), title);
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    updateProgress(newProgress);
                }

                /**
                 * 5.0
                 */
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
                        filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    Log.d(TAG, "onShowFileChooser " + fileChooserParams.isCaptureEnabled());
                    WebActivity.this.filePathCallback = filePathCallback;
                    if (fileChooserParams.isCaptureEnabled()) {
                        String[] acceptTypes = fileChooserParams.getAcceptTypes();
                        if (acceptTypes != null && acceptTypes.length > 0) {
                            for (String type : acceptTypes) {
                                if (type.contains("image")) {
                                    showImagePicker();
                                    return true;
                                }
                            }
                        }
                    }
                    Intent intent = fileChooserParams.createIntent();
                    WebActivity.this.startActivityForResult(intent, 699);
                    // Returning true tells the WebView that the callback stored above will be
                    // answered later, in onActivityResult or in the picker dialog.
                    return true;
                }
            };
            webView.setWebChromeClient(chromeClient);
            // Restores a return address saved before the activity was recreated, so onResume can
            // still act on it after login.
            if (savedInstanceState != null) {
                String backUrl = savedInstanceState.getString("loginCallBack");
                webViewClient.backUrl = backUrl;
            }
            webView.loadUrl(url);
        }
    }

    /**
     * Builds the user agent as CustomWebView.USER_AGENT, then "|", then the NetUtils value. It is
     * recomputed on each call, so the reload sends whatever NetUtils returns at that moment.
     */
    private void reloadWithUserAgent() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(CustomWebView.USER_AGENT + "|" + NetUtils.getUserAgent(WebActivity.this));
        webView.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onactivityResult");
        // 996 is the camera request and 699 covers both the gallery pick and the system chooser;
        // other codes are ignored. Lollipop and later expect a Uri array, older versions a single
        // Uri. Each branch drops the callback afterwards, so a later result cannot answer a
        // finished request.
        switch (requestCode) {
            case 996:
                if (filePathCallback != null) {
                    if (resultCode == RESULT_OK) {
                        // The camera result intent is not read; the photo comes from the path
                        // fixed when the camera was launched.
                        Uri uri = Uri.fromFile(new File(cameraImagePath));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            filePathCallback.onReceiveValue(new Uri[]{uri});
                        } else {
                            filePathCallback.onReceiveValue(uri);
                        }
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                }
                filePathCallback = null;
                break;
            case 699:
                if (resultCode == RESULT_OK && filePathCallback != null) {
                    // A successful result without data still answers null, so the page is not left
                    // waiting.
                    if (data != null && data.getData() != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            filePathCallback.onReceiveValue(new Uri[]{data.getData()});
                        } else {
                            filePathCallback.onReceiveValue(data.getData());
                        }
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = null;
                break;
        }
    }

    /**
     * Hides the bar at both ends of a load: 0 and 100 (the max set in onCreate) hide it, while 45
     * shows it 45% full.
     */
    public void updateProgress(int progress) {
        if (progress == progressBar.getMax() || progress == 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    @Override
    protected void onNoNetRefresh() {
        // Called from the no-network view; clearing the flag first lets the next onPageFinished
        // show the page again.
        loadFailed = false;
        reloadWithUserAgent();
    }

    @Override
    public void onBackPressed() {
        // A back press unwinds in order: fullscreen video first, then page history, then the
        // activity itself.
        if (hasCustomView()) {
            exitFullscreen();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // Acts only once the account has an API key, so a return address set while the user was
        // sent to log in is replayed on coming back. An "http" prefix, which also matches "https",
        // loads in this WebView, and anything else goes to the Router. Clearing the address
        // afterwards keeps it from running again.
        if (userManager.loadAccount().hasApiKey() && !AndroidUtilsKt.isStringEmpty(webViewClient.backUrl)) {
            if (webViewClient.backUrl.startsWith("http")) {
                webView.loadUrl(webViewClient.backUrl);
            } else {
                Router.getInstance().open(webViewClient.backUrl);
            }
            webViewClient.backUrl = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webViewClient is null when onCreate ended early for a missing url, so it is checked
        // before use.
        if (webViewClient != null && !AndroidUtilsKt.isStringEmpty(webViewClient.backUrl)) {
            outState.putString("loginCallBack", webViewClient.backUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // When finishing, the WebView is torn down here, not in onDestroy; setting webView to null
        // is what tells onDestroy that the receiver is already unregistered.
        if (isFinishing()) {
            if (hasCustomView()) {
                exitFullscreen();
            }
            unregisterReceiver(actionReceiver);
            if (webView != null) {
                // Child views and then the WebView itself are detached from the view tree before
                // destroy is called.
                webView.removeAllViews();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A finish() while already paused, or a destroy without finishing, skips onPause's teardown.
        if (webView != null) {
            unregisterReceiver(actionReceiver);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        // Every item starts hidden, and setRightBarStyle reveals the share item when the page asks
        // for it.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return true;
    }

    /**
     * Empty hook, called from onReceivedTitle with the current url and a title that passed the
     * filter.
     */
    private void onPageTitle(String url, String title) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * True while a fullscreen video view is attached, from onShowCustomView until
     * onHideCustomView.
     */
    public boolean hasCustomView() {
        return customView != null;
    }

    public void exitFullscreen() {
        // Goes through the chrome client, so orientation, visibility and the WebView callback are
        // all restored in one place.
        chromeClient.onHideCustomView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logout and close both end the activity, while a login reloads the page with a
            // freshly built user agent.
            switch (intent.getAction()) {
                case "com.hey.news.coin.android.user_logout":
                    WebActivity.this.finish();
                    break;
                case "com.hey.news.coin.android.close_webview":
                    WebActivity.this.finish();
                    break;
                case "com.hey.news.coin.android.user_logined":
                    WebActivity.this.reloadWithUserAgent();
                    break;
            }
        }
    }
}
