/*
 * Signs the user in with a phone number and password or through WeChat via ShareSDK, and closes
 * itself once the profile is stored. Both paths call a login endpoint, store the encrypted phone
 * and token, and bind the returned user id to the push service. fetchUserInfo then saves a User
 * and sends message 1003, which handleUiMessage answers by hiding the loading dialog and
 * finishing. The activity itself is the text watcher for both fields, the editor-action listener
 * for the password field, the click listener for all buttons and the ShareSDK listener for
 * authorization results. initView prefills the account field with the decrypted saved phone.
 */
package com.belretra.traffic.view.activities;

import android.content.Context;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener, TextView.OnEditorActionListener, PlatformActionListener {

    // 登录按钮
    private Button loginButton;

    // 账号
    private AutoCompleteTextView accountInput;

    /**
     * Its window token is used to hide the keyboard, and its done key starts a login attempt.
     */
    private EditText passwordInput;

    // 注册
    private TextView registerText;

    // 忘记密码
    private TextView forgotPwdText;

    // 输入框管理
    private InputMethodManager inputMethodManager;

    // 微信按钮
    private LinearLayout wxLoginLayout;

    /**
     * 使用第三方进行登录
     */
    private void loginWithPlatform(Platform plat) {
        if (plat != null) {
            if (plat.isAuthValid()) {
                String userId = plat.getDb().getUserId();
                String gender = plat.getDb().getUserGender();
                String url = plat.getDb().getUserIcon();
                String nickName = plat.getDb().getUserName();

                // "m" maps to 1, and anything else, including null, maps to 2; onComplete uses the
                // same mapping.
                int genderCode = 2;
                if ("m".equals(gender)) {
                    genderCode = 1;
                }
                // With no user id, the code falls through to a fresh authorization instead of
                // logging in.
                if (null != userId) {
                    loginByThirdParty(userId, genderCode, url, nickName);
                    return;
                }
            }
            plat.setPlatformActionListener(this);
            plat.SSOSetting(true);
            plat.showUser(null);
        }

    }

    /**
     * 通过第三方登录
     */
    private void loginByThirdParty(String userId, final int gender, String url, String nickName) {
        // Unlike loginByPhone, this path shows no loading dialog itself; onComplete shows one
        // before calling here. onFailure and onError both hide it.
        ApiService.loginWeixin(userId, gender, url, nickName, new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, String error) {
                dismissLoading();
                showToast("网络异常");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray arr = jsonObject.getJSONArray("data");
                    // No phone number is known on this path, so an empty value goes through the
                    // same encryption and replaces any number stored by an earlier phone login.
                    App.getInstance().savePhone(CryptoUtil.desEncrypt("user.phone_num", ""));
                    // The token from element 0 of "data" is encrypted before it is stored under
                    // "private_token".
                    String privateToken = CryptoUtil.desEncrypt("belretra_token", arr.getJSONObject(0).getString("token"));
                    App.getInstance().saveValue("private_token", privateToken);
                    String aliUserId = arr.getJSONObject(0).getString("user_id");
                    // The push binding result is only logged, so login goes on whether binding
                    // succeeds or fails.
                    PushServiceFactory.getCloudPushService().bindAccount(aliUserId, new CommonCallback() {
                        @Override
                        public void onSuccess(String s) {
                            Logger.log("===绑定账号成功===","===绑定账号成功===");
                        }

                        @Override
                        public void onFailed(String s, String s1) {
                            Logger.log("===绑定账号失败===","===绑定账号失败===");
                        }
                    });
                    // Called without waiting for the push binding callback.
                    fetchUserInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMessage);
            }
        });
    }

    /**
     * 通过手机进行登录
     */
    private void loginByPhone(final String phone, String pwd) {
        // Shown before the request; onFailure, onError and onSuccess each hide it.
        showLoading(getString(R.string.loading));
        ApiService.login(phone, pwd, new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, String error) {
                dismissLoading();
                showToast("网络异常");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Hidden before parsing, so no dialog is visible while the profile is fetched;
                    // handleUiMessage dismisses again on 1003.
                    dismissLoading();
                    JSONArray arr = jsonObject.getJSONArray("data");
                    // Stores the encrypted number that initView decrypts to prefill the account
                    // field on the next visit.
                    App.getInstance().savePhone(CryptoUtil.desEncrypt("user.phone_num", phone));
                    String privateToken = CryptoUtil.desEncrypt("belretra_token", arr.getJSONObject(0).getString("token"));
                    App.getInstance().saveValue("private_token", privateToken);
                    String aliUserId = arr.getJSONObject(0).getString("user_id");
                    PushServiceFactory.getCloudPushService().bindAccount(aliUserId, new CommonCallback() {
                        @Override
                        public void onSuccess(String s) {
                            Logger.log("===绑定账号成功===","===绑定账号成功===");
                        }

                        @Override
                        public void onFailed(String s, String s1) {
                            Logger.log("===绑定账号失败===","===绑定账号失败===");
                        }
                    });
                    fetchUserInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMessage);
            }
        });
    }

    private void initToolbar() {
        // 初始化toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("登录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 微信登录
     */
    private void loginWithWechat() {
        // ShareSDK is initialised before the platform lookup. isClientValid checks whether the
        // WeChat client is installed, and if it is not, a toast is shown and no login starts.
        ShareSDK.initSDK(this);
        Platform wx = ShareSDK.getPlatform(this, Wechat.NAME);
        wx.SSOSetting(true);
        if (!wx.isClientValid()) {
            Toast.makeText(context, "微信未安装,请先安装微信", Toast.LENGTH_LONG).show();
        } else {
            loginWithPlatform(wx);
        }
    }

    /**
     * 尝试进行登录
     */
    private void attemptLogin() {
        String account = accountInput.getText().toString();
        String pwd = passwordInput.getText().toString();

        if (StringUtils.isEmpty(account)) {
            ToastUtils.showToast("请输入账号");
        } else if (!App.getInstance().isValidPhone(account)) {
            ToastUtils.showToast("请输入正确的手机号码");
        } else if (StringUtils.isEmpty(pwd)) {
            ToastUtils.showToast("请输入密码");
        } else if (pwd.length() < 6 || pwd.length() > 16) {
            ToastUtils.showToast("密码长度为6-16个字符");
        } else {
            loginByPhone(account, pwd);
        }


    }

    /**
     * 获取用户信息
     */
    private void fetchUserInfo() {
        // The snackbar is shown before parsing, so it appears even if parsing fails. The saved
        // User has no point value. On a JSON error the loading dialog is hidden but the screen
        // stays open, because 1003 is not sent.
        ApiService.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Snackbar.make(loginButton, "登录成功", Snackbar.LENGTH_LONG).show();
                    JSONArray arr = jsonObject.getJSONArray("data");
                    JSONObject data = arr.getJSONObject(0);
                    User user = new User();
                    user.setUserId(data.getString("user_id"));
                    user.setUserAccount(data.getString("username"));
                    user.setNickName(data.getString("nickname"));
                    user.setPortrait(data.getString("avatar"));
                    user.setGender(data.getInt("gender"));
                    user.setPwdState(data.getInt("pwd_state"));
                    user.setFlow(data.getString("flow"));
                    App.getInstance().saveUser(user);
                    // handleUiMessage in this class answers 1003 by hiding the loading dialog and
                    // finishing.
                    ReLoginDialog.sendEmptyMessage(1003);
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissLoading();
                }
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMessage);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 1003:
                dismissLoading();
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        // One watcher is attached to both fields, so both are re-read on every change. The button
        // is enabled only when neither is empty; format and length are checked later in
        // attemptLogin.
        String account = accountInput.getText().toString();
        String pwd = passwordInput.getText().toString();

        if (StringUtils.isEmpty(account) || StringUtils.isEmpty(pwd)) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    protected void initView() {
        initToolbar();


        // 登录按钮
        accountInput = findView(R.id.account);
        passwordInput = findView(R.id.password);
        loginButton = findView(R.id.btn_login);
        loginButton.setOnClickListener(this);

        // 忘记密码按钮
        forgotPwdText = findView(R.id.tv_forgot_pwd);
        forgotPwdText.setOnClickListener(this);

        // 注册按钮
        registerText = findView(R.id.tv_register);
        registerText.setOnClickListener(this);

        // Fetched once here and used by onClick to hide the keyboard.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        accountInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        passwordInput.setOnEditorActionListener(this);

        // Decrypts with the same key string that loginByPhone uses to encrypt, so the field shows
        // the last phone used.
        String phoneNum = CryptoUtil.desDecrypt("user.phone_num", App.getInstance().getValue("user.phone_num"));
        accountInput.setText(phoneNum);

        // 微信登录
        wxLoginLayout = findView(R.id.linear_wx_login);
        wxLoginLayout.setOnClickListener(this);
    }


    @Override
    public void onCancel(Platform platform, int action) {
        Logger.log("===onError===", "" + action);
        // Removes the platform's stored account after a cancelled authorization.
        platform.removeAccount(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 登录
            case R.id.btn_login:
                // Hides the keyboard before validation so toasts are not covered.
                inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                attemptLogin();
                break;

            // 忘记密码
            case R.id.tv_forgot_pwd:
                openActivity(ForgetPwdActivity.class);
                break;

            // 注册
            case R.id.tv_register:
                openActivity(RegisterActivity.class);
                break;

            // 微信登录
            case R.id.linear_wx_login:
                loginWithWechat();
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        // Only the user-info action goes on to a login; any other action shows the login error
        // toast. Work is posted with runOnUiThread because this listener may be called off the
        // main thread.
        if (action == Platform.ACTION_USER_INFOR) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(getResources().getString(R.string.tip_login_waiting));
                }
            });

            final PlatformDb platDB = platform.getDb();
            final String userId = platDB.getUserId();
            String gender = platDB.getUserGender();
            final String url = platDB.getUserIcon();
            final String nickName = platDB.getUserName();

            Logger.log("===userId===", userId);
            Logger.log("===gender===", gender);
            Logger.log("===url===", url);
            Logger.log("===nickName===", nickName);

            // Same mapping as loginWithPlatform: "m" is 1, and anything else, including null, is
            // 2.
            final int genderCode = "m".equals(gender) ? 1 : 2;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginByThirdParty(userId, genderCode, url, nickName);
                }
            });
        } else {
            ToastUtils.showToast(getString(R.string.login_error));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 单击软键盘的登录按钮
        boolean handled = false;
        // Only the done action is consumed; other actions return false, so default handling
        // continues.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        Logger.log("===onError===", "" + action);
        // As in onCancel, a failed authorization removes the platform's stored account.
        platform.removeAccount(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
