/*
 * Builds a full-screen orange column in code with three buttons: a login toggle, an order-list
 * link and a refund link, the last two opening WebActivity with a fixed URL in the "url" extra.
 * The login button's label depends on whether the stored account holds an API key.
 * updateLoginButton reloads the account and sets the label when the view is built and again on
 * every resume, so a login finished in LoginChooserActivity shows up on return. Payment results
 * coming back under the Pingpp request code are shown in a dialog.
 */
package com.miratec.soiree.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pingplusplus.android.Pingpp;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.account.UserAccount;
import com.miratec.soiree.activity.LoginChooserActivity;
import com.miratec.soiree.activity.WebActivity;

public class AccountFragment extends Fragment {
  /**
   * Snapshot of the stored account, replaced on each label update and each login-button click,
   * never edited in place.
   */
  private UserAccount currentUser;
  private Button loginButton;
  private AccountManager userManager;

  /**
   * Needs onCreateView to have run first, because loginButton and userManager are only assigned
   * there. Before that, this throws NullPointerException. Only hasApiKey chooses between the two
   * labels.
   */
  public void updateLoginButton() {
    currentUser = userManager.loadAccount();
    if(currentUser.hasApiKey()) {
      loginButton.setText("您已登录");
    } else {
      loginButton.setText("点我登录");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    LinearLayout content = new LinearLayout(getContext());
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    content.setBackgroundColor(Color.parseColor("#ff9900"));

    loginButton=new Button(getContext());

    userManager = new AccountManager(getContext());

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reloaded on each click, so a login finished in another activity is seen here. A logout
        // relabels the button at once; a login relabels it in onResume.
        currentUser = userManager.loadAccount();
        if(currentUser.hasApiKey()) {
          userManager.logout();
          updateLoginButton();
        } else {
          startActivity(new Intent(getActivity(), LoginChooserActivity.class));
        }
      }
    });
    content.addView(loginButton,params);

    Button pay =new Button(getContext());
    pay.setText("我的订单");

    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    pay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url","https://m.shop.example/action/pay/order_list.html?status=%s");
        startActivity(intent);
      }
    });
    content.addView(pay,params2);
    Button returnPay =new Button(getContext());
    returnPay.setText("申请退款");

    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    returnPay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url","https://m.shop.example/action/pay/refund.html?id=21891");
        startActivity(intent);
      }
    });
    content.addView(returnPay,params3);
    // Sets the first label before the view is returned, so the button is never shown blank.
    updateLoginButton();
    return content;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Picks up a login completed in another activity while this fragment was in the background.
    updateLoginButton();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a payment request that ends with RESULT_OK produces a dialog. Other request codes and
    // cancelled or failed results are dropped without any message.
    if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
      if (resultCode == Activity.RESULT_OK) {
        String result = data.getExtras().getString("pay_result");
        String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
        String extraMsg = data.getExtras().getString("extra_msg");
        showPayResult(result, errorMsg, extraMsg);
      }
    }
  }

  /**
   * Puts the result first and adds each non-empty error or extra message on its own line. For
   * example, result "fail", error "timeout" and an empty extra give "fail\ntimeout".
   */
  public void showPayResult(String result, String errorMsg, String extraMsg) {
    String msg = result;
    if (errorMsg != null && errorMsg.length() != 0) {
      msg += "\n" + errorMsg;
    }
    if (extraMsg != null && extraMsg.length() != 0) {
      msg += "\n" + extraMsg;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(msg);
    builder.setTitle("提示");
    // A null listener means OK just dismisses the dialog.
    builder.setPositiveButton("OK", null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
