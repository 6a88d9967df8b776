// Stand-in for the Ping++ payment SDK, a billing service that no package registry serves. Like
// the real payment screen it answers the calling activity's onActivityResult with
// REQUEST_CODE_PAYMENT, RESULT_OK and the extras pay_result, error_msg, extra_msg. It always
// answers unpaid ("cancel"), unless a test's own call to answerNextPaymentForTest says otherwise.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class Pingpp {

    public static final int REQUEST_CODE_PAYMENT = 241;

    private static String nextResult;

    /** For tests only: the next payment answers this pay_result once. */
    public static void answerNextPaymentForTest(String payResult) {
        nextResult = payResult;
    }

    /**
     * The charge is never read here, so nothing is paid; the real Ping++ SDK pays through the
     * charge it is given.
     */
    public static void createPayment(final Activity activity, String charge) {
        final Intent data = new Intent();
        data.putExtra("pay_result", nextResult == null ? "cancel" : nextResult);
        data.putExtra("error_msg", nextResult == null ? "user_cancelled" : "");
        data.putExtra("extra_msg", "");
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    result.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
