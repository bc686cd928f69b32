/*
 * Shows a web page in a WebView, choosing the page with a server check. On start it shows a
 * loading indicator. If the network is up, it calls checkBusWifi. A retCode of exactly 1 loads a
 * fixed local page, while every other outcome (no network, failure, exception, error, another
 * code, bad JSON) loads a fixed fallback page instead. Back navigation, from both the toolbar and
 * the system key, walks the WebView history before closing the screen. Pause, resume and destroy
 * are passed to the WebView, and the field is cleared on destroy so late callbacks do nothing.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.image.net.http.RequestError;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.NetworkUtils;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity {
    /**
     * This is set to null in onDestroy. Each helper checks for null, so request callbacks that
     * arrive after destroy load nothing.
     */
    private WebView webView;
    private ProgressBar progressBar;

    private void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void requestPage() {
        showProgress(getString(R.string.loading), 30, false);
        // Without a network connection no request is sent and the fallback page loads at once.
        if (NetworkUtils.isNetworkAvailable(this)) {
            ApiService.checkBusWifi(new ApiCallback() {

                @Override
                public void onFailure(int code, String errorMessage) {
                    super.onFailure(code, errorMessage);
                    showFallbackPage();
                }

                @Override
                public void onException(RequestError e) {
                    showFallbackPage();
                }

                @Override
                public void onResponse(String response) {
                    Logger.debug("===服务器返回===", response);
                    try {
                        // Only a retCode of exactly 1 counts as success. A missing key throws
                        // JSONException and leads to the fallback.
                        final int retCode = (new JSONObject(response)).getInt("retCode");
                        if (1 == retCode) {
                            String url = "http://local.example/sd-web/index.html";
                            loadUrl(url);
                            dismissLoading();
                        } else {
                            showFallbackPage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showFallbackPage();
                    }
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                    dismissLoading();
                }

                @Override
                protected void onError() {
                    showFallbackPage();
                }
            });
        } else {
            showFallbackPage();
        }

    }

    /**
     * This is the shared end point for every outcome that is not a success. It loads the page and
     * removes the loading indicator.
     */
    private void showFallbackPage() {
        String url = "https://cpu.baidu.com/1033/YOUR_APP_ID?qq-pf-to=pcqq.c2c";
        loadUrl(url);
        dismissLoading();
    }

    /**
     * This needs webView to be assigned already, which is why initView calls it right after
     * findView.
     */
    private void configureWebSettings() {
        WebSettings settings = webView.getSettings();
        webView.requestFocusFromTouch(); // 支持获取手势焦点
        settings.setJavaScriptEnabled(true);

        // Together with overview mode, the page is laid out at a wide viewport and zoomed out to
        // fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 设置是否使用内置的缩放机制
        settings.setDisplayZoomControls(false); // 隐藏原生的缩放控件

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.supportMultipleWindows();
        // Pages are not served from the WebView cache, so each load is fetched again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 关闭webview中缓存
        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setNeedInitialFocus(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持自动加载图片
        settings.setLoadsImagesAutomatically(true);
        // 设置编码格式
        settings.setDefaultTextEncodingName("utf-8");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A missing "name" extra gives a null toolbar title.
        String name = getIntent().getStringExtra("name");
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same history-first rule as onBackPressed.
                if (canGoBackInWeb()) {
                    goBackInWeb();
                } else {
                    finish();
                }
            }
        });

        progressBar = findView(R.id.progressbar);
        webView = findView(R.id.webView);
        configureWebSettings();
        // The clients are attached before requestPage, so the first load already goes through URL
        // handling and drives the progress bar.
        webView.setWebViewClient(new UrlOverrideClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        //设置进度条最大值
        progressBar.setMax(100);

        // This runs last because loadUrl does nothing while webView is still null.
        requestPage();
    }

    public boolean canGoBackInWeb() {
        return webView != null && webView.canGoBack();
    }

    public void goBackInWeb() {
        if (webView != null) {
            webView.goBack();
        }
    }

    // 从WebView网页转到APP.
    @Override
    public void onBackPressed() {
        if (canGoBackInWeb()) {
            goBackInWeb();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is destroyed and the field cleared, so a request callback arriving
            // afterwards reaches only the null check in loadUrl.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // This pauses the WebView together with the activity; onResume below resumes it.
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

    class ProgressChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            //设置进度条进度
            progressBar.setProgress(newProgress);
            // The bar hides at 100 and shows again as soon as a later load reports progress below
            // 100.
            if (newProgress == 100) {
                //进度为100时隐藏进度条。
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            // The framework's default for the request form calls the String form below, so both
            // routes end up there.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this same view and returning true keeps navigation inside the
            // screen. It also builds the history that canGoBackInWeb uses.
            view.loadUrl(url);
            return true;
        }
    }
}
