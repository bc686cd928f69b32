package com.belretra.traffic.view.activities;

/**
 * The splash ad's page: like WebViewActivity, the extra "name" titles it and "url" is loaded.
 */
public class SplashAdActivity extends WebViewActivity {
}
