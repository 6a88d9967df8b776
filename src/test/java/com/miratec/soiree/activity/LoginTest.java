/*
 * Runs the login, weixin login, phone binding and account choice screens end to end against the
 * TestSupport BackendServer. With the weixin app absent, each weixin step first shows the
 * not-installed toast. The test then delivers the reply itself, either as a new intent built by
 * wxReply or through WXEntryActivity.onResp. Background calls to the backend are awaited with
 * waitFor, which pumps the main looper. Results are read from the saved UserAccount, result codes,
 * intents started for result, broadcasts and the backend's own records. A parent screen's
 * onActivityResult is called by hand with the request code the child was started with.
 */
package com.miratec.soiree.activity;

import static com.miratec.soiree.TestSupport.backend;
import static com.miratec.soiree.TestSupport.waitFor;
import static com.miratec.soiree.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;


import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Both fields are set in setUp; getting the backend also points soiree.server at it before any
     * screen is built.
     */
    private Context context;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = backend();
    }

    /** Code screens started by a test; destroyed after it, so their countdowns stop posting to the next tests. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Builds the activity, runs it through setup, and records the controller for destroyStarted.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void destroyStarted() {
        // Each recorded screen goes through pause, stop and destroy in lifecycle order; activities
        // built straight with Robolectric.buildActivity are not in this list.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private UserAccount account() {
        // Reads the stored account afresh on each call, so each assertion sees the latest save.
        return new AccountManager(context).loadAccount();
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application has sent, so the match holds even if other
        // broadcasts followed.
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The OK button of the latest custom_alert_dialog still showing, or null. */
    static TextView latestDialogOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a wait on this skips a dialog that is already
        // closed.
        return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.btn_dialog_ok);
    }

    private static Intent wxReply(Class<? extends Activity> target, String code) {
        // Same shape as the reply the screens get back from weixin: isFromWx set, and code naming
        // the backend's weixin id, e.g. wx-alice as given to addAccount.
        return new Intent(RuntimeEnvironment.getApplication(), target).putExtra("isFromWx", true).putExtra("code", code);
    }

    @Test
    public void weixinLoginWithABoundPhoneLogsIn() throws Exception {
        // The account has both a phone and the weixin id wx-alice, so the weixin reply alone is
        // enough to log in.
        backend.addAccount("13900000001", "wx-alice");
        ActivityController<LoginChooserActivity> controller = Robolectric.buildActivity(LoginChooserActivity.class).setup();
        LoginChooserActivity activity = controller.get();
        activity.findViewById(R.id.btn_wx_login).performClick();
        // The button only reaches the not-installed toast here; the reply is injected next.
        assertEquals(context.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());

        // newIntent hands the reply to the running chooser, as a return from weixin would.
        controller.newIntent(wxReply(LoginChooserActivity.class, "wx-alice"));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("13900000001", account().getMobile());
        assertTrue(account().hasApiKey());
        assertTrue(broadcastSent("com.hey.news.coin.android.user_logined"));
        String key = account().getApiKey();
        // The device token is reported in the background after login, so the test waits for the
        // backend to hold one before comparing it with the saved token.
        waitFor(() -> backend.deviceTokenOf(key) != null);
        assertEquals(new AuthHeaderProvider(context).getDeviceToken(), backend.deviceTokenOf(key));
    }

    @Test
    public void weixinLoginWithoutPhoneOpensBindActivitty() throws Exception {
        ActivityController<LoginChooserActivity> controller = Robolectric.buildActivity(LoginChooserActivity.class).setup();
        // wx-bob was never added, so the backend's reply has no bound phone and the chooser goes
        // to the phone binding screen.
        controller.newIntent(wxReply(LoginChooserActivity.class, "wx-bob"));
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        Intent bind = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BindActivitty.class.getName(), bind.getComponent().getClassName());
        JSONObject reply = new JSONObject(bind.getStringExtra("account"));
        // The whole reply is passed as account, and its data api key as token.
        assertEquals(reply.getJSONObject("data").getString(UserAccount.KEY_API_KEY), bind.getStringExtra("token"));
        // Nothing is saved until binding completes.
        assertFalse(account().hasApiKey());
    }

    @Test
    public void bindRedirectFollowsTheReplyType() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        JSONObject data = new JSONObject().put(UserAccount.KEY_API_KEY, "k1");
        // bind_state false with type weixin sends the user to BindWeixinActivity, with data's api
        // key, k1, as token.
        assertTrue(LoginChooserActivity.redirectToBindIfNeeded(activity,
                new JSONObject().put("bind_state", false).put("type", "weixin").put("data", data)));
        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BindWeixinActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("k1", bind.getStringExtra("token"));
        // Type mobile without a data object still redirects, with an empty token.
        assertTrue(LoginChooserActivity.redirectToBindIfNeeded(activity,
                new JSONObject().put("bind_state", false).put("type", "mobile")));
        assertEquals("", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("token"));
        // A reply without bind_state does not redirect, and neither does an unknown type such as
        // email.
        assertFalse(LoginChooserActivity.redirectToBindIfNeeded(activity, new JSONObject().put("type", "mobile")));
        assertFalse(LoginChooserActivity.redirectToBindIfNeeded(activity,
                new JSONObject().put("bind_state", false).put("type", "email")));
        // The two redirects above were already taken off the queue, so this null shows the two
        // refusals started nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusedWeixinLoginIsForwardedWithAnEmptyCode() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = "login";
        resp.code = "c1";
        // A user cancel is forwarded to the chooser with an empty code, even though the response
        // carried c1, and the entry screen finishes.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        Intent forward = shadowOf(entry).getNextStartedActivity();
        assertEquals(LoginChooserActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("", forward.getStringExtra("code"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void phoneLoginFromTheChooser() throws Exception {
        LoginChooserActivity chooser = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        chooser.findViewById(R.id.btn_phone_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // 36 is the request code the chooser later expects back in onActivityResult.
        assertEquals(36, started.requestCode);

        // A separate LoginActivity, built with no intent, drives the phone login itself.
        LoginActivity activity = start(LoginActivity.class, null);
        TextView login = activity.findViewById(R.id.btn_login);
        // With both fields empty, the phone prompt comes first; once a phone is entered, the code
        // prompt follows.
        login.performClick();
        assertEquals(context.getString(R.string.hint_input_phone), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13900000002");
        login.performClick();
        assertEquals(context.getString(R.string.hint_input_code), ShadowToast.getTextOfLatestToast());

        TextView sendCode = activity.findViewById(R.id.send_code);
        sendCode.performClick();
        // The confirmation toast comes after the backend call returns; then the button text turns
        // into a countdown ending in S and the button is disabled.
        waitForToast(context.getString(R.string.info_code_send));
        waitFor(() -> sendCode.getText().toString().endsWith(" S"));
        assertFalse(sendCode.isEnabled());
        // The backend recorded the code it issued for this number, and the test reads that code to
        // log in.
        assertNotNull(backend.codeFor("13900000002"));

        ((EditText) activity.findViewById(R.id.edit_code)).setText("wrong");
        login.performClick();
        // A wrong code shows the backend's error text as a toast, and the screen stays open.
        waitForToast("验证码错误");
        ((EditText) activity.findViewById(R.id.edit_code)).setText(backend.codeFor("13900000002"));
        login.performClick();
        // The right code finishes the screen with RESULT_OK, after the account is saved and the
        // login broadcast is sent.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("13900000002", account().getMobile());
        assertTrue(broadcastSent("com.hey.news.coin.android.user_logined"));

        // Given the same request code and RESULT_OK, the chooser passes the result on and
        // finishes.
        chooser.onActivityResult(36, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void bindPhoneToAWeixinAccount() throws Exception {
        // An account with only a weixin id; its key is the token BindActivitty binds a phone to.
        String token = backend.addAccount(null, "wx-carol");
        BindActivitty activity = startBind(token);
        enterPhoneAndCode(activity, "13900000003");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Binding keeps the weixin account's key instead of switching to another one.
        assertEquals(token, account().getApiKey());
        assertEquals("微信用户wx-carol", account().getWxNick());
        assertTrue(broadcastSent("com.hey.news.coin.android.user_logined"));
    }

    @Test
    public void bindingAPhoneOfAnotherAccountOffersTheChoice() throws Exception {
        // The phone already belongs to a separate account, so binding it to the wx-dave account
        // conflicts.
        backend.addAccount("13900000004", null);
        String token = backend.addAccount(null, "wx-dave");
        BindActivitty activity = startBind(token);
        enterPhoneAndCode(activity, "13900000004");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> latestDialogOk() != null);
        TextView ok = latestDialogOk();
        // The conflict dialog's OK button carries the account-choice label.
        assertEquals("选择账号", ok.getText().toString());
        ok.performClick();
        // The click opens ChooseAccountActivity with the weixin token and the other account's user
        // id, and the bind screen stays open to wait for the result.
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChooseAccountActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(token, choose.getStringExtra("token"));
        assertNotNull(choose.getStringExtra("userID"));
        assertFalse(activity.isFinishing());
    }

    private BindActivitty startBind(String token) throws Exception {
        // Builds the reply the chooser forwards; the nick is fixed to the wx-carol one whatever
        // token is passed, and only the wx-carol test checks it.
        JSONObject reply = new JSONObject().put("state", "ok").put("data", new JSONObject()
                .put(UserAccount.KEY_API_KEY, token).put(UserAccount.KEY_WX_NICK, "微信用户wx-carol"));
        Intent intent = new Intent(context, BindActivitty.class).putExtra("token", token).putExtra("account", reply.toString());
        // Goes through start, so the screen and its countdown are destroyed after the test.
        return start(BindActivitty.class, intent);
    }

    private void enterPhoneAndCode(Activity activity, String phone) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_phone)).setText(phone);
        activity.findViewById(R.id.send_code).performClick();
        // Waits for the backend to issue a code before reading it, and for the toast so the app
        // has handled the reply too; pressing login is left to the caller.
        waitFor(() -> backend.codeFor(phone) != null);
        waitForToast(context.getString(R.string.info_code_send));
        ((EditText) activity.findViewById(R.id.edit_code)).setText(backend.codeFor(phone));
    }

    @Test
    public void aSecondCodeRequestKeepsOneCountdown() throws Exception {
        // Checked on both screens that send codes, each with a number used nowhere else in this
        // class.
        assertOneCountdown(start(LoginActivity.class, null), "13900000008");
        assertOneCountdown(startBind(backend.addAccount(null, "wx-hank")), "13900000009");
    }

    /** Asks for a code, then again by the keyboard's send key, and reads the count 3 s later. */
    private void assertOneCountdown(Activity activity, String phone) throws Exception {
        EditText phoneInput = activity.findViewById(R.id.edit_phone);
        phoneInput.setText(phone);
        activity.findViewById(R.id.send_code).performClick();
        waitForToast(context.getString(R.string.info_code_send));
        // Resetting makes the wait below need a new toast from the second request, not the first
        // one still on record.
        ShadowToast.reset();
        // The keyboard's send action on the phone field asks for a code a second time.
        phoneInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast(context.getString(R.string.info_code_send));
        long end = System.currentTimeMillis() + 3000;
        // Three seconds of real time pass while the looper keeps running the countdown's posted
        // ticks.
        waitFor(() -> System.currentTimeMillis() > end);
        String count = ((TextView) activity.findViewById(R.id.send_code)).getText().toString();
        // The text is the count followed by S, e.g. 57 S parses to 57; a count under 56 fails,
        // with the text as the message.
        assertTrue(count, Integer.parseInt(count.replace(" S", "")) >= 56);
    }

    @Test
    public void phoneLoginWithABalanceBindsWeixin() throws Exception {
        // A balance of 250 goes on a phone-only account, and with it the login detours into
        // binding weixin.
        backend.setMoney(backend.addAccount("13900000005", null), 250);
        LoginChooserActivity chooser = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        chooser.findViewById(R.id.btn_phone_login).performClick();
        // Built from the chooser's own intent, so the screen starts as the chooser would start it.
        LoginActivity login = start(LoginActivity.class, shadowOf(chooser).getNextStartedActivityForResult().intent);
        enterPhoneAndCode(login, "13900000005");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult bind = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(BindWeixinActivity.class.getName(), bind.intent.getComponent().getClassName());
        // 366 is the code LoginActivity later gets back through onActivityResult.
        assertEquals(366, bind.requestCode);
        // Login is held back until weixin is bound, so no key is saved yet.
        assertFalse(account().hasApiKey());

        ActivityController<BindWeixinActivity> controller = Robolectric.buildActivity(BindWeixinActivity.class, bind.intent).setup();
        // BindWeixinActivity shows its dialog as soon as it is set up; its OK button tries to open
        // weixin and, with weixin absent, only shows a toast.
        TextView open = latestDialogOk();
        assertEquals("打开微信", open.getText().toString());
        open.performClick();
        assertEquals(context.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // Transaction bind with errCode left at its default; the code wx-erin reaches the binding
        // screen through the forwarded intent.
        resp.transaction = "bind";
        resp.code = "wx-erin";
        entry.onResp(resp);
        // The intent WXEntryActivity started is handed to the binding screen as its new intent.
        controller.newIntent(shadowOf(entry).getNextStartedActivity());
        waitFor(controller.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("微信用户wx-erin", account().getWxNick());
        assertEquals("13900000005", account().getMobile());
        // The saved account is the phone account, keyed by the token BindWeixinActivity received,
        // now with the weixin nick.
        assertEquals(bind.intent.getStringExtra("token"), account().getApiKey());

        // Given 366 and RESULT_OK by hand, LoginActivity finishes with RESULT_OK.
        login.onActivityResult(366, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void bindingAWeixinOfAnotherAccountOffersTheChoice() throws Exception {
        // wx-frank already owns a weixin-only account, so binding it to the phone account below
        // conflicts.
        backend.addAccount(null, "wx-frank");
        ActivityController<BindWeixinActivity> controller = startBindWeixin(backend.addAccount("13900000006", null));
        controller.newIntent(wxReply(BindWeixinActivity.class, "wx-frank"));
        // The label is checked because BindWeixinActivity's open-weixin dialog is already showing;
        // waiting only for a non-null button would stop at that dialog.
        waitFor(() -> latestDialogOk() != null && "选择账号".equals(latestDialogOk().getText().toString()));
        latestDialogOk().performClick();
        Intent choose = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ChooseAccountActivity.class.getName(), choose.getComponent().getClassName());
        assertNotNull(choose.getStringExtra("userID"));
    }

    private ActivityController<BindWeixinActivity> startBindWeixin(String token) throws Exception {
        // The reply carries only data and its api key.
        JSONObject reply = new JSONObject().put("data", new JSONObject().put(UserAccount.KEY_API_KEY, token));
        Intent intent = new Intent(context, BindWeixinActivity.class).putExtra("token", token).putExtra("account", reply.toString());
        return Robolectric.buildActivity(BindWeixinActivity.class, intent).setup();
    }

    @Test
    public void chooseTheAccountToKeep() throws Exception {
        String otherKey = backend.addAccount("13900000007", null);
        String token = backend.addAccount(null, "wx-gina");
        // token is the weixin account's key, userID is the phone account's id, and account is an
        // empty JSON object.
        Intent intent = new Intent(context, ChooseAccountActivity.class).putExtra("token", token)
                .putExtra("userID", backend.userIdOf(otherKey)).putExtra("account", "{}");
        ChooseAccountActivity activity = Robolectric.buildActivity(ChooseAccountActivity.class, intent).setup().get();
        // The container turns visible only after background loading, so the test waits for it.
        waitFor(() -> activity.findViewById(R.id.container).getVisibility() == android.view.View.VISIBLE);
        // my_account shows the weixin account named by token, and bind_account shows the phone
        // account named by userID.
        assertEquals("微信用户：微信用户wx-gina", ((TextView) activity.findViewById(R.id.my_account).findViewById(R.id.account)).getText().toString());
        assertEquals("手机用户：13900000007", ((TextView) activity.findViewById(R.id.bind_account).findViewById(R.id.account)).getText().toString());

        // Selecting bind_account and then confirming keeps the phone account: its key and mobile
        // are saved, and the login broadcast goes out.
        activity.findViewById(R.id.bind_account).performClick();
        activity.findViewById(R.id.bind).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(otherKey, account().getApiKey());
        assertEquals("13900000007", account().getMobile());
        assertTrue(broadcastSent("com.hey.news.coin.android.user_logined"));
    }
}
