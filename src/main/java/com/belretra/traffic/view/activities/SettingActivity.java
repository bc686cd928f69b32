/*
 * Builds the settings screen: a list of cache, help, feedback and about rows plus one button that
 * logs in or out. initView wires the toolbar, the row click handler and the button, and afterInit
 * sets the button label and fills the list, measuring the cache size for the first row. Rows are
 * chosen by position, so the add order in afterInit, the switch in onItemClick and the row index
 * that clearCache replaces must stay in step. Logging out unbinds the push account, logs out
 * through App, removes the Wechat account held by ShareSDK and sends message 1007, which
 * handleUiMessage turns into a label refresh.
 */
package com.belretra.traffic.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.adapter.MoreSettingAdapter;
import com.belretra.traffic.bean.MoreItem;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.FileUtils;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StorageUtils;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.WrapHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The list backs the adapter directly, so every change to it is followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private WrapHeightListView moreItemsList;
    private List<MoreItem> moreItems;
    private MoreSettingAdapter moreItemsAdapter;

    private Button loginButton;

    /**
     * Clears through the app object, then writes a "0KB" cache row at index 0 instead of measuring
     * again.
     */
    private void clearCache() {
        app.clearCache();
        moreItems.set(0, new MoreItem(false, R.mipmap.icon_cache, "清除缓存", "0KB"));
        moreItemsAdapter.notifyDataSetChanged();
    }

    /**
     * Sums the internal files folder, the internal cache folder and, from API level 8 (FROYO) up,
     * the external cache folder. A total of 0 returns "0KB" without calling formatSize; only a
     * positive total is formatted by FileUtils.
     */
    private String calculateCacheSize() {
        String storageInfo = "0KB";
        File filesDir = getFilesDir();
        File cacheDir = getCacheDir();

        long size = 0;
        size += FileUtils.getFolderSize(filesDir);
        size += FileUtils.getFolderSize(cacheDir);

        if (App.isSdkAtLeast(Build.VERSION_CODES.FROYO)) {
            size += FileUtils.getFolderSize(StorageUtils.getExternalCacheDirectory(this));
        }

        if (size > 0) {
            storageInfo = FileUtils.formatSize(size);
        }

        return storageInfo;
    }

    /**
     * Sets the label to log in (登录) when no user is logged in, and to log out of the current
     * account otherwise.
     */
    private void updateLoginState() {
        if (!App.getInstance().isLoggedIn()) {
            loginButton.setText("登录");
        } else {
            loginButton.setText("退出当前账号");
            User user = App.getInstance().getLoginUser();
            String secret = CryptoUtil.md5(user.getUserId());
            String portraitName = secret.substring(0, 6) + user.getUserId() + ".jpg";
            String portraitPath = AppConfig.portraitDir + File.separator + portraitName;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        // Codes 1003, 1007 and 1008 all refresh the button label; any other code is ignored. The
        // logout handler below sends 1007 through ReLoginDialog.
        switch (msg.what) {
            case 1003:
            case 1007:
            case 1008:
                updateLoginState();
                break;
        }
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("设置");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreItemsList = findView(R.id.lv_more_items);
        // The list starts empty here and afterInit fills it, so no rows show before then.
        moreItems = new ArrayList<>();
        moreItemsAdapter = new MoreSettingAdapter(this, moreItems);
        moreItemsList.setAdapter(moreItemsAdapter);
        moreItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The shared intent is used only by positions 1 to 3.
                switch (position) {
                    case 0: // clear caches
                        // Clearing asks first: cancel has no listener and only closes the dialog,
                        // while confirm clears and then dismisses.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("确定清除缓存？");
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearCache();
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    case 1: // help
                        intent.setClass(context, WebViewActivity.class);
                        intent.putExtra("name", "帮助中心");
                        // The help page is a web page opened in WebViewActivity, with its title
                        // and URL passed as extras.
                        intent.putExtra("url", AppConfig.baseUrl + "/user/help");
                        startActivity(intent);
                        break;
                    case 2: // feedback
                        intent.setClass(context, FeedbackActivity.class);
                        startActivity(intent);
                        break;
                    case 3: // about us
                        intent.setClass(context, AboutActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        loginButton = findView(R.id.btn_login_logout);
        // The activity itself is the click listener; onClick dispatches on the view id.
        loginButton.setOnClickListener(this);
    }

    @Override
    protected void afterInit() {
        // updateLoginState uses loginButton, which initView sets.
        updateLoginState();
        // The cache size is measured here on the calling thread, each time the screen is set up.
        moreItems.add(new MoreItem(false, R.mipmap.icon_cache, "清除缓存", calculateCacheSize()));
        moreItems.add(new MoreItem(false, R.mipmap.icon_help, "帮助中心", ""));
        moreItems.add(new MoreItem(false, R.mipmap.icon_feedback, "意见反馈", ""));
        moreItems.add(new MoreItem(false, R.mipmap.icon_about, "关于我们", ""));

        moreItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_portrait:
                // Touching the portrait opens login only when logged out; when logged in it does
                // nothing.
                if (!App.getInstance().isLoggedIn()) {
                    intent.setClass(context, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.btn_login_logout:
                // Logged in: confirm before logging out. Logged out: the same button opens the
                // login screen.
                if (App.getInstance().isLoggedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("确定退出当前账号？");
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // unbindAccount reports back through callbacks that only log, so
                            // logout goes on without waiting for the unbind result.
                            CloudPushService pushService = PushServiceFactory.getCloudPushService();
                            pushService.unbindAccount(new CommonCallback() {
                                @Override
                                public void onSuccess(String s) {
                                    Logger.log("===解除绑定账号成功===", "===绑定账号成功===");
                                }

                                @Override
                                public void onFailed(String s, String s1) {
                                    Logger.log("===解除绑定账号失败===", "===解除绑定账号失败===");
                                }

                            });
                            // Local logout runs before the ShareSDK calls, so the app state is
                            // already cleared if any of them throws.
                            App.getInstance().logout();
                            // ShareSDK is initialised here before getPlatform is asked for the
                            // Wechat platform, whose stored account is then removed.
                            ShareSDK.initSDK(SettingActivity.this);
                            Platform platform = ShareSDK.getPlatform(SettingActivity.this, Wechat.NAME);
                            platform.SSOSetting(true);
                            platform.removeAccount(true);
                            // 1007 is one of the codes handleUiMessage handles to refresh the
                            // button.
                            ReLoginDialog.sendEmptyMessage(1007);
                            // The dialog closes only after every logout step above has run.
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    intent.setClass(context, LoginActivity.class);
                    startActivity(intent);
                }

                break;
        }
    }
}
