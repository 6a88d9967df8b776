/*
 * Hosts a CustomWebView inside a pull-to-refresh XRefreshView and loads the "url" argument when
 * the view is built. A WebChromeClient drives the progress bar and the page title, and hands JS
 * alerts and confirms to the AppWebViewClient's dialogs. The AppWebViewClient subclass swaps the
 * page for a no-network layout on load errors and back again on a clean finish, sharing
 * hasNetworkError with the retry tap. A backUrl kept on the web client survives state saving. Once
 * an API key exists, that backUrl is opened on resume. Hosting code can hide and show the fragment
 * to pause, resume, reload or load a pending URL.
 */
package com.miratec.soiree.fragments;

import static com.miratec.soiree.AndroidUtilsKt.isStringEmpty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miratec.soiree.R;
import com.miratec.soiree.Router;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.net.NetUtils;
import com.miratec.soiree.view.xrefreshview.XRefreshView;
import com.miratec.soiree.webview.AppWebViewClient;
import com.miratec.soiree.webview.CustomWebView;
import com.miratec.soiree.webview.WVJBWebViewClient;

public class WebviewFragment extends Fragment {

  CustomWebView webView;
  /**
   * Set by onReceivedError and cleared only by the retry tap. While it is true, onPageFinished
   * leaves the error layout in place.
   */
  boolean hasNetworkError = false;
  public TextView titleView;
  View noNetLayout;
  /**
   * Read only in onHiddenChanged. While true, every show reloads the page, and nothing here clears
   * it.
   */
  public boolean needsReload=false;
  AccountManager userManager;
  AppWebViewClient webClient;
  XRefreshView refreshView;
  /**
   * Read once in onCreateView to choose the hardware or software layer.
   */
  boolean hardwareAccelerated = true;
  /**
   * Loaded every time the fragment becomes visible while non-empty. It is not cleared after
   * loading, so each later show loads it again.
   */
  String pendingUrl=null;
  private ProgressBar progressBar;
  private String pageTitle;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  /**
   * Shows the bar only strictly between 0 and max (100): 40 shows it, while 0 and 100 hide it. The
   * value is stored either way.
   */
  public void updateProgress(int progress) {

    if(progress!=progressBar.getMax()&&progress!=0){
      progressBar.setVisibility(View.VISIBLE);
    }else{
      progressBar.setVisibility(View.GONE);
    }
    progressBar.setProgress(progress);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.webview, null);

    progressBar = (ProgressBar)view.findViewById(R.id.webview_progressbar);
    // Raises the bar above its siblings in the layout so the web view does not cover it.
    progressBar.bringToFront();
    progressBar.setMax(100);
    progressBar.setProgress(0);
    progressBar.setIndeterminate(false);

    userManager = new AccountManager(getActivity());

    noNetLayout = view.findViewById(R.id.layoutNoNet);
    noNetLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the flag before reloading is what lets onPageFinished show the web view again.
        hasNetworkError = false;
        reloadPage();
      }
    });
    webView = (CustomWebView) view.findViewById(R.id.webview);
    webView.init();
    applyLayerType(hardwareAccelerated?View.LAYER_TYPE_HARDWARE:View.LAYER_TYPE_SOFTWARE);


    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        updateProgress(newProgress);
      }
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // webClient is assigned further down in this method before any URL is loaded, so it is set
        // by the time page callbacks fire. Returning true tells WebView the dialog is handled and
        // the result will be completed there.
        webClient.showAlertDialog(view, url, message, result);
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        System.out.println("what the hell");
        webClient.showConfirmDialog(view, url, message, result);
        return true;
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        // Skips titles that the current URL ends with, so a page at ".../list.html" reporting
        // "list.html" keeps the previous title. pageTitle is kept so onHiddenChanged can restore
        // it.
        if(!webView.getUrl().endsWith(title)){
          pageTitle =title;
          if(titleView!=null){
            titleView.setText(pageTitle);
          }
        }

      }
    });


    refreshView = (XRefreshView) view.findViewById(R.id.swiper);
    refreshView.setAutoRefresh(false);
    refreshView.setPullRefreshEnable(true);
    refreshView.setMoveForHorizontal(true);
    refreshView.setXRefreshViewListener(new XRefreshView.RefreshListener() {
      @Override
      public void onRefresh() {
        reloadPage();
      }

    });


    webClient = new AppWebViewClient(webView, getActivity(), false) {
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load instead of proceeding.
        handler.cancel();
      }

      @Override
      public void setRightBarStyle(final Object title, final WVJBWebViewClient.ResponseCallback callback) {

      }
      @Override
      public void setCanGoBack(boolean can){

      }
      @Override
      public void setRefreshEnabled(final boolean enabled) {
        // Posts to the UI thread so callers on other threads can toggle refreshing. The pull
        // gesture and the view's enabled state both follow the flag.
        WebviewFragment.this.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            refreshView.setPullRefreshEnable(enabled);
            refreshView.setEnabled(enabled);
          }
        });
      }

      @Override
      public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
      }

      @Override
      public void onPageFinished(WebView webView, String url) {
        // Stops the refresh spinner whether or not the load failed.
        refreshView.stopRefresh();
        if(!hasNetworkError) {
          noNetLayout.setVisibility(View.GONE);
          hasNetworkError=false;
          this.webView.setVisibility(View.VISIBLE);
        }
        // setCanGoBack is a no-op in this subclass, so this only passes the value along.
        setCanGoBack(this.webView.canGoBack());
        super.onPageFinished(webView, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("WebviewFragment","onReceivedError");
        // this.webView is the web client's own reference to the view it was built with, not the
        // method parameter.
        this.webView.setVisibility(View.GONE);
        hasNetworkError=true;
        noNetLayout.setVisibility(View.VISIBLE);
        refreshView.stopRefresh();
      }
    };
    // Restores the post-login target saved by onSaveInstanceState under the same key, so it
    // survives recreation.
    if(savedInstanceState!=null) {
      String loginCallBack = savedInstanceState.getString("loginCallBack");
      webClient.backUrl=loginCallBack;
    }

    webView.setWebViewClient(webClient);
    if (getArguments() != null) {
      String url = getArguments().getString("url");
      // A missing or empty URL leaves the web view without a page.
      if(!isStringEmpty(url)) {
        webView.loadUrl(url);
      }
    }

    return view;
  }

  public void reloadPage() {
    System.out.println("reload "+getClass().getSimpleName()+" "+this);
    // Skips when the view has been destroyed or the fragment is detached.
    if (webView != null && isAdded()) {
      WebSettings settings = webView.getSettings();

      // Rebuilds the user agent before each reload as CustomWebView.USER_AGENT, a "|" separator,
      // then NetUtils's string.
      settings.setUserAgentString(CustomWebView.USER_AGENT+"|"+NetUtils.getUserAgent(getActivity()));
      webView.reload();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    webView.onResume();

    // Acts once per login. URLs starting with "http" (https included) load in this web view,
    // anything else goes to Router. Clearing backUrl afterwards stops it from reopening on the
    // next resume.
    if(userManager.loadAccount().hasApiKey() && !isStringEmpty(webClient.backUrl)){
      if(webClient.backUrl.startsWith("http")){
        webView.loadUrl(webClient.backUrl);
      }else{
        Router.getInstance().open(webClient.backUrl);
      }
      webClient.backUrl=null;
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    webView.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only when non-empty, which matches the null check on restore.
    if(webClient!=null && !isStringEmpty(webClient.backUrl)) {
      outState.putString("loginCallBack", webClient.backUrl);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if(!hidden){
      // Hidden fragments stay alive, so visibility changes pause and resume the web view's timers
      // and media.
      webView.onResume();
      if(titleView!=null){
        titleView.setText(pageTitle);
      }
      if(needsReload){
        reloadPage();
      }
      if(!isStringEmpty(pendingUrl)){
        System.out.println("loading "+pendingUrl);
        webView.loadUrl(pendingUrl);
      }
    }else{
      webView.onPause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      webView.removeAllViews();
      ((ViewGroup) webView.getParent()).removeView(webView);
      webView.destroy();
      webView = null;
    }
  }

  public void refreshAccount() {
    if(webView!=null) {
      // Calls the page's own refreshAccount function through a javascript: URL. Nothing happens if
      // the page does not define it.
      webView.loadUrl("javascript:refreshAccount()");
    }
  }

  private void applyLayerType(int type) {
    webView.setLayerType(type, null);
  }

  public void setPendingUrl(String url) {
    pendingUrl =url;
  }

  public void gotoNewsflash() {
    System.out.println("toKuaiXun");
    if(webView!=null) {
      // Calls the page-defined gotoNewsflash function in the same way as refreshAccount.
      webView.loadUrl("javascript:gotoNewsflash()");
    }
  }
}
