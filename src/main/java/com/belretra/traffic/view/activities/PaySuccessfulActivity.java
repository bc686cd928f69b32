/*
 * Shows the payment result and lets the user share a promotion to WeChat, WeChat Moments or QQ
 * through ShareSDK. initView wires the three share rows to onClick and then makes them
 * unclickable. afterInit requests the share and advert data, and the rows become clickable again
 * only once the share entry has been parsed into shareSnapshot. Every share method reads
 * shareSnapshot, so this order keeps a tap from reaching them while it is still null.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.image.net.http.RequestError;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.ShareSnapshot;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccessfulActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivShareGift;
    private LinearLayout llWx, llWxMoments, llQq;
    /**
     * Null until loadShareData parses the first share entry.
     */
    private ShareSnapshot shareSnapshot;

    /**
     * Toggling clickability keeps the single registered listener in place while blocking taps.
     */
    private void setShareButtonsEnabled(boolean state) {
        llQq.setClickable(state);
        llWx.setClickable(state);
        llWxMoments.setClickable(state);
    }

    /**
     * 加载分享信息
     */
    private void loadShareData() {
        ApiService.getAdvertPayment(new ApiCallback() {
            @Override
            public void onFailure(RequestError t) {
                super.onFailure(t);
            }

            @Override
            protected void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    // The share entry is parsed, and the rows enabled, before the advert is read.
                    // A missing or malformed advert therefore still leaves sharing available,
                    // while a failure in the share part leaves the rows disabled and no advert
                    // image loaded.
                    JSONObject dataObj = response.getJSONObject("data");
                    JSONArray shareArr = dataObj.getJSONArray("share");
                    JSONObject shareObj = shareArr.getJSONObject(0);
                    // Only the first share element is used. Its image path is made absolute by
                    // prefixing AppConfig.ossUrl, and the page URL is used as given.
                    shareSnapshot = new ShareSnapshot(shareObj.getString("title")
                            , shareObj.getString("content")
                            , AppConfig.ossUrl + shareObj.getString("img_url")
                            , shareObj.getString("html_url"));
                    setShareButtonsEnabled(true);

                    JSONArray advertArr = dataObj.getJSONArray("advert");
                    JSONObject advertObj = advertArr.getJSONObject(0);
                    ImageLoader.loadImageResized(context, ivShareGift, AppConfig.ossUrl + advertObj.getString("img_url"),
                            R.drawable.def_gifts, R.drawable.def_gifts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
                // Only errorCode "0000" shows the server's errorMsg; every other code shows the
                // generic network-unavailable string.
                if ("0000".equals(errorCode)) {
                    ToastUtils.showToast(errorMsg);
                } else {
                    ToastUtils.showToast(getString(R.string.tip_network_unavailable));
                }
            }
        });
    }

    private void shareToWechat() {
        Platform wechat = ShareSDK.getPlatform(context, Wechat.NAME);
        Wechat.ShareParams wechatShareParams = new Wechat.ShareParams();
        wechatShareParams.setShareType(Platform.SHARE_WEBPAGE);
        wechatShareParams.setUrl(shareSnapshot.getHtml_url());
        wechatShareParams.setText(shareSnapshot.getContent());
        wechatShareParams.setTitle(shareSnapshot.getTitle());
        wechatShareParams.setImageUrl(shareSnapshot.getImg_url());
        wechat.share(wechatShareParams);
    }

    private void shareToWechatMoments() {
        Platform wechatMoments = ShareSDK.getPlatform(context, WechatMoments.NAME);
        WechatMoments.ShareParams wechatMomentsShareParams = new WechatMoments.ShareParams();
        wechatMomentsShareParams.setShareType(Platform.SHARE_WEBPAGE);
        wechatMomentsShareParams.setUrl(shareSnapshot.getHtml_url());
        wechatMomentsShareParams.setText(shareSnapshot.getContent());
        wechatMomentsShareParams.setTitle(shareSnapshot.getTitle());
        wechatMomentsShareParams.setImageUrl(shareSnapshot.getImg_url());
        wechatMoments.share(wechatMomentsShareParams);
    }

    private void shareToQq() {
        // QQ takes the page link through setTitleUrl and sets no share type, while both WeChat
        // targets share as a web page.
        Platform qq = ShareSDK.getPlatform(context, QQ.NAME);
        QQ.ShareParams qqShareParams = new QQ.ShareParams();
        qqShareParams.setText(shareSnapshot.getContent());
        qqShareParams.setTitle(shareSnapshot.getTitle());
        qqShareParams.setTitleUrl(shareSnapshot.getHtml_url());
        qqShareParams.setImageUrl(shareSnapshot.getImg_url());
        qq.share(qqShareParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_successful;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pay_result);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivShareGift = findView(R.id.iv_share_gift);
        llWx = findView(R.id.ll_wx);
        llWxMoments = findView(R.id.ll_wx_moments);
        llQq = findView(R.id.ll_qq);

        llWx.setOnClickListener(this);
        llWxMoments.setOnClickListener(this);
        llQq.setOnClickListener(this);

        // Must stay after the setOnClickListener calls: View.setOnClickListener makes a view
        // clickable, so disabling first would be undone.
        setShareButtonsEnabled(false);
    }

    @Override
    protected void afterInit() {
        loadShareData();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Only the three share rows are registered here, so no other id
        // reaches this switch.
        switch (v.getId()) {
            case R.id.ll_wx:
                shareToWechat();
                break;
            case R.id.ll_wx_moments:
                shareToWechatMoments();
                break;
            case R.id.ll_qq:
                shareToQq();
                break;
        }
    }
}
