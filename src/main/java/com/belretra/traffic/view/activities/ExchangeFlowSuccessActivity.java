/*
 * Success screen after a flow exchange. It reads the exchanged amount, the new balance, a share
 * snapshot and advert details from the launching intent, shows the two amounts and loads the
 * advert image. It offers sharing to WeChat, WeChat Moments or QQ through ShareSDK, and each share
 * builds its parameters from the same snapshot. Tapping the advert opens WebViewActivity with the
 * advert's url and title.
 */
package com.belretra.traffic.view.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belretra.traffic.bean.ShareSnapshot;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.view.BaseActivity;

/**
 * 兑换流量 成功页面
 */
public class ExchangeFlowSuccessActivity extends BaseActivity implements View.OnClickListener {
    private int exchangeFlowCount = 0;
    private int currentFlowCount = 0;

    private ShareSnapshot mShareSnapshot;
    private String adImgUrl;
    private String adUrl;
    private String adTitle;

    private LinearLayout wx, wx_circle, qq;
    private TextView tv_exchange_flow_count, tv_flow_balance;
    private ImageView iv_ad_Img;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange_flow_success;
    }

    @Override
    protected void initData() {
        super.initData();
        // Missing amounts default to 0, and a missing snapshot or advert string stays null; the
        // share handlers check the snapshot before using it.
        exchangeFlowCount = getIntent().getIntExtra("exchange_flow_count", 0);
        currentFlowCount = getIntent().getIntExtra("current_flow_count", 0);
        mShareSnapshot = getIntent().getParcelableExtra("share_snapshot");
        adImgUrl = getIntent().getStringExtra("ad_image_url");
        adUrl = getIntent().getStringExtra("ad_url");
        adTitle = getIntent().getStringExtra("ad_title");
    }

    @Override
    protected void initView() {
        initToolbar();
        wx = findView(R.id.linear_wx); //微信
        wx_circle = findView(R.id.linear_wx_circle); //微信朋友圈
        qq = findView(R.id.linear_qq); //QQ

        tv_exchange_flow_count = findView(R.id.tv_exchange_flow_count);
        tv_flow_balance = findView(R.id.tv_flow_balance);
        iv_ad_Img = findView(R.id.iv_ad_img);

        // Each amount is shown as the number followed by the million_cap string, for example 50
        // followed by that unit.
        tv_exchange_flow_count.setText(exchangeFlowCount + getString(R.string.million_cap));
        tv_flow_balance.setText(currentFlowCount + getString(R.string.million_cap));

        wx.setOnClickListener(this);
        wx_circle.setOnClickListener(this);
        qq.setOnClickListener(this);

        iv_ad_Img.setOnClickListener(this);
        // The advert view is made clickable above, before its image is requested, so a tap works
        // even while the image is still loading.
        ImageLoader.loadImage(this, iv_ad_Img, adImgUrl);

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.exchange_flow_success));
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_wx: //微信
                // Without a snapshot the tap only logs an error; the same rule holds for all three
                // share targets.
                if (mShareSnapshot != null) {
                    shareToWechat();
                } else {
                    Logger.error("---->OUT", "mShareSnapshot = null");
                }
                break;
            case R.id.linear_wx_circle: //微信朋友圈
                if (mShareSnapshot != null) {
                    shareToWechatMoments();
                } else {
                    Logger.error("---->OUT", "mShareSnapshot = null");
                }
                break;
            case R.id.linear_qq: //QQ
                if (mShareSnapshot != null) {
                    shareToQQ();
                } else {
                    Logger.error("---->OUT", "mShareSnapshot = null");
                }
                break;
            // The advert opens in WebViewActivity under the extras "url" and "name"; a null adUrl
            // or adTitle is put into the bundle as null.
            case R.id.iv_ad_img:
                Bundle bundle = new Bundle();
                bundle.putString("url", adUrl);
                bundle.putString("name", adTitle);
                openActivityWithExtras(WebViewActivity.class, bundle);
                break;
            default:
                break;
        }
    }

    /**
     * 分享到微信
     */
    private void shareToWechat() {
        // Built as a web-page share whose link is the snapshot's html url, with the snapshot's
        // content, title and image url.
        Platform wechat = ShareSDK.getPlatform(context, Wechat.NAME);
        Wechat.ShareParams wechatShareParams = new Wechat.ShareParams();
        wechatShareParams.setShareType(Platform.SHARE_WEBPAGE);
        wechatShareParams.setUrl(mShareSnapshot.getHtml_url());
        wechatShareParams.setText(mShareSnapshot.getContent());
        wechatShareParams.setTitle(mShareSnapshot.getTitle());
        wechatShareParams.setImageUrl(mShareSnapshot.getImg_url());
        wechat.share(wechatShareParams);
    }


    /**
     * 分享到朋友圈
     */
    private void shareToWechatMoments() {
        // Same fields as shareToWechat; only the platform differs, so the share goes to Moments
        // instead of a chat.
        Platform wechatMoments = ShareSDK.getPlatform(context, WechatMoments.NAME);
        WechatMoments.ShareParams wechatMomentsShareParams = new WechatMoments.ShareParams();
        wechatMomentsShareParams.setShareType(Platform.SHARE_WEBPAGE);
        wechatMomentsShareParams.setUrl(mShareSnapshot.getHtml_url());
        wechatMomentsShareParams.setText(mShareSnapshot.getContent());
        wechatMomentsShareParams.setTitle(mShareSnapshot.getTitle());
        wechatMomentsShareParams.setImageUrl(mShareSnapshot.getImg_url());
        wechatMoments.share(wechatMomentsShareParams);
    }

    /**
     * 分享到QQ
     */
    private void shareToQQ() {
        // QQ gets no share type; the link goes in through setTitleUrl, so the title carries the
        // snapshot's html url.
        Platform qq = ShareSDK.getPlatform(context, QQ.NAME);
        QQ.ShareParams qqShareParams = new QQ.ShareParams();
        qqShareParams.setText(mShareSnapshot.getContent());
        qqShareParams.setTitle(mShareSnapshot.getTitle());
        qqShareParams.setTitleUrl(mShareSnapshot.getHtml_url());
        qqShareParams.setImageUrl(mShareSnapshot.getImg_url());
        qq.share(qqShareParams);
    }
}
