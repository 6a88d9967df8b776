/*
 * Lets the user pay an order through one of three channels. onCreate reads the order number,
 * amount and pay type from the launching intent, and closes at once if the order is blank or the
 * amount is not positive. Tapping a channel row ticks its box. The pay button then fetches a
 * charge for that channel on a background thread and hands it to Pingpp.createPayment, whose
 * outcome is read in onActivityResult. Leaving goes through a confirm dialog.
 */
package com.miratec.soiree.pay;

import static com.miratec.soiree.AndroidUtilsKt.formatPrice;
import static com.miratec.soiree.AndroidUtilsKt.isStringEmpty;
import static com.miratec.soiree.AndroidUtilsKt.showToastText;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingplusplus.android.Pingpp;
import com.miratec.soiree.R;
import com.miratec.soiree.activity.BaseActivity;
import com.miratec.soiree.activity.WebActivity;
import com.miratec.soiree.net.NetUtils;

import org.json.JSONObject;

public class PayActivity extends BaseActivity {
    String orderSn;
    int totalAmount;
    private String chargeId;
    /**
     * checkBoxes and channels share indexes 0 to 2, matching the tags set on the three row views
     * in onCreate.
     */
    ImageView[] checkBoxes = new ImageView[3];
    /**
     * -1 means no channel picked; onCreate clicks the first row, so this is 0 before the pay
     * button can be tapped.
     */
    int selectedIndex = -1;
    /**
     * Sent as the type query parameter. It is "1" unless the intent carries "type", and the cancel
     * dialog opens the order list only for "1".
     */
    String payType = "1";
    private String[] channels = new String[] {
            "wx",
            "alipay",
            "upacp"
    };
    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unticks the previous box before ticking the new one, so at most one box shows
            // checked.
            if (selectedIndex != -1) {
                checkBoxes[selectedIndex].setImageResource(R.drawable.cb_unchecked);
            }

            selectedIndex = (int)view.getTag();
            checkBoxes[selectedIndex].setImageResource(R.drawable.cb_checked);
        }
    };

    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Detaching the listener blocks repeat taps while a charge request is pending;
            // handleCharge and onActivityResult attach it again.
            findViewById(R.id.pay_button).setOnClickListener(null);
            // The channel is read on the UI thread at tap time, so changing the selection during
            // the request does not alter it.
            String channel = channels[selectedIndex];
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return requestCharge((String[])params);
                }

                @Override
                protected void onPostExecute(Object o) {

                    handleCharge((String)o);
                }

                protected String requestCharge(String...params) {
                    String urlFmtString = "https://m.app.example/pay/getCharge.do?unionOrderSn=%s&channel=%s&type=%s";
                    // Example: orderSn A1, channel alipay and type 1 give
                    // getCharge.do?unionOrderSn=A1&channel=alipay&type=1.
                    String url = String.format(urlFmtString, orderSn, channel, payType);

                    return NetUtils.httpGet(PayActivity.this, url);
                }

                protected void handleCharge(String data) {
                    super.onPostExecute(data);
                    // The listener is restored whatever the response, including an empty one,
                    // which shows nothing to the user.
                    findViewById(R.id.pay_button).setOnClickListener(payClickListener);
                    if (!isStringEmpty(data)) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // A missing "state" or "data" throws a JSONException, which shows a
                            // parse error. Any state other than "ok" shows the server's "reason".
                            if (jsonObject.getString("state").equals("ok")) {
                                // chargeId is kept for the result page URL built in
                                // onActivityResult.
                                chargeId = jsonObject.getJSONObject("data").getString("id");
                                // The payment SDK receives the raw "data" object as a JSON string.
                                Pingpp.createPayment(PayActivity.this, jsonObject.getString("data") );
                            } else {
                                showToast(jsonObject.optString("reason"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToastRes(R.string.error_parse_failed);
                        }
                    }

                    System.out.println(data);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        orderSn = getIntent().getStringExtra("unionOrderSn");
        // Defaults to 0 when absent, which the check below treats as invalid.
        totalAmount = getIntent().getIntExtra("totalShouldPayMoney", 0);
        if (getIntent().hasExtra("type")) {
            payType = getIntent().getStringExtra("type");
        }

        // Returning right after finish skips all view setup, so no listeners are attached for a
        // closing activity.
        if (isStringEmpty(orderSn) || totalAmount <= 0) {
            finish();
            return;
        }

        initToolbar();

        findViewById(R.id.pay_button).setOnClickListener(payClickListener);
        View weixinLayout = findViewById(R.id.weixin_layout);
        weixinLayout.setTag(0);
        weixinLayout.setOnClickListener(channelClickListener);

        View alipayLayout = findViewById(R.id.alipay_layout);
        alipayLayout.setTag(1);
        alipayLayout.setOnClickListener(channelClickListener);

        View unionLayout = findViewById(R.id.union_layout);
        unionLayout.setTag(2);
        unionLayout.setOnClickListener(channelClickListener);

        // These must be assigned before performClick below, because the channel listener
        // dereferences them.
        checkBoxes[0] = (ImageView) findViewById(R.id.cb1);
        checkBoxes[1] = (ImageView) findViewById(R.id.cb2);
        checkBoxes[2] = (ImageView) findViewById(R.id.cb3);

        // Preselects index 0, so a pay tap always has a channel.
        findViewById(R.id.weixin_layout).performClick();
    }


    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView toolbarCenterTitle = (TextView) findViewById(R.id.toolbar_center_title);
        setSupportActionBar(toolbar);

        toolbarCenterTitle.setText(R.string.title_activity_pay);

        findViewById(R.id.toolbar_left_title).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.toolbar_left_title)).setText(R.string.cancel);

        // The caller sees RESULT_CANCELED when this activity closes, since no other result is set
        // here.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.toolbar_left_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's cancel label goes through the same confirm dialog as the system
                // back key.
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.price_text)).setText(getString(R.string.rmb) + formatPrice(totalAmount) + "元");
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the activity closes only through the dialog's OK button.
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        dialog.findViewById(R.id.text_dialog_title).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.text_dialog_content)).setText(R.string.inform_cancel_pay);
        ((TextView) dialog.findViewById(R.id.text_dialog_content)).setMovementMethod(new ScrollingMovementMethod());

        dialog.show();

        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


                // For pay type 1, confirming opens the order list page with status=1 before this
                // screen closes; other types just close.
                if (payType.equals("1")) {
                    Intent intent = new Intent(PayActivity.this, WebActivity.class);
                    String url = String.format("https://m.app.example/action/pay/order_list.html?status=%s", "1");
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-attached for every result, so the user can try again after a cancelled or failed
        // payment.
        findViewById(R.id.pay_button).setOnClickListener(payClickListener);
        // Any result code other than RESULT_OK only restores the button.
        if (resultCode == RESULT_OK) {
            //支付页面返回处理
            String result = data.getExtras().getString("pay_result");
            if ( result.equals("success") ) {
                Intent intent = new Intent(this, WebActivity.class);
                String url = String.format("https://m.app.example/action/pay/pay_result.html?chargeID=%s", chargeId);
                intent.putExtra("url", url);
                startActivity(intent);

                // Broadcasts pay_succ app-wide, then finishes, so going back from the result page
                // skips this screen.
                sendBroadcast(new Intent("com.hey.news.coin.android.pay_succ"));
                finish();

            } else {
                String errorMsg = data.getExtras().getString("error_msg");
                String extraMsg = data.getExtras().getString("extra_msg");

                // Any result other than success or cancel counts as a failure, and only then are
                // error_msg and extra_msg printed.
                if (result.equals("cancel")) {
                    showToastText(this, "支付已取消");
                } else {
                    showToastText(this, "支付失败");
                    System.out.println(result + "\n" + errorMsg + "\n" + extraMsg);
                }
            }
        }
    }
}
