/*
 * Takes an order passed in the Intent and pays for it through Alipay. afterInit reads phone_num
 * and pay_type, then loads a traffic package for type 0 (also the default) or a phone-credit
 * top-up for any other value. Each loader shows the price, asks the server for a payment order,
 * and stores the returned url in payUrl before enabling btnPay. Pressing btnPay hands payUrl to
 * the Alipay PayTask on a worker thread. The result map returns to payHandler as message 1, where
 * status 9000 opens PaySuccessfulActivity.
 */
package com.belretra.traffic.view.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Prepaid;
import com.belretra.traffic.bean.Traffic;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.PayResult;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {
    private TextView tvPrice, tvTraffic, tvCaption, tvActivitiesInfo;
    private RadioButton rbAlipay, rbWeixin;
    private Button btnPay;
    private Traffic traffic;
    /**
     * payUrl stays an empty string until a load callback parses the server's url.
     */
    private String trafficFlag, phoneNum, payUrl = "";
    /**
     * Read once in afterInit; 0 selects the traffic order.
     */
    private int payType;
    private Prepaid prepaid;

    /**
     * Built along with the activity on the main thread, so handleMessage runs there and may touch
     * views and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // msg.obj is the Map that payV2 returned; PayResult exposes its status and
                    // result strings.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    Logger.log("--->resultInfo", resultInfo);
                    Logger.log("--->resultStatus", resultStatus);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Bundle bundle = new Bundle();
                        // The bundle is empty, so the next screen gets no order details. finish
                        // takes this screen off the back stack, so Back does not return to a paid
                        // order.
                        openActivityWithExtras(PaySuccessfulActivity.class, bundle);
                        finish();
                    } else {
                        Toast.makeText(PayActivity.this, R.string.pay_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 加载话费充值订单
     */
    private void loadPrepaidOrder() {
        // Needs a Serializable "prepaid" extra, which is dereferenced right away.
        prepaid = (Prepaid) getIntent().getSerializableExtra("prepaid");
        tvPrice.setText("¥" + prepaid.getDiscountMoney());
        tvTraffic.setText(prepaid.getMoney() + "元");
        tvCaption.setText("轻松充值，即时到账");
        // The discounted amount shown in tvPrice is sent first, with the face value and the phone
        // number from the Intent further on. The constant 1 is the same one loadTrafficOrder
        // passes.
        ApiService.payTelFare(prepaid.getDiscountMoney(), prepaid.getPid(), 1, phoneNum, prepaid.getMoney(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArr = response.getJSONArray("data");
                    // Only the first element's url is used. An empty data array throws, the pay
                    // button is not enabled, and the user is told.
                    payUrl = dataArr.getJSONObject(0).getString("url");
                    btnPay.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.pay_error));
                }
            }

            @Override
            protected void onError() {
                ToastUtils.showToast(errorMsg);
            }
        });
    }

    /**
     * 加载流量包订单
     */
    private void loadTrafficOrder() {
        // traffic_flag "1" selects local pricing with the bdid id. Any other value, a missing flag
        // included, uses national pricing with getId.
        trafficFlag = getIntent().getStringExtra("traffic_flag");
        traffic = (Traffic) getIntent().getSerializableExtra("traffic");
        tvTraffic.setText(traffic.getTraffic() + "M");
        if ("1".equals(trafficFlag)) {
            tvPrice.setText("¥" + traffic.getDiscountPriceLocal());
            tvCaption.setText("本地可用，即时生效，当月有效");
        } else {
            tvPrice.setText("¥" + traffic.getDiscountPriceNational());
            tvCaption.setText("全国可用，即时生效，当月有效");
        }

        // The price sent always matches the one shown above. Example: flag "1" with a null bdid
        // sends the local discounted price with flowId "", since a null id becomes an empty
        // string.
        String realPrice = "", flowId = "";
        if ("1".equals(trafficFlag)) {
            realPrice = traffic.getDiscountPriceLocal();
            flowId = traffic.getBdid() != null ? traffic.getBdid() : "";
        } else {
            realPrice = traffic.getDiscountPriceNational();
            flowId = traffic.getId() != null ? traffic.getId() : "";
        }

        ApiService.payFlow(realPrice, flowId, 1, phoneNum, traffic.getTraffic(), trafficFlag, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArr = response.getJSONArray("data");
                    // As in the prepaid order, only the first element's url is kept.
                    payUrl = dataArr.getJSONObject(0).getString("url");
                    btnPay.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.pay_error));
                }
            }

            @Override
            protected void onError() {
                showToast(errorMsg);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pay_record);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvPrice = findView(R.id.tv_price);
        tvTraffic = findView(R.id.tv_traffic);
        tvCaption = findView(R.id.tv_caption);
        rbAlipay = findView(R.id.rb_alipay);
        rbWeixin = findView(R.id.rb_weixin);
        tvActivitiesInfo = findView(R.id.tv_activities_info);

        // Alipay is the only method that can be picked: tapping WeChat unchecks it again and shows
        // a toast. btnPay never reads the radio state.
        rbAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbWeixin.setChecked(false);
            }
        });

        rbWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbWeixin.setChecked(false);
                ToastUtils.showToast(getString(R.string.dont_support_wx));
            }
        });

        btnPay = findView(R.id.btn_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payV2 blocks until the Alipay flow ends, so it runs off the main thread and
                // reports back only through payHandler. Each press starts a new thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(PayActivity.this);
                        Map<String, String> result = alipay.payV2(payUrl, true);
                        Logger.debug("msp", result.toString());
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        payHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        });
    }

    @Override
    protected void afterInit() {
        phoneNum = getIntent().getStringExtra("phone_num");
        payType = getIntent().getIntExtra("pay_type", 0);
        // pay_type defaults to 0, so a missing extra means a traffic order.
        if (payType == 0) {
            loadTrafficOrder();
        } else {
            loadPrepaidOrder();
        }
    }
}
