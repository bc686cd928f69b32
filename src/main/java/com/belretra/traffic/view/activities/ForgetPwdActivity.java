/*
 * Lets a user reset a forgotten password with a phone number, an SMS code and a new password. The
 * send-code button checks the number, starts a background countdown that posts one message per
 * second to the handler, and asks the server for a code. The handler swaps the button for a
 * seconds label until the count reaches zero. A text watcher on all three fields enables submit
 * only when none is empty. The submit button and the keyboard's done action both run the same
 * checks before the reset request, which closes the screen two seconds after success.
 */
package com.belretra.traffic.view.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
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

import com.image.net.http.RequestError;
import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @Description 忘记密码
 */
public class ForgetPwdActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    private EditText etPhone;
    private EditText etCode;
    private EditText etPassword;
    private Button btnSendCode;
    private TextView tvTimer;
    private Button btnSubmit;
    private InputMethodManager inputMethodManager;
    /**
     * Both the start value of the countdown loop and the upper bound the handler accepts. With 60
     * the loop also sends 0, so the button stays hidden for roughly 61 seconds.
     */
    private int countdown = 60;  // 设置倒计时长度

    /**
     * Created while the activity is constructed, so messages sent from the timer thread are
     * handled on the thread that built it, where the views may be touched.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {


            // Values 1 to countdown show the remaining seconds; for example, what 42 shows "42秒".
            // The value 0, the last one sent, brings the send button back.
            if (msg.what > 0 && msg.what <= countdown) {
                btnSendCode.setVisibility(View.GONE);
                tvTimer.setVisibility(View.VISIBLE);
                tvTimer.setText(msg.what + "秒");
            } else {
                btnSendCode.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.GONE);
            }
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;
        }
    });

    /**
     * 重置密码
     *
     * @param phone         手机号
     * @param password      新密码
     * @param authenticCode 验证码
     */
    private void resetPassword(String phone, String password, String authenticCode) {
        // The loading dialog is shown here and again in onStart. It is dismissed by onSuccess,
        // onFinish and onError.
        showLoading(getString(R.string.loading));

        ApiService.resetPassword(phone, password, authenticCode, new ApiCallback() {
            @Override
            public void onStart() {
                showLoading(getString(R.string.loading));
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Failures and exceptions go straight to the base callback's handling; nothing is
                // added here.
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onException(RequestError e) {
                super.onException(e);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissLoading();
                ToastUtils.showToast("密码设置成功，请重新登录");

                // Lets the toast stay up for two seconds before the activity finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ForgetPwdActivity.this.finish();
                    }
                }, 2000);
            }

            @Override
            public void onFinish() {
                dismissLoading();
            }

            @Override
            protected void onError() {
                dismissLoading();
                // Shows the errorMsg held by the ApiCallback base class.
                showToast(errorMsg);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_pwd;
    }

    @Override
    protected void initView() {
        initToolbar();
        etPhone = findView(R.id.et_phone_num);
        etCode = findView(R.id.et_verification_code);
        etPassword = findView(R.id.et_password);
        btnSendCode = findView(R.id.btn_verification_code);
        btnSendCode.setOnClickListener(this);
        tvTimer = findView(R.id.tv_timer);
        btnSubmit = findView(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        // Kept for the click handler, which hides the keyboard before checking input or sending.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // One watcher on all three fields, so a change in any field rechecks all of them.
        etPhone.addTextChangedListener(this);
        etCode.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);

        // Only the password field reacts to the keyboard's done action.
        etPassword.setOnEditorActionListener(this);
    }

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("忘记密码");
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these calls
        // must follow it.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String phoneStr = etPhone.getText().toString();
        String codeStr = etCode.getText().toString();
        String passwordStr = etPassword.getText().toString();

        // Submit is enabled only when all three fields hold text, and clearing any one disables it
        // again. Number format and password length are checked later, in submitReset.
        if (!StringUtils.isEmpty(phoneStr) &&
            !StringUtils.isEmpty(codeStr) &&
            !StringUtils.isEmpty(passwordStr)) {
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }
    }

    // 请求验证码
    private void requestVerificationCode() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both null and an
        // unavailable network lead to the network-unavailable toast.
        if (networkInfo != null && networkInfo.isAvailable()) {
            final String phoneStr = etPhone.getText().toString();
            if (StringUtils.isEmpty(phoneStr)) {
                ToastUtils.showToast("请输入手机号码");
            } else if (!App.getInstance().isValidPhone(phoneStr)) {
                ToastUtils.showToast("请输入正确的手机号码");
            } else if (!StringUtils.isMobileNumber(phoneStr)) {
                ToastUtils.showToast("请输入正确的手机号码");
            } else {
                // 发送倒计时时间
                final Timer timer = new Timer();
                // The countdown starts as soon as the number passes the checks, before and
                // regardless of the server's answer. Its first message hides the send button,
                // which blocks another request until the count returns to 0.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 倒计时
                        for (int i = countdown; i >= 0; i--) {
                            Message msg = new Message();
                            msg.what = i;
                            handler.sendMessage(msg);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, 0);  // 立即执行

                ApiService.sendAuthCode(phoneStr, new ApiCallback() {
                    @Override
                    public void onStart() {
                        showLoading("正在获取验证码");
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Snackbar.make(btnSendCode, "验证码已发送，请注意查收！", Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoading();
                    }

                    @Override
                    protected void onError() {
                        // Only the message is shown here; the loading dialog is dismissed in
                        // onFinish.
                        showToast(errorMsg);
                    }
                });
            }
        } else {
            ToastUtils.showToast("网络不可用");
        }
    }

    // 提交重置密码请求
    private void submitReset() {
        String phoneStr = etPhone.getText().toString();
        String codeStr = etCode.getText().toString();
        String passwordStr = etPassword.getText().toString();

        // Unlike the send-code path, only StringUtils.isMobileNumber checks the number here. The
        // checks run in order and stop at the first failure, so a single toast shows.
        if (StringUtils.isEmpty(phoneStr)) {
            ToastUtils.showToast("请输入手机号码");
        } else if (!StringUtils.isMobileNumber(phoneStr)) {
            ToastUtils.showToast("请输入正确的手机号码");
        } else if (StringUtils.isEmpty(codeStr)) {
            ToastUtils.showToast("请输入验证码");
        } else if (StringUtils.isEmpty(passwordStr)) {
            ToastUtils.showToast("请输入密码");
        } else if (passwordStr.length() < 6 || passwordStr.length() > 16) {
            ToastUtils.showToast("密码长度为6-16个字符");
        } else {
            // The code is passed last, matching resetPassword's parameter order.
            resetPassword(phoneStr, passwordStr, codeStr);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener. Each branch hides the soft keyboard through a field's
        // window token before acting.
        switch (v.getId()) {
            case R.id.btn_submit:
                inputMethodManager.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                submitReset();
                break;
            case R.id.btn_verification_code:
                inputMethodManager.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
                requestVerificationCode();
                break;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Runs submitReset whether or not the submit button is enabled; submitReset's own checks
        // catch empty fields.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitReset();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);  // 隐藏键盘

            // Returning true consumes the done action. Other actions return false, so the default
            // handling still happens.
            return true;
        }

        return false;
    }
}
