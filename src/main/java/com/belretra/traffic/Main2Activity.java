/*
 * Main screen with a three-tab bottom bar that switches among WiFiFragment, HomeFragment and
 * MyFragment; all three are added once to R.id.fl_body and then only shown or hidden. initTabs
 * builds the bar from three parallel arrays. initFragments adds the fragments, or looks them up by
 * tag after recreation, and selects the tab that onSaveInstanceState stored. initData reports the
 * manifest channel on the app's first start and may check for updates, and showGuide shows a
 * two-step overlay the first time. These one-time flags live in App and are shared with
 * Main3Activity, so whichever screen runs first consumes them.
 */
package com.belretra.traffic;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.image.net.http.RequestError;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.TabEntity;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.BackPressHandler;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.UpdateChecker;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.fragments.HomeFragment;
import com.belretra.traffic.view.fragments.MyFragment;
import com.belretra.traffic.view.fragments.WiFiFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class Main2Activity extends BaseActivity {

    private CommonTabLayout tabLayout;
    private WiFiFragment wifiFragment;
    private HomeFragment homeFragment;
    private MyFragment myFragment;
    private ViewStub viewStub1;
    private ViewStub viewStub2;
    private BackPressHandler backKeyHandler;
    /**
     * tabTitles, normalIcons and selectedIcons are read by the same index in initTabs, and that
     * order must match switchTab's cases: 0 WiFi, 1 home, 2 my.
     */
    private String[] tabTitles = {"连接", "首页", "我的"};
    private int[] normalIcons = {R.drawable.ic_wifi_normal, R.drawable.ic_home_normal, R.drawable.ic_my_normal};
    private int[] selectedIcons = {R.drawable.ic_wifi_select, R.drawable.ic_home_select, R.drawable.ic_my_select};
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

    /**
     * 初始化fragment
     */
    private void initFragments(Bundle savedInstanceState) {
        // Needs tabLayout already set by initTabs, since setCurrentTab is called at the end. After
        // recreation the FragmentManager has restored the fragments, so they are only found by tag
        // and this transaction commits empty. Home, position 1, is the default tab.
        FragmentTransaction trasaction = getSupportFragmentManager().beginTransaction();
        int currentTabPosition = 1;
        if (savedInstanceState != null) {
            wifiFragment = (WiFiFragment) getSupportFragmentManager().findFragmentByTag("wiFiFragment");
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("homeFragment");
            myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("myFragment");
            // Written by onSaveInstanceState; if the key is missing, getInt gives 0, the WiFi tab.
            currentTabPosition = savedInstanceState.getInt("HOME_CURRENT_TAB_POSITION");
        } else {
            wifiFragment = new WiFiFragment();
            homeFragment = new HomeFragment();
            myFragment = new MyFragment();

            trasaction.add(R.id.fl_body, wifiFragment, "wiFiFragment");
            trasaction.add(R.id.fl_body, homeFragment, "homeFragment");
            trasaction.add(R.id.fl_body, myFragment, "myFragment");
        }

        trasaction.commit();

        // Both the fragment visibility and the bar's selection are set, so the screen and the
        // highlighted tab agree after a restore.
        switchTab(currentTabPosition);

        tabLayout.setCurrentTab(currentTabPosition);
    }

    /**
     * fragment之间的切换
     */
    private void switchTab(int position) {
        // Each case hides the other two fragments and shows one. commitAllowingStateLoss lets a
        // switch go through even after the state has been saved, where commit would throw.
        // Positions outside 0 to 2 change nothing.
        Logger.info("主页菜单position:", (position + ""));

        FragmentTransaction trasaction = getSupportFragmentManager().beginTransaction();
        switch (position) {
            case 0:   //0连接，1首页，2我的
                trasaction.hide(homeFragment);
                trasaction.hide(myFragment);
                trasaction.show(wifiFragment);

                trasaction.commitAllowingStateLoss();

                break;
            case 1:
                trasaction.hide(wifiFragment);
                trasaction.hide(myFragment);
                trasaction.show(homeFragment);

                trasaction.commitAllowingStateLoss();

                break;
            case 2:
                trasaction.hide(wifiFragment);
                trasaction.hide(homeFragment);
                trasaction.show(myFragment);

                trasaction.commitAllowingStateLoss();

                break;
        }
    }

    private void uploadChannel(String channel) {
        // Success is only logged, an API error shows its message as a toast, and a request failure
        // is ignored.
        ApiService.reportSource(channel, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                Logger.debug("====上传渠道信息成功====", "====上传渠道信息成功====");
            }

            @Override
            protected void onError() {
                Main2Activity.this.showToast(this.errorMsg);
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
        // The first overlay is made clickable so taps don't reach the screen below. Its next-step
        // button hides it and inflates the second overlay, whose button hides that one. Each
        // ViewStub is inflated at most once, which is all a ViewStub allows.
        if (App.getInstance().checkFeatureGuideFirstShow()) {
            viewStub1 = Main2Activity.this.findView(R.id.viewstub_main_1);
            viewStub2 = Main2Activity.this.findView(R.id.viewstub_main_2);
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

    /**
     * 首页底部菜单，3个按钮初始化
     */
    private void initTabs() {
        tabLayout = findView(R.id.tab_layout);
        for (int i = 0; i < tabTitles.length; i++) {
            tabEntities.add(new TabEntity(tabTitles[i], selectedIcons[i], normalIcons[i]));
        }

        tabLayout.setTabData(tabEntities);
        // Each selection is routed to switchTab; reselecting the current tab does nothing.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                switchTab(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main2;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {

        }
    }

    @Override
    protected void initData() {
        // The channel comes from the BELRETRA_CHANNEL manifest meta-data. It is reported only when
        // checkFirstStart returns true, and that call writes its marker before the request goes
        // out, so the report is tried on the first start only.
        backKeyHandler = new BackPressHandler(this);
        ApplicationInfo appInfo = null;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appInfo != null) {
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
        initTabs();
        showGuide();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFragments(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to BackPressHandler, whose result is returned as the handled flag; other
        // keys take the default path.
        return keyCode == KeyEvent.KEYCODE_BACK ? backKeyHandler.handleKey(keyCode, event) : super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // initFragments reads this after recreation to select the same tab again.
        outState.putInt("HOME_CURRENT_TAB_POSITION", tabLayout.getCurrentTab());
        super.onSaveInstanceState(outState);
    }
}
