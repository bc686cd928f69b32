/*
 * Shows a screen with a toolbar whose back arrow closes it, the app name, and the version text
 * filled in from the app object.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

/**
 * "关于我们": the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initView() {
        // The toolbar becomes the action bar before getSupportActionBar() is called, so that call
        // returns it rather than null.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about_us);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow just finishes this activity and returns to whichever screen opened it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version_format, app.getVersionName()));
    }
}
