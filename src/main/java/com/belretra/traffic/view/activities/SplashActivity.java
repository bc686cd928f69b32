/*
 * Shows the launch screen for three seconds and then opens either the guide or the main screen,
 * depending on a stored first-start flag. In the meantime it requests an advert and shows its
 * picture in adImage. Once the advert has been parsed into banner, a tap on the picture cancels
 * the timer and opens SplashAdActivity instead. The timer Runnable is kept in a field so the tap
 * handler and onDestroy can remove the same posted task. Permission results are passed to
 * PermissionHelper, and a grant for request code 100 creates the cache directory and initialises
 * NetClient with a request queue on it.
 */
package com.belretra.traffic.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.Main2Activity;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Banner;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.PermissionHelper;
import com.belretra.traffic.util.StringUtils;
import com.image.net.NetClient;
import com.image.net.http.HttpStack;
import com.image.net.http.RequestQueue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    private Handler handler;
    /**
     * This is the one posted navigation task. Each path that leaves the splash by another route
     * must remove it so it cannot fire later.
     */
    private Runnable delayedTask;
    private ImageView adImage;
    /**
     * This stays null until the advert reply is parsed. The tap handler treats null as "no ad to
     * open".
     */
    private Banner banner;

    private void loadBanner() {
        ApiService.getAdvertBoard("4", new ApiCallback() {
            @Override
            protected void onSuccess(JSONObject response){
                super.onSuccess(response);
                // A splash closed before the answer came (timeout or tap) starts no image load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                try {
                    JSONArray content = response.getJSONArray("data");
                    JSONObject data = content.getJSONObject(0);
                    // banner is set before the picture finishes loading, so a tap can open the ad
                    // while Glide is still fetching.
                    banner = new Banner(data.getInt("content_id"),
                            data.getString("title"),
                            AppConfig.ossUrl+data.getString("img_url"),
                            data.getString("html_url"));
                    String adImgUrl = AppConfig.ossUrl + data.getString("img_url");
                    Glide.with(SplashActivity.this)
                            .load(adImgUrl)
                            .centerCrop()
                            .placeholder(R.drawable.bg_splash)
                            .into(adImage);
                    adImage.setClickable(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void enterNextScreen() {
        // Only reads the one-shot first-start flag: Main2Activity uses it up to report the channel.
        if (StringUtils.isEmpty(App.getInstance().getValue("isFristStart"))) {
            goToGuide();
        } else {
            goToMain();
        }
    }

    /**
     * Finishing right after starting the next screen takes the splash off the back stack, so Back
     * does not return to it. goToGuide works the same way.
     */
    private void goToMain() {
        startActivity(new Intent(this, Main2Activity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void goToGuide() {
        startActivity(new Intent(this, GuideActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    protected void initViews() {
        handler = new Handler();
        delayedTask = new Runnable() {
            @Override
            public void run() {
                enterNextScreen();
            }
        };
        // The timer is posted before the advert request is sent. Navigation therefore happens
        // after 3000 ms even if the advert never answers.
        handler.postDelayed(delayedTask, 3000);

        adImage = findViewById(R.id.iv_ad_img);
        adImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // No ad loaded yet: keep waiting for the timed transition
                if (banner == null) {
                    return;
                }
                // Removing the timer first stops enterNextScreen from also firing after the user
                // has left for the ad.
                handler.removeCallbacks(delayedTask);
                Intent intent = new Intent(SplashActivity.this,
                        SplashAdActivity.class);
                // Passes the banner's name and its page address as the "name" and "url" extras.
                intent.putExtra("name", banner.getName());
                intent.putExtra("url", banner.getHtmlUrl());
                startActivity(intent);
                finish();
            }
        });
        loadBanner();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the splash theme.
        setTheme(R.style.SplashTheme2);
        setContentView(R.layout.activity_splash);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the splash closes early, for example through Back, the pending task would otherwise
        // still start the next screen.
        handler.removeCallbacks(delayedTask);
    }

    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode){
                // Only request code 100 sets up the network client. Any other granted code is
                // ignored.
                case 100:
                    Log.i(
                            "========SplashActivity",
                            "===已允许所有权限===");
                    File dir = new File(AppConfig.cacheDir);
                    if (!dir.exists()) {
                        Log.i(
                                "========SplashActivity",
                                "Create cache path:"
                                        + AppConfig.cacheDir);
                        dir.mkdirs();
                    }
                    // The cache directory is created first so the request queue has a place on
                    // disk to use.
                    NetClient.init(RequestQueue.newRequestQueue(dir,
                            new HttpStack()));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.handlePermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
    }
}
