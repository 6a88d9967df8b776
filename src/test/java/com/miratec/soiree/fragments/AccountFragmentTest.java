/*
 * Tests AccountFragment hosted in a bare FragmentActivity. The fragment's first button opens the
 * login chooser when logged out, and logs out when logged in, updating its label each way. The
 * next two buttons open pages through the url extra. A Pingpp payment result is shown in an alert
 * dialog.
 */
package com.miratec.soiree.fragments;

import static com.miratec.soiree.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratec.soiree.TestSupport;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.activity.LoginChooserActivity;
import com.pingplusplus.android.Pingpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * commitNow adds the fragment synchronously, so its view exists as soon as this returns.
     */
    private static AccountFragment host() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AccountFragment fragment = new AccountFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static Button button(AccountFragment fragment, int index) {
        // The root view is a LinearLayout whose children are addressed by position: 0 is login, 1
        // is orders, 2 is refund.
        return (Button) ((LinearLayout) fragment.getView()).getChildAt(index);
    }

    @Test
    public void loginButtonTogglesTheLoginAndPageButtonsOpenTheirPages() throws Exception {
        AccountFragment fragment = host();
        assertEquals("点我登录", button(fragment, 0).getText().toString());
        button(fragment, 0).performClick();
        assertEquals(LoginChooserActivity.class.getName(), nextStarted());

        TestSupport.login("13200000001");
        // A login stored behind the fragment's back is not noticed until updateLoginButton runs.
        fragment.updateLoginButton();
        assertEquals("您已登录", button(fragment, 0).getText().toString());
        // Clicking while logged in logs out: the stored account loses its api key and the label
        // reverts.
        button(fragment, 0).performClick();
        assertFalse(new AccountManager(fragment.getContext()).loadAccount().hasApiKey());
        assertEquals("点我登录", button(fragment, 0).getText().toString());

        button(fragment, 1).performClick();
        Intent orders = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // Each page button starts an activity with its page URL as the url extra.
        assertEquals("https://m.shop.example/action/pay/order_list.html?status=%s", orders.getStringExtra("url"));
        button(fragment, 2).performClick();
        Intent refund = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals("https://m.shop.example/action/pay/refund.html?id=21891", refund.getStringExtra("url"));
    }

    @Test
    public void paymentResultShowsItsDialog() {
        AccountFragment fragment = host();
        // The expected message is pay_result and extra_msg on separate lines; the empty error_msg
        // adds nothing.
        Intent data = new Intent().putExtra("pay_result", "fail").putExtra("error_msg", "").putExtra("extra_msg", "x");
        fragment.onActivityResult(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("fail\nx", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
