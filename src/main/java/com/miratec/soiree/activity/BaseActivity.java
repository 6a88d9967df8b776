/*
 * Shared helpers for the app's activities. Setting the content by layout id also looks up the
 * no-network view and wires its click to the onNoNetRefresh hook, which subclasses override.
 * showLoading and hideLoading share one dialog per activity, built on first use. The keyboard
 * helpers go through the system input method service.
 */
package com.miratec.soiree.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;

/**
 * Common base of the app's screens: toasts, one loading dialog, the soft keyboard and the
 * layout's no-network view.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The layout's R.id.layoutNoNet, or null when it has none. A click on it calls onNoNetRefresh
     * while autoHandleNoNet is set.
     */
    protected View noNetView;
    /**
     * Read at click time, so a subclass can clear it at any point to stop the no-network view's
     * click from calling onNoNetRefresh.
     */
    protected boolean autoHandleNoNet = true;
    private LoadingDialog loadingDialog;

    public static class LoadingDialog extends ProgressDialog {
        public LoadingDialog(Context context, int theme) {
            super(context, theme);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this overload does the lookup. A content view set through the other setContentView
        // overloads leaves noNetView unset.
        noNetView = findViewById(R.id.layoutNoNet);
        if (noNetView != null) {
            noNetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autoHandleNoNet) {
                        onNoNetRefresh();
                    }
                }
            });
        }
    }

    protected void onNoNetRefresh() {
    }

    public void showToast(String text) {
        if (!AndroidUtilsKt.isStringEmpty(text)) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToastRes(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    public void showLoading(String message) {
        // Built once and reused, so later calls only change the message. Back presses and outside
        // touches can't close it, so hideLoading is what dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.CommProgressDialog);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setIndeterminate(true);
        }
        loadingDialog.setMessage(message);
        // Showing a dialog on a finishing activity can fail with a bad window token. In that case
        // the message is still updated, but the dialog stays hidden.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void toggleKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }
}
