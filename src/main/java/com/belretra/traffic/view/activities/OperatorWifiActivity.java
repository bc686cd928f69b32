/*
 * Fills a pull-to-refresh list of operator hotspots and drives portal login for the one tapped.
 * initData runs the Wi-Fi scan once and keeps the SSIDs it reports. afterInit shows the cached
 * server list at once, then requests a fresh one; each row is flagged available when its SSID
 * matches a scanned one. A tap sends the login directly when the phone is already on that SSID, or
 * joins the network on a worker thread first. Failures come back to handleUiMessage, which resends
 * through the shared retryCount, while a connectivity receiver keeps the current-network labels in
 * step.
 */
package com.belretra.traffic.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.adapter.WifiListAdapter2;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.OperatorWiFi;
import com.belretra.traffic.client.HttpManager;
import com.belretra.traffic.request.ChinaNetLoginRequest;
import com.belretra.traffic.request.CmccLoginRequest;
import com.belretra.traffic.request.LogoutRequest;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.DensityUtil;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.NetworkUtils;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.util.WifiHelper;
import com.belretra.traffic.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists operator hotspots from the server, cached under "WIFI_LIST", and marks those seen in the
 * startup scan. Tapping one connects to it if needed and then sends the portal login. Login and
 * logout results come back as message codes in handleUiMessage.
 */
public class OperatorWifiActivity extends BaseActivity {
    private static final String TAG = OperatorWifiActivity.class.getSimpleName();

    private TextView tvCurrWifi, tvConn, tvKnowMore, tvWifiState, tvPrompt;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView recyclerView;
    private WifiListAdapter2 adapter;
    private WifiHelper wifiHelper = null;


    /**
     * Filled once by initWifiHelper. afterInit and every pull-to-refresh compare against this same
     * list, so a refresh brings new server data but never changes which hotspots count as in
     * range.
     */
    private List<String> availableSsids = new ArrayList<>();
    /**
     * Counts retries for both the CMCC and ChinaNet logins together. It goes back to 0 on each tap
     * and after a successful login.
     */
    private int retryCount = 0;
    /**
     * Written both by the connectivity receiver and by each tap. The tap overwrites it from
     * NetworkUtils.getCurrentSsid before comparing, so the receiver's value does not decide the
     * login path.
     */
    private String connectedSsid = "";

    /**
     * Runs on each CONNECTIVITY_ACTION broadcast between registration in initView and onDestroy.
     * It queries the Wi-Fi NetworkInfo itself instead of reading broadcast extras, so any
     * connectivity change, mobile included, re-checks Wi-Fi.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiState = networkInfo.getState();
            // Only CONNECTED with a non-null SSID shows the name. Connecting, disconnected or an
            // unknown SSID all show the not-connected label and clear the state text. Each
            // connected broadcast also replaces an earlier authenticated label with the connected
            // one.
            if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                String ssid = wifiHelper.getConnectedSsid();
                if (ssid != null) {
                    connectedSsid = ssid;
                    tvCurrWifi.setText(ssid);
                    tvWifiState.setText("已连接");
                } else {
                    tvCurrWifi.setText("未连接WiFi");
                    tvWifiState.setText("");
                }
            } else {
                tvCurrWifi.setText("未连接WiFi");
                tvWifiState.setText("");
            }
        }
    };



    /**
     * Enables Wi-Fi, starts a scan and copies whatever SSID list the helper reports right then.
     * That list alone decides which rows are marked available.
     */
    private void initWifiHelper() {
        wifiHelper = new WifiHelper(ReLoginDialog.context);
        wifiHelper.enable();
        wifiHelper.scan();
        availableSsids = wifiHelper.getAvailableSsids();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_operator_wifi;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        // Codes 1012 and 1016 both count as a successful login. 1013 and 1017 are the CMCC-WEB and
        // ChinaNet failures, and the remaining codes only log. Any other code falls through with
        // no effect.
        switch (msg.what) {
            // 认证成功
            case 1012:
            case 1016:
                tvWifiState.setText("已认证");
                // Closes the loading dialog opened by the tap in onWiFiSelected.
                dismissLoading();
                showToast("登录成功");
                retryCount = 0;
                break;
            // CMCC-WEB 认证失败，最多重试5次
            case 1013:
                // Starting from 0, this resends up to five times. One tap therefore makes at most
                // 1 + 5 = 6 login attempts before the timeout toast; the next tap starts again at 0.
                if (retryCount < 5) {
                    // The IP is read again on every retry, so a resend after the address changed
                    // carries the new one.
                    String ip = NetworkUtils.intToIp(NetworkUtils.getWifiIpInt(context));
                    HttpManager.send(new CmccLoginRequest("13800000001", "CMCC_PASSWORD_PLACEHOLDER", ip));
                    retryCount++;
                } else {
                    dismissLoading();
                    showToast("登陆超时");
                }
                break;
            case 1014:
                Logger.log("===下线cmcc-web成功===", "===下线cmcc-web成功===");
                break;
            case 1015:
                // Expects msg.obj to hold a String for this failure code; the same cast is made
                // for 1019.
                Logger.log("===退出cmcc-web失败===", (String) msg.obj);
                break;
            // ChinaNet 认证失败，最多重试5次
            case 1017:
                // Shares retryCount with the CMCC branch. The ChinaNet request carries no IP.
                if (retryCount < 5) {
                    HttpManager.send(new ChinaNetLoginRequest("13800000003", "CHINANET_PASSWORD_PLACEHOLDER"));
                    retryCount++;
                } else {
                    dismissLoading();
                    showToast("登陆超时");
                }
                break;
            case 1018:
                Logger.log("===下线ChinaNet成功===", "===下线ChinaNet成功===");
                break;
            case 1019:
                Logger.log("===退出ChinaNet失败===", (String) msg.obj);
                break;
        }
    }

    @Override
    protected void initData() {
        initWifiHelper();
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("运营商WIFI");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        tvCurrWifi = findView(R.id.tv_curr_wifi);
        tvWifiState = findView(R.id.tv_wifi_state);
        tvPrompt = findView(R.id.tv_prompt);
        tvPrompt.setText(Html.fromHtml("连接前，请确认<font color=\"#dd304f\">[设置-WLAN列表]</font>有对应的WiFi"));

        swipeContainer = findView(R.id.swipe_container);
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeContainer.setProgressViewOffset(false, 0, DensityUtil.dp2px(this, 24.0F));
        // The spinner starts on and is turned off only by the request callbacks in afterInit, not
        // by the cached-list path.
        swipeContainer.setRefreshing(true);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-runs all of afterInit: the cached list first, then a new request. No
                // new scan happens.
                afterInit();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts empty; afterInit replaces the rows through setWifiList.
        adapter = new WifiListAdapter2(this, new ArrayList<>());

        recyclerView.setAdapter(adapter);
        adapter.setListener(new WifiListAdapter2.OnWiFiClickListener() {
            @Override
            public void onWiFiSelected(final OperatorWiFi wifi) {
                retryCount = 0;
                connectedSsid = NetworkUtils.getCurrentSsid(context);
                Logger.log("===currSsid===", connectedSsid);
                // Already on the tapped SSID, so only the portal login is needed; it is sent from
                // the UI thread with the current IP. SSIDs other than CMCC-WEB and ChinaNet send
                // no request in either branch.
                if (connectedSsid.equals(wifi.getSsid())) {
                    showLoading("正在认证 " + wifi.getSsid());
                    String ip = NetworkUtils.intToIp(NetworkUtils.getWifiIpInt(context));
                    if ("CMCC-WEB".equals(wifi.getSsid())) {
                        HttpManager.send(new CmccLoginRequest("13800000001", "CMCC_PASSWORD_PLACEHOLDER", ip));
                    } else if ("ChinaNet".equals(wifi.getSsid())) {
                        HttpManager.send(new ChinaNetLoginRequest("13800000003", "CHINANET_PASSWORD_PLACEHOLDER"));
                    }
                } else {
                    // Joining is tried only when the startup scan saw this SSID; otherwise just a
                    // toast is shown.
                    if (wifi.isAvailable()) {
                        showLoading("正在连接认证 " + wifi.getSsid());
                        // Joining blocks, so it runs on a new thread. The login is sent from that
                        // thread only when connectOpen and then enableNetwork both return true.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean connectState = wifiHelper.connectOpen(wifi.getSsid(), null);
                                if (connectState) {
                                    connectState = wifiHelper.enableNetwork(wifi.getSsid());
                                }
                                if (connectState) {
                                    Logger.log(TAG, "Connect to wifi Success : " + wifi.getSsid());
                                    String ip = NetworkUtils.intToIp(NetworkUtils.getWifiIpInt(context));
                                    if ("CMCC-WEB".equals(wifi.getSsid())) {
                                        HttpManager.send(new CmccLoginRequest("13800000002", "CMCC_PASSWORD_PLACEHOLDER_2", ip));
                                    } else if ("ChinaNet".equals(wifi.getSsid())) {
                                        HttpManager.send(new ChinaNetLoginRequest("13800000003", "CHINANET_PASSWORD_PLACEHOLDER"));
                                    }
                                } else {
                                    Logger.log(TAG, "Connect to wifi Success : " + connectedSsid);
                                }
                            }
                        }).start();
                    } else {
                        ToastUtils.showToast("没有发现可用的免费WiFi");
                    }
                }
            }
        });

        tvConn = findView(R.id.tv_conn);
        tvConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins one fixed network with a fixed password on a worker thread. The outcome is
                // only logged, and no label or login follows.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean connectState = wifiHelper.addAndConnect("SampleWiFi", "WIFI_PASSWORD_PLACEHOLDER");
                        if (connectState) {
                            connectState = wifiHelper.enableNetwork("SampleWiFi");
                        }
                        if (connectState) {
                            Logger.log(TAG, "Connect to wifi Success : SampleWiFi");
                        }else{
                            Logger.log(TAG,"Connect to wifi Fail  : SampleWiFi");
                        }
                    }
                }).start();
            }
        });

        tvKnowMore = findView(R.id.tv_know_more);
        tvKnowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a logout with the token saved under "cmcc-web-token" and the current IP.
                // The request goes out even when the token is null.
                String token = App.getInstance().getValue("cmcc-web-token");
                String ip = NetworkUtils.intToIp(NetworkUtils.getWifiIpInt(context));
                // token 不明文写入日志
                Logger.log("===logout token===", token == null ? null : "***");
                Logger.log("===ip===", ip);
                HttpManager.send(new LogoutRequest("13800000001", token, ip));
            }
        });

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void afterInit() {
        // The cached response fills the list at once so it is not blank while the request runs. A
        // null or empty cache skips this block.
        String cachedJson = App.getInstance().getValue("WIFI_LIST");
        if (!"".equals(cachedJson) && cachedJson != null) {
            try {
                JSONObject wifiObj = new JSONObject(cachedJson);
                JSONArray wifiArr = wifiObj.getJSONArray("data");
                List<OperatorWiFi> wifiList = new ArrayList<>();
                // Same parsing as onSuccess: each data entry becomes an OperatorWiFi, marked
                // available on the first exact SSID match. Example: cached CMCC-WEB and ChinaNet
                // with a scan of [ChinaNet] give one available row, ChinaNet.
                for (int i = 0; i < wifiArr.length(); i++) {
                    JSONObject wifiJObj = wifiArr.getJSONObject(i);
                    OperatorWiFi wifi = new OperatorWiFi();
                    wifi.setId(wifiJObj.getInt("wifi_id"));
                    wifi.setIcon(wifiJObj.getString("wifi_icon"));
                    wifi.setSsid(wifiJObj.getString("wifi_ssid"));
                    wifi.setOperator(wifiJObj.getString("wifi_operator"));
                    for (int j = 0; j < availableSsids.size(); j++) {
                        if (wifiJObj.getString("wifi_ssid").equals(availableSsids.get(j))) {
                            wifi.setAvailable(true);
                            break;
                        }
                    }
                    wifiList.add(wifi);
                }
                adapter.setWifiList(wifiList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiService.getWifiList(new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray wifiArr = response.getJSONArray("data");
                    List<OperatorWiFi> wifiList = new ArrayList<>();
                    // An empty data array neither overwrites the cache nor clears the list, so the
                    // cached rows stay. A non-empty response is saved whole before parsing, so it
                    // stays cached even if a later entry fails to parse.
                    if (wifiArr.length() > 0) {
                        App.getInstance().saveValue("WIFI_LIST", response.toString());
                        for (int i = 0; i < wifiArr.length(); i++) {
                            JSONObject wifiObj = wifiArr.getJSONObject(i);
                            OperatorWiFi wifi = new OperatorWiFi();
                            wifi.setId(wifiObj.getInt("wifi_id"));
                            wifi.setIcon(wifiObj.getString("wifi_icon"));
                            wifi.setSsid(wifiObj.getString("wifi_ssid"));
                            wifi.setOperator(wifiObj.getString("wifi_operator"));
                            for (int j = 0; j < availableSsids.size(); j++) {
                                if (wifiObj.getString("wifi_ssid").equals(availableSsids.get(j))) {
                                    wifi.setAvailable(true);
                                    break;
                                }
                            }
                            wifiList.add(wifi);
                        }
                        adapter.setWifiList(wifiList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String res) {
                ToastUtils.showToast("连接服务器异常，请稍后重试！");
                // Every callback that can end the request stops the spinner itself.
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onFinish() {
                swipeContainer.setRefreshing(false);
            }

            @Override
            protected void onError() {
                ToastUtils.showToast(errorMsg);
                swipeContainer.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset make a second pass skip unregistering. The catch covers a
        // receiver the system no longer has registered.
        if (wifiReceiver != null) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
                Logger.log(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }
    }
}
