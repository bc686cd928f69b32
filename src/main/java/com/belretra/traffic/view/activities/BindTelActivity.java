/*
 * Binds a phone number to the signed-in account: the user enters a number, asks for a verification
 * code, then submits both. Requesting a code starts a 90-second countdown on a timer thread, which
 * posts messages to countdownHandler on the main thread to disable and relabel the code button. A
 * successful bind stores the number encrypted, reloads the user profile, saves it to App, signals
 * ReLoginDialog and closes the screen. The text watcher enables the bind button only while both
 * fields hold text.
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

import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号
 */
public class BindTelActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    private EditText telEdit;
    private EditText codeEdit;
    private Button getCodeButton;
    private Button bindButton;

    private InputMethodManager inputMethodManager;

    //验证码显示时间 60+30
    private int countdownSeconds = 60 + 30;
    /**
     * Created during field initialisation on the main thread, so it is tied to the main looper and
     * the timer thread's messages change the button on the UI thread. A what of 1 to 90 shows that
     * many seconds and keeps the button disabled; 0, sent last, re-enables it.
     */
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what > 0 && msg.what <= countdownSeconds) {
                getCodeButton.setText(String.valueOf(msg.what) + "秒");
                getCodeButton.setEnabled(false);
            }else{
                getCodeButton.setEnabled(true);
            }
            return false;
        }
    });

    /**
     * Success does not close the screen by itself: it chains to fetchUserInfo, which finishes the
     * activity only after the profile is saved.
     */
    private void bindTel(final String telNum, String verCode) {
        ApiService.bindPhone(telNum, verCode, new ApiCallback() {
            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
                ToastUtils.showToast(getString(R.string.network_error));
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                // The number is stored in the encrypted form returned by CryptoUtil.desEncrypt,
                // not as typed.
                App.getInstance().savePhone(CryptoUtil.desEncrypt("user.phone_num", telNum));
                fetchUserInfo();
            }

            @Override
            protected void onError() {
                super.onError();
                // Only error code E018 shows the server's own message; any other error gets the
                // generic bind-failure text.
                if("E018".equals(errorCode)){
                    ToastUtils.showToast(errorMsg);
                }else{
                    ToastUtils.showToast("绑定失败");
                }
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("绑定手机号");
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
     * Checks run in order and stop at the first failure. For example, a valid number with an empty
     * code reports only the missing code; only a valid number with a non-empty code is sent.
     */
    private void attemptBind() {
        String telNum = telEdit.getText().toString();
        String verCode = codeEdit.getText().toString();
        if (StringUtils.isEmpty(telNum)) {
            ToastUtils.showToast("请输入手机号码");
        } else if (!StringUtils.isValidPhone(telNum)) {
            ToastUtils.showToast("请输入正确的手机号码");
        } else if (StringUtils.isEmpty(verCode)) {
            ToastUtils.showToast("请输入验证码");
        } else {
            bindTel(telNum, verCode);
        }
    }

    private void sendVerificationCode() {
        // Connectivity is checked first, so with no active network nothing is validated, no
        // countdown starts and no request is sent.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String telNum = telEdit.getText().toString();
            if (!StringUtils.isEmpty(telNum) && !StringUtils.isValidPhone(telNum)) {
                ToastUtils.showToast("请输入正确的手机号码");
            } else {
                if (StringUtils.isEmpty(telNum)) {
                    ToastUtils.showToast("请输入手机号码");
                } else if (!StringUtils.isValidPhone(telNum)) {
                    ToastUtils.showToast("请输入正确的手机号码");
                } else {
                    // The countdown starts before the code request, so the button stays locked for
                    // the full 90 seconds whether or not sending succeeds. The loop posts 91
                    // messages, from 90 down to 0, one second apart.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            for (int i = countdownSeconds; i >= 0; i--) {
                                Message message = new Message();
                                message.what = i;
                                countdownHandler.sendMessage(message);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 0);
                    // The loading dialog covers the request from onStart to onFinish. Success is
                    // reported with a Snackbar anchored to the code button, and an error with the
                    // server's message.
                    ApiService.sendAuthCode(telNum, new ApiCallback() {
                        @Override
                        public void onStart() {
                            showLoading("正在获取验证码");
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Snackbar.make(getCodeButton, "验证码已发送，请注意查收！", Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFinish() {
                            dismissLoading();
                        }

                        @Override
                        protected void onError() {
                            showToast(errorMsg);
                        }
                    });
                }
            }
        } else {
            ToastUtils.showToast("网络不可用");
        }
    }

    private void fetchUserInfo() {
        ApiService.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The profile is the first element of the data array. A missing key or wrong
                    // type throws JSONException, which is only printed, so nothing is saved and
                    // the screen stays open.
                    JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
                    User user = new User();
                    user.setUserId(data.getString("user_id"));
                    user.setUserAccount(data.getString("username"));
                    user.setNickName(data.getString("nickname"));
                    user.setPortrait(data.getString("avatar"));
                    user.setGender(data.getInt("gender"));
                    user.setFlow(data.getString("flow"));
                    user.setPwdState(data.getInt("pwd_state"));

                    App.getInstance().saveUser(user);

                    // Sent only after the new user is saved, so whatever handles this signal sees
                    // the updated profile.
                    ReLoginDialog.sendEmptyMessage(1027);

                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMsg);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_tel;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String telNum = telEdit.getText().toString();
        String verCode = codeEdit.getText().toString();
        if (StringUtils.isEmpty(telNum) || StringUtils.isEmpty(verCode)) {
            bindButton.setEnabled(false);
        } else {
            bindButton.setEnabled(true);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    protected void initView() {
        initToolbar();
        telEdit = findView(R.id.et_tel);
        codeEdit = findView(R.id.et_verification_code);
        getCodeButton = findView(R.id.btn_get_ver_code);
        bindButton = findView(R.id.btn_bind_tel);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        bindButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        telEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);
        codeEdit.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_ver_code:
                inputMethodManager.hideSoftInputFromWindow(telEdit.getWindowToken(), 0);
                sendVerificationCode();
                break;
            case R.id.btn_bind_tel:
                inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
                attemptBind();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action on the code field submits. It returns true to consume the action;
        // any other action returns false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptBind();
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
