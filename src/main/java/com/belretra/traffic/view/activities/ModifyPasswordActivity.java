/*
 * Lets a logged-in user change their password. Two fields feed a confirm button that is enabled
 * only while both fields hold text. Pressing the button, or the keyboard's done action on the
 * new-password field, runs the length checks and then sends the change request. On success the app
 * logs the user out and sends message 1007 through ReLoginDialog; a second later it opens the
 * login screen and closes this one. Every handler reads the views assigned in initView, so
 * initView must run before any listener can fire.
 */
package com.belretra.traffic.view.activities;

import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Both fields are read fresh from their views on every check; their text is not cached
     * anywhere else.
     */
    private EditText oldPasswordEdit, newPasswordEdit;
    private Button confirmButton;
    /**
     * Kept from initView for the confirm button; onEditorAction fetches its own manager instead.
     */
    private InputMethodManager inputMethodManager;

    /**
     * The loading dialog shows at once, so onStart stays empty; both onSuccess and onFinish
     * dismiss it.
     */
    private void requestChangePassword(String oldPwd, String newPwd) {
        showLoading(getString(R.string.loading));
        ApiService.changePassword(oldPwd, newPwd, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                dismissLoading();
                ToastUtils.showToast("密码修改成功，请重新登录");
                // Logout and the 1007 message run at once; only the switch to the login screen
                // waits for the delay below.
                App.getInstance().logout();
                ReLoginDialog.sendEmptyMessage(1007);
                // new Handler() binds to the looper of the thread running onSuccess, so the screen
                // switch comes 1000 ms after the toast is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //成功之后关闭界面并弹出登录界面
                        openActivity(LoginActivity.class);
                        finish();
                    }
                }, 1000);
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMsg);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                dismissLoading();
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("修改密码");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so each press shows at most one
     * toast: old password empty, old password length, then the same two checks for the new one.
     * Length is measured on trimmed text, but the untrimmed strings are sent. For example, "
     * abcde " trims to 5 characters and is rejected, while " abcdef " trims to 6, passes, and is
     * sent with its spaces.
     */
    private void validateAndSubmit() {
        String oldPwd = oldPasswordEdit.getText().toString();
        String newPwd = newPasswordEdit.getText().toString();

        if (StringUtils.isEmpty(oldPwd)) {
            ToastUtils.showToast("请输入原密码");
        } else if (oldPwd.trim().length() < 6 || oldPwd.trim().length() > 16) {
            ToastUtils.showToast("密码长度为6-16个字符");
        } else {
            if (StringUtils.isEmpty(newPwd)) {
                ToastUtils.showToast("请输入新密码");
            } else if (newPwd.trim().length() < 6 || newPwd.trim().length() > 16) {
                ToastUtils.showToast("密码长度为6-16个字符");
            } else {
                requestChangePassword(oldPwd, newPwd);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    @Override
    protected void initView() {
        initToolbar();
        oldPasswordEdit  = findView(R.id.old_password);
        newPasswordEdit = findView(R.id.new_password);
        confirmButton = findView(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        oldPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm: //修改密码
                // The keyboard is hidden first, whatever the checks then decide.
                inputMethodManager.hideSoftInputFromWindow(newPasswordEdit.getWindowToken(), 0);
                validateAndSubmit();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // Only the done action is consumed; other actions return false, so the default handling
        // still applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateAndSubmit();
            InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(newPasswordEdit.getWindowToken(), 0);
            ret = true;
        }

        return ret;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Both fields' watchers share this method, so it re-reads both fields each time and ignores s.
     * Clearing either field disables the button even if the other still has text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String oldPwd = oldPasswordEdit.getText().toString();
        String newPwd = newPasswordEdit.getText().toString();

        if (!StringUtils.isEmpty(oldPwd) && !StringUtils.isEmpty(newPwd)) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }
}
