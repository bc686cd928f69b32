/*
 * Registers a new account from a phone number, an SMS verification code and a password. One
 * listener object serves all three fields' text changes, both buttons' clicks and the password
 * field's Done action. Requesting a code starts a 90-second countdown on a timer thread, which
 * posts each remaining second to a handler that toggles the button and the countdown label. A
 * successful registration stores the encrypted token, the user and the encrypted phone number
 * through App, binds the push account, opens the main screen and closes this one.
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
import android.widget.Toast;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.belretra.traffic.App;
import com.belretra.traffic.Main2Activity;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TextView
		.OnEditorActionListener {
	private EditText phoneInput;
	private EditText codeInput;
	private EditText passwordInput;
	private Button sendCodeButton;
	private TextView timerText;
	private Button submitButton;
	private InputMethodManager inputManager;
	/**
	 * Countdown length in seconds. The handler also uses it as the upper bound of a valid tick.
	 */
	private int countdownSeconds = 90;
	/**
	 * msg.what carries the seconds left. Values from 1 to 90 hide the button and show, for
	 * example, "42秒". At 0 the button comes back and the label is hidden.
	 */
	private Handler timerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what <= 0 || msg.what > countdownSeconds) {
				sendCodeButton.setVisibility(View.VISIBLE);
				timerText.setVisibility(View.GONE);
			} else {
				sendCodeButton.setVisibility(View.GONE);
				timerText.setVisibility(View.VISIBLE);
				timerText.setText(String.valueOf(msg.what) + "秒");
			}
			return false;
		}
	});

	/**
	 * onStart shows the loading dialog, and onFinish dismisses it. onFailure, onError and a JSON
	 * error leave the user on this screen.
	 */
	private void register(final String phone, String password, final String code) {
		ApiService.register(phone, password, code, new ApiCallback() {
			@Override
			public void onStart() {
				showLoading("正在注册，请稍等...");
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				Logger.log("===注册失败===", "errorNo:" + errorNo + "   errorMsg:" + strMsg);
				Toast.makeText(RegisterActivity.this, "注册失败！" + " errorNo:" + errorNo + "   errorMsg:" + strMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONArray array = jsonObject.getJSONArray("data");
					// Only the first element of the data array is read, for the token, user id and
					// username. The token is encrypted with a fixed key string before it is saved.
					String token = CryptoUtil.desEncrypt("belretra_token", array.getJSONObject(0).getString("token"));
					App.getInstance().saveValue("private_token", token);
					User user = new User();
					user.setUserId(array.getJSONObject(0).getString("user_id"));
					user.setUserAccount(array.getJSONObject(0).getString("username"));
					App.getInstance().saveUser(user);
					App.getInstance().savePhone(CryptoUtil.desEncrypt("user.phone_num", phone));

					// 阿里云推送绑定账号
					String accountID = array.getJSONObject(0).getString("user_id");
					Logger.log("====userId====", accountID);
					PushServiceFactory.getCloudPushService().bindAccount(accountID, new CommonCallback() {

						@Override
						public void onSuccess(String s) {
							Logger.log("===绑定账号成功===", "===绑定账号成功===");
						}

						@Override
						public void onFailed(String s, String s1) {
							Logger.log("===绑定账号失败===", "===绑定账号失败===");
						}
					});
					// The screen switch happens only after all values are saved. A JSONException
					// on any field above skips the push binding and navigation.
					ReLoginDialog.sendEmptyMessage(1003);
					openActivity(Main2Activity.class);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoading();
			}

			@Override
			protected void onError() {
				showToast(errorMessage);
			}
		});
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("注册");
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
	 * Checks in order: network availability, an empty number, App's phone check, and then the
	 * mobile-number check. Only input that passes all four starts the countdown and the code
	 * request.
	 */
	private void sendVerificationCode() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			ToastUtils.showToast("网络不可用");
			return;
		}
		String phone = phoneInput.getText().toString();
		if (StringUtils.isEmpty(phone)) {
			ToastUtils.showToast("请输入手机号码");
		} else if (!App.getInstance().isValidPhone(phone)) {
			ToastUtils.showToast("请输入正确的手机号码");
		} else if (!StringUtils.isMobileNumber(phone)) {
			ToastUtils.showToast("请输入正确的手机号码");
		} else {
			// The countdown starts at once and runs regardless of whether the code request
			// succeeds. The loop sends 91 messages, from 90 down to 0, one second apart.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					for (int i = countdownSeconds; i >= 0; i--) {
						Message timerMsg = new Message();
						timerMsg.what = i;
						timerHandler.sendMessage(timerMsg);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}, 0);

			ApiService.sendAuthCode(phone, new ApiCallback() {
				@Override
				public void onStart() {
					showLoading("正在获取验证码");
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Snackbar.make(sendCodeButton, "验证码已发送，请注意查收！", Snackbar.LENGTH_LONG).show();
				}

				@Override
				public void onFinish() {
					dismissLoading();
				}

				@Override
				protected void onError() {
					showToast(errorMessage);
				}
			});
		}
	}

	/**
	 * Checks the fields in order and shows the first failure only. The password must be 6 to 16
	 * characters inclusive, so 5 is rejected and 16 is accepted.
	 */
	private void submitRegistration() {
		String phone = phoneInput.getText().toString();
		String code = codeInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (StringUtils.isEmpty(phone)) {
			ToastUtils.showToast("请输入手机号码");
		} else if (!StringUtils.isMobileNumber(phone)) {
			ToastUtils.showToast("请输入正确的手机号码");
		} else if (StringUtils.isEmpty(code)) {
			ToastUtils.showToast("请输入验证码");
		} else if (StringUtils.isEmpty(password)) {
			ToastUtils.showToast("请输入密码");
		} else if (password.length() < 6 || password.length() > 16) {
			ToastUtils.showToast("密码长度为6-16个字符");
		} else {
			register(phone, password, code);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	/**
	 * Called for edits in any of the three fields. The submit button is enabled only when all
	 * three are non-empty, and format checks wait until submission.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String phone = phoneInput.getText().toString();
		String code = codeInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (StringUtils.isEmpty(phone) || StringUtils.isEmpty(code) || StringUtils.isEmpty(password)) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	protected void initView() {
		setupToolbar();
		phoneInput = findView(R.id.et_phone_num);
		codeInput = findView(R.id.et_verification_code);
		passwordInput = findView(R.id.et_password);
		sendCodeButton = findView(R.id.btn_verification_code);
		sendCodeButton.setOnClickListener(this);
		timerText = findView(R.id.tv_timer);
		submitButton = findView(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		phoneInput.addTextChangedListener(this);
		codeInput.addTextChangedListener(this);
		passwordInput.addTextChangedListener(this);
		passwordInput.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_verification_code:
				// The keyboard is hidden before work starts, so the loading dialog and snackbar
				// are not covered.
				inputManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
				sendVerificationCode();
				break;
			case R.id.btn_submit:
				inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
				submitRegistration();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean isConsumed = false;
		// Done on the password field submits the form. Returning true consumes the action so the
		// keyboard does not handle it again.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			submitRegistration();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
			isConsumed = true;
		}
		return isConsumed;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
