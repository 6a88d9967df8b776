/*
 * Two-tab host screen in which each tab is a WebviewFragment loading a page: tab 0 the home page,
 * tab 1 the account page. On creation it recovers fragments by tag or builds new ones, hides them
 * all, then selects the saved tab through selectTab, which adds a fragment on its first showing
 * and otherwise shows or hides it. Without a stored api key, selecting a tab other than 0 opens
 * the login chooser. Each resume without a key also opens the chooser for result 999, and coming
 * back still logged out finishes this screen. A registered receiver reloads the pages on login or
 * logout and flags the account page for refresh on profile changes. Launch and new intents may
 * carry push extras that open the newsflash, a URL or a routed path.
 */
package com.miratec.soiree.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushConfig;
import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.Router;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.fragments.WebviewFragment;
import com.miratec.soiree.message.MessageCache;

public class MainActivity extends BaseActivity {
    FragmentManager fragmentManager;
    static int tabCount = 2;
    /**
     * Index-aligned with fragments and tabViews; the tags are how the fragments are found again
     * after recreation.
     */
    static String[] fragmentTags = new String[] {
            "1",
            "2"
    };
    View[] tabViews = new View[tabCount];
    /**
     * -1 means no tab has been shown yet, so the first selectTab skips deselecting and hiding.
     */
    int currentTab = -1;
    Fragment[] fragments = new Fragment[tabCount];

    View.OnClickListener onTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectTab(view);
        }
    };

    private MessageCache messageCache;
    private AccountManager accountStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountStore = new AccountManager(this);
        setContentView(R.layout.activity_main);

        messageCache = MessageCache.getInstance(this);
        this.autoHandleNoNet = false;

        tabViews[0] = findViewById(R.id.tab_main);
        tabViews[1] = findViewById(R.id.tab_account);

        for (int i=0; i<tabViews.length; i++) {
            tabViews[i].setSelected(false);
            tabViews[i].setOnClickListener(onTabClick);
            // The tag stores the tab index, which selectTab reads back.
            tabViews[i].setTag(i);
        }


        fragmentManager = getSupportFragmentManager();

        int innerTab = 0;
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent.
            innerTab = savedInstanceState.getInt("currentTab");

            for(int i=0;i<tabCount;i++) {
                fragments[i] = fragmentManager.findFragmentByTag(fragmentTags[i]);
            }
        }

        // A new fragment is built only when none was restored under its tag.
        if (fragments[0] == null) {
            fragments[0] = new WebviewFragment();
            Bundle bd = new Bundle();
            bd.putString("url", "https://m.app.example/index.html");
            fragments[0].setArguments(bd);

            ((WebviewFragment)fragments[0]).titleView = (TextView) findViewById(R.id.toolbar_center_title);
        }

        if (fragments[1] == null) {
            fragments[1] = new WebviewFragment();
            Bundle bd1 = new Bundle();
            bd1.putString("url", "https://m.app.example/action/account/account.html");
            fragments[1].setArguments(bd1);
            ((WebviewFragment)fragments[1]).setPendingUrl("javascript:ajaxReloadData()");
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Every fragment that is already added is hidden, so after a restore only the tab chosen
        // next becomes visible.
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                ft.hide(fragment);
            }
        }
        ft.commit();
        // If the saved tab is 1 and the user is logged out, selectTab opens the chooser and
        // returns, leaving currentTab at -1 with nothing shown.
        selectTab(tabViews[innerTab]);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hey.news.coin.android.profile_changed");
        filter.addAction("com.hey.news.coin.android.refresh_cart");
        filter.addAction("com.hey.news.coin.android.user_logined");
        filter.addAction("com.hey.news.coin.android.user_logout");
        registerReceiver(userReceiver, filter);

        View shareView = findViewById(R.id.share);
        if (shareView != null) shareView.setVisibility(View.GONE);

        handleIntentUrl();

        initPush();
    }

    private void initPush() {
        XGPushConfig.enableDebug(this, false);

        UserAccount user = accountStore.loadAccount();
        // The user id is passed only when an api key is stored; otherwise push is registered with
        // null.
        String userId = user.hasApiKey() ? user.getUserId() : null;
        AccountManager.registerPush(getApplicationContext(), userId);

        String channel = AndroidUtilsKt.getUmengChannel(MainActivity.this);
        XGPushConfig.setInstallChannel(MainActivity.this, channel);
    }

    /**
     * Order of steps: the login gate, then a no-op when the tab is already current, then swapping
     * the selection and fragment visibility. The chooser is opened with plain startActivity here,
     * so tab state is unchanged and no result is awaited.
     */
    void selectTab(View view) {
        int index = (int) view.getTag();

        // 未登录时，点击非首页的tab，统一跳转登录页面
        if(index > 0 && !accountStore.loadAccount().hasApiKey()) {
            startActivity(new Intent(MainActivity.this, LoginChooserActivity.class));
            return;
        }

        if(currentTab >= 0 && index==currentTab) return;

        if (currentTab >= 0) tabViews[currentTab].setSelected(false);
        view.setSelected(true);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (currentTab >= 0) ft.hide(fragments[currentTab]);
        if (!fragments[index].isAdded()) {
            // The account tab is added to its own container; the other tab goes into the shared
            // fragment container.
            if(index == 1) {
                ft.add(R.id.account_container, fragments[index], fragmentTags[index]);
            }else {
                ft.add(R.id.fragment_container, fragments[index], fragmentTags[index]);

            }

            // The tab bar is invalidated 600 ms after a fragment's first add.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.tab_layout).invalidate();
                }
            }, 600);
        }
        else ft.show(fragments[index]);
        ft.commit();

        // Updated only after the commit; the login-gate and same-tab returns leave it unchanged.
        currentTab = index;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", currentTab);
    }

    UserActionReceiver userReceiver = new UserActionReceiver();

    class UserActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions come from the filter registered in onCreate. profile_changed only sets a
            // flag, which onResume consumes.
            String action = intent.getAction();
            if (AndroidUtilsKt.isStringEmpty(action)) return;

            switch (action) {
                case "com.hey.news.coin.android.profile_changed":
                    needsRefresh = true;
                    break;
                case "com.hey.news.coin.android.user_logined":
                case "com.hey.news.coin.android.user_logout":
                    // Entries are null-checked, so every fragment that exists is reloaded.
                    for (Fragment f : fragments) {
                        if (f != null) {
                            ((WebviewFragment) f).reloadPage();
                        }
                    }
                    break;
                case "com.hey.news.coin.android.refresh_cart":
                    if (fragments.length > 2 && fragments[2].isAdded()) {
                        ((WebviewFragment) fragments[2]).reloadPage();
                    }
                    break;

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered in onCreate and unregistered only when finishing or destroyed, so broadcasts
        // still arrive while a login screen covers this one.
        if (isFinishing()) {
            unregisterReceiver(userReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy without finishing, as on rotation, skips onPause's unregister.
        if (!isFinishing()) {
            unregisterReceiver(userReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent must come before handleIntentUrl, which reads getIntent.
            setIntent(intent);
        }
        handleIntentUrl();

        if (intent != null && intent.hasExtra("toTab")) {
            // The toTab value is used as an index into tabViews, and 0 is used when the extra is
            // absent. The wrongpass flag returns the user to the home tab.
            int tabId = intent.getIntExtra("toTab", 0);
            selectTab(tabViews[tabId]);
        }

        if (intent != null && intent.getBooleanExtra("wrongpass", false)) {
            selectTab(tabViews[0]);
        }
    }

    /**
     * Set by the profile_changed broadcast and cleared when onResume refreshes the account page.
     */
    private boolean needsRefresh = false;

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onresume");
        // The chooser is opened for result 999 on every resume without an api key. Backing out of
        // it still logged out makes onActivityResult finish this screen.
        if (!accountStore.loadAccount().hasApiKey()) {
            startActivityForResult(new Intent(MainActivity.this, LoginChooserActivity.class), 999);
        } else if (currentTab == 1 && fragments[1].isAdded() && fragments[1].isVisible()) {
            if (needsRefresh) {
                System.out.println("refreshAccount");
                needsRefresh = false;
                ((WebviewFragment) fragments[1]).refreshAccount();
            } else if (!accountStore.loadAccount().hasApiKey()) {
                selectTab(tabViews[0]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 999 && !accountStore.loadAccount().hasApiKey()) {
            finish();
        }
    }

    /**
     * 处理push消息中的快讯及url跳转
     */
    private void handleIntentUrl() {
        System.out.println("getXGPushMessage kuaixun " + getIntent().getBooleanExtra("kuaixun", false));
        // Called from onCreate after the fragments exist and from onNewIntent. The newsflash flag
        // switches to the home tab first. Otherwise a url starting with "http", which includes
        // https, opens WebActivity, and any other value goes to Router.
        if (getIntent().getBooleanExtra("kuaixun", false)) {
            if (currentTab != 0) {
                selectTab(tabViews[0]);
            }
            ((WebviewFragment)fragments[0]).gotoNewsflash();

        } else {
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                if (url.startsWith("http")) {
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    Router.getInstance().open(url);
                }
            }
        }


    }


    public void onAccountStateChanged(boolean lostState) {
    }

    /**
     * Any touch clears the flag. The first back press shows a hint and arms it, and a second press
     * with no touch in between performs the normal back.
     */
    private boolean exitPending = false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        exitPending = false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if(!exitPending) {
            Toast.makeText(this, R.string.info_press_again2exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
        }else {
            super.onBackPressed();
        }
    }
}
