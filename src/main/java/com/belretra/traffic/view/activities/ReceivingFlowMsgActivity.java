/*
 * Shows a web page whose address and claim details arrive as intent extras, and lets the user
 * claim the traffic it offers. initData fills the fields that initView then reads, so it has to
 * run first. The WebView keeps every link inside itself and drives a progress bar, and scrolling
 * to the end reveals the bottom bar with the claim button. A successful claim through
 * ApiService.claimAdvertFlow stores the user's new flow value, sends messages 1027 and 1026
 * through ReLoginDialog, shows a toast and closes the screen.
 */
package com.belretra.traffic.view.activities;

import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.ObservableWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取流量url
 */
public class ReceivingFlowMsgActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Replaced in initData by the "url" extra, which getStringExtra returns as null when the extra
     * is absent.
     */
    private String url = "";
    private ObservableWebView webView;
    private FrameLayout bottomLayout;
    private TextView receiveButton;
    private ProgressBar progressBar;
    /**
     * Number of units offered, only used to fill the button label while the claim is open.
     */
    private int giveFlowCount = 0;
    private String adTitle = "";
    private int adState = 0; // 1 可领取，其他为已领取
    private int adPos = 0; // 领取成功后随消息发出的位置
    private int adContentId = -1; //领取流量需要这个ID

    @Override
    protected int getLayoutId() {
        return R.layout.activity_receiving_flow_msg;
    }

    @Override
    protected void initData() {
        super.initData();
        // Every extra falls back to its default when missing; a missing ad_content_id leaves -1,
        // which is still sent as is.
        url = getIntent().getStringExtra("url");
        giveFlowCount = getIntent().getIntExtra("give_flow_count", 0);
        adTitle = getIntent().getStringExtra("ad_title");
        adState = getIntent().getIntExtra("ad_state", 0);
        adPos = getIntent().getIntExtra("ad_pos", 0);
        adContentId = getIntent().getIntExtra("ad_content_id", -1);
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.receiving_flow_msg));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = findView(R.id.pb_receiving_flow_msg);
        webView = findView(R.id.wv_receiving_flow_msg);
        receiveButton = findView(R.id.tv_receiving_flow);
        bottomLayout = findView(R.id.fl_receiving_flow_bottom);
        // Needs receiveButton found and adState and giveFlowCount already read in initData.
        updateReceiveButton(adState);
        initWebSettings();
        webView.setWebViewClient(new InPageWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setOnScrollEndListener(new ObservableWebView.OnScrollEndListener() {
            @Override
            public void onScrollEnd() {
                // Only ever shows the bar; nothing in this class hides it again once the user has
                // reached the end.
                if(View.GONE == bottomLayout.getVisibility()){
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Matches the 0 to 100 range that WebChromeClient reports to onProgressChanged.
        progressBar.setMax(100);
        // Loaded after both clients are set, so the first page's progress and links go through
        // them.
        webView.loadUrl(url);
    }

    private void initWebSettings() {
        WebSettings settings = webView.getSettings();
        webView.requestFocusFromTouch();
        settings.setJavaScriptEnabled(true);//支持js
        settings.setUseWideViewPort(true);//将图片调整到适合wv
        settings.setLoadWithOverviewMode(true);// 缩放至屏幕大小
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 支持内置缩放控件
        // 隐藏原生的缩放控件
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局
        settings.supportMultipleWindows(); //只查询多窗口支持，不改变设置
        settings.setAllowFileAccess(true); //设置可以访问文件
        settings.setNeedInitialFocus(true); //当webview调用requestFocus时为webview设置节点
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //是否允许JS打开新窗口
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();// 返回前一个页面
        }
    }

    /**
     * Back steps through the WebView's history first and leaves the screen only when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        if (canGoBack()) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_receiving_flow:
                receiveFlow();
                break;
            default:
                break;
        }
    }

    private void receiveFlow() {
        ApiService.claimAdvertFlow(adContentId, new ApiCallback() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading(getString(R.string.loading));
            }

            @Override
            protected void onSuccess(JSONObject response) {
                super.onSuccess(response);
                dismissLoading();
                try {
                    // Expects data to be an array whose first object holds user_flow; on a
                    // JSONException the stored value is not updated and 1027 is not sent, but the
                    // success path below still runs.
                    int userFlow = response.getJSONArray("data").getJSONObject(0).getInt("user_flow");
                    notifyFlowUpdated(userFlow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message msg = Message.obtain();
                // adPos from the intent travels in arg1 with code 1026.
                msg.what = 1026;
                msg.arg1 = adPos;
                ReLoginDialog.dispatchMessage(msg);
                ToastUtils.showToast(getString(R.string.receiving_flow_successful));
                finish();
            }

            @Override
            protected void onError() {
                super.onError();
                dismissLoading();
                // On "0000" the message carried by the callback is shown and the screen closes;
                // any other code shows the generic failure toast and keeps the screen open, so the
                // button can be tapped again.
                if ("0000".equals(errorCode)) {
                    ToastUtils.showToast(errorMsg);
                    finish();
                } else {
                    ToastUtils.showToast(getString(R.string.receiving_flow_failed));
                }
            }
        });
    }

    private void notifyFlowUpdated(int userFlow) {
        // Stored as text, so a user_flow of 250 is saved as "250".
        App.getInstance().saveValue("user.flow", String.valueOf(userFlow));
        Message msg = Message.obtain();
        msg.what = 1027;
        ReLoginDialog.dispatchMessage(msg);
    }

    /**
     * The parameter shadows the field. Only state 1 attaches the click listener, so in any other
     * state a tap never reaches receiveFlow. For example, giveFlowCount 30 is formatted into
     * receiving_several_flow.
     */
    private void updateReceiveButton(int adState) {
        if (adState == 1) {
            receiveButton.setClickable(true);
            receiveButton.setBackgroundResource(R.drawable.bg_tv_receiving_flow_red);
            receiveButton.setText(String.format(getString(R.string.receiving_several_flow), String.valueOf(giveFlowCount)));
            receiveButton.setOnClickListener(this);
        } else {
            receiveButton.setClickable(false);
            receiveButton.setBackgroundResource(R.drawable.bg_tv_receiving_flow_grey);
            receiveButton.setText(R.string.already_receiving_flow);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the WebView once the activity is torn down.
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Forwards the lifecycle so the page is paused and resumed along with the screen.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Loads every requested link in this same WebView and returns true, so no other app is asked
     * to open it.
     */
    class InPageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // Hidden only at 100, so any reload or link makes the bar visible again until that
            // page finishes.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
