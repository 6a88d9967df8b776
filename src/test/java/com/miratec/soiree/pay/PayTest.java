/*
 * Robolectric tests of the payment screen: start() builds PayActivity with an order number and an
 * amount in cents, and each test then drives it by clicks or back presses. The tests check
 * checkbox images, toasts, dialogs, started intents and broadcasts. Before each test
 * TestSupport.backend() prepares the backend the screen talks to. A payment's outcome is chosen
 * before a click with Pingpp.answerNextPaymentForTest; the first payment test queues no answer and
 * expects the cancel toast.
 */
package com.miratec.soiree.pay;

import static com.miratec.soiree.TestSupport.waitFor;
import static com.miratec.soiree.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratec.soiree.R;
import com.miratec.soiree.TestSupport;
import com.miratec.soiree.activity.WebActivity;
import com.pingplusplus.android.Pingpp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * accept clicks; the amount goes in as an int number of cents.
     */
    private static PayActivity start(String orderSn, int amount) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("unionOrderSn", orderSn).putExtra("totalShouldPayMoney", amount);
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /**
     * Gives the resource id that the ImageView's drawable was inflated from, so a test can tell
     * whether R.drawable.cb_checked or cb_unchecked is shown.
     */
    private static int checkbox(PayActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void orderWithoutNumberOrAmountFinishes() {
        // Only create() is run here, because the activity is expected to be finishing already
        // after onCreate when the order number is missing.
        Intent noOrder = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("totalShouldPayMoney", 100);
        assertTrue(Robolectric.buildActivity(PayActivity.class, noOrder).create().get().isFinishing());
        // Likewise with an order number but no amount extra.
        Intent free = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("unionOrderSn", "U1");
        assertTrue(Robolectric.buildActivity(PayActivity.class, free).create().get().isFinishing());
    }

    @Test
    public void payingEndsUnpaidWithTheCancelToast() throws Exception {
        PayActivity activity = start("U100", 1205);
        // 1205 cents is shown as ¥12.05元, so the price text is the amount divided by 100 with two
        // decimals.
        assertEquals("¥12.05元", ((TextView) activity.findViewById(R.id.price_text)).getText().toString());
        assertEquals(R.drawable.cb_checked, checkbox(activity, R.id.cb1));
        // Tapping the Alipay row moves the check from cb1 to cb2, so the two boxes act as a single
        // choice.
        activity.findViewById(R.id.alipay_layout).performClick();
        assertEquals(R.drawable.cb_unchecked, checkbox(activity, R.id.cb1));
        assertEquals(R.drawable.cb_checked, checkbox(activity, R.id.cb2));

        activity.findViewById(R.id.pay_button).performClick();
        waitForToast("支付已取消");
        // After a cancelled payment the screen stays open for another try.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void successOpensTheResultPageAndFailureSaysSo() throws Exception {
        PayActivity activity = start("U101", 990);
        // A fresh answer is queued before each click; a failed payment only shows a toast and the
        // screen stays usable for the next click.
        Pingpp.answerNextPaymentForTest("fail");
        activity.findViewById(R.id.pay_button).performClick();
        waitForToast("支付失败");

        Pingpp.answerNextPaymentForTest("success");
        activity.findViewById(R.id.pay_button).performClick();
        // Success is handled asynchronously, so the test polls until the activity finishes.
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), result.getComponent().getClassName());
        // The result page's URL carries the charge id, which the backend creates with the ch_
        // prefix.
        assertTrue(result.getStringExtra("url").startsWith("https://m.app.example/action/pay/pay_result.html?chargeID=ch_"));
        // Success is also announced app-wide by a pay_succ broadcast.
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.hey.news.coin.android.pay_succ".equals(i.getAction())));
    }

    @Test
    public void backAsksThenOpensTheOrderList() {
        PayActivity activity = start("U102", 100);
        // Back first opens a confirmation dialog, and its cancel button leaves the payment screen
        // open.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_content);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inform_cancel_pay), content.getText().toString());
        // Confirming opens the order list page with status=1 and finishes the payment screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://m.app.example/action/pay/order_list.html?status=1", list.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }
}
