/*
 * Opens a page with a toolbar and a WebView, both set from the Intent extras in initView; the back
 * arrow closes the screen, and links open inside the same WebView.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

/**
 * A web page: the toolbar shows the extra "name" and the WebView loads the extra "url".
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A missing "name" extra gives a null title, so the toolbar shows no text.
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.web_view);
        // JavaScript is off by default in a WebView, so scripted pages would not run without this.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links the user taps load in this WebView instead of
        // being handed to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

}
