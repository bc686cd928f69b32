/*
 * Single-fragment form of the main screen with no tab bar: HomeFragment is added to R.id.fl_body
 * on a fresh start and found again by tag after recreation. initData and showGuide work as in
 * Main2Activity, reporting the manifest channel on the app's first start, possibly checking for
 * updates, and showing the two-step guide overlay once. The flags behind them are the same App
 * keys that Main2Activity uses.
 */
package com.belretra.traffic;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.image.net.http.RequestError;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.BackPressHandler;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.UpdateChecker;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.fragments.HomeFragment;

import org.json.JSONObject;

public class Main3Activity extends BaseActivity {

    private HomeFragment homeFragment;
    private ViewStub viewStub1;
    private ViewStub viewStub2;
    private BackPressHandler backKeyHandler;

    /**
     * 初始化fragment
     */
    private void initFragments(Bundle savedInstanceState) {
        // After recreation the FragmentManager has already restored the fragment, so it is only
        // looked up by tag and the transaction commits with nothing in it; adding it again would
        // put a second copy in the container.
        FragmentTransaction trasaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState != null) {
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("homeFragment");

        } else {
            homeFragment = new HomeFragment();
            trasaction.add(R.id.fl_body, homeFragment, "homeFragment");
        }

        trasaction.commit();

    }

    private void uploadChannel(String channel) {
        // Success is logged, an API error becomes a toast, and a request failure is ignored.
        ApiService.reportSource(channel, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                Logger.debug("====上传渠道信息成功====", "====上传渠道信息成功====");
            }

            @Override
            protected void onError() {
                Main3Activity.this.showToast(this.errorMsg);
            }

            @Override
            public void onFailure(RequestError exception) {

            }
        });
    }

    /**
     * 新手指引
     */
    private void showGuide() {
        // Stub one is made clickable to absorb taps. Its button hides it and inflates stub two,
        // whose button then hides that overlay.
        if (App.getInstance().checkFeatureGuideFirstShow()) {
            viewStub1 = Main3Activity.this.findView(R.id.viewstub_main_1);
            viewStub2 = Main3Activity.this.findView(R.id.viewstub_main_2);
            final View view = viewStub1.inflate();
            view.requestFocus();
            view.setClickable(true);
            TextView nextStep = (TextView) view.findViewById(R.id.tv_next_step);
            nextStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.setVisibility(View.GONE);
                    final View view2 = viewStub2.inflate();
                    view2.requestFocus();
                    view2.setClickable(true);
                    view2.findViewById(R.id.tv_next_step).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view2.setVisibility(View.GONE);
                        }
                    });
                }
            });

        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_main3;
    }

    @Override
    protected void initData() {
        backKeyHandler = new BackPressHandler(this);
        ApplicationInfo appInfo = null;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appInfo != null) {
            // checkFirstStart writes its marker before the upload is sent, and Main2Activity reads
            // the same flag, so only the first of the two screens to run reports the channel.
            String channel = appInfo.metaData.getString("BELRETRA_CHANNEL");
            if (App.getInstance().checkFirstStart()) {
                this.uploadChannel(channel);
            }
        }

        if (App.getInstance().needPerfCheckup()) {
            UpdateChecker.getInstance().checkUpdate(this, false);
        }
    }

    @Override
    protected void initView() {
        showGuide();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFragments(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to BackPressHandler; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK ? backKeyHandler.handleKey(keyCode, event) : super.onKeyDown(keyCode, event);
    }

}
