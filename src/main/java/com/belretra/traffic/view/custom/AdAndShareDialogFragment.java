/*
 * Shows a dialog with a message, an advertisement image and three share targets (WeChat, WeChat
 * Moments and QQ). newInstance packs the values into the fragment arguments, onCreate copies them
 * into fields, and onCreateView inflates the layout and binds clicks through initViews. onClick
 * then sends each tap either to a ShareSDK share of the ShareSnapshot, to an in-app web page for
 * the advert, or to dismiss().
 */
package com.belretra.traffic.view.custom;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belretra.traffic.bean.ShareSnapshot;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.WebViewActivity;

public class AdAndShareDialogFragment extends DialogFragment implements View.OnClickListener {

    private LinearLayout wechatLayout;
    private LinearLayout momentsLayout;
    private LinearLayout qqLayout;
    private ImageView closeButton;
    private ImageView adView;
    private TextView messageView;
    /**
     * Content for all three share targets; the share buttons only log when it is absent.
     */
    private ShareSnapshot snapshot;

    private int giveFlowCount = 0;
    private String adImageUrl;
    private String adUrl;
    private String adTitle;
    private String flowName;

    /**
     * Everything is stored in the arguments bundle, so the values survive re-creation of the
     * fragment by the framework.
     */
    public static AdAndShareDialogFragment newInstance(int giveFlowCount, String flowName, String adImageUrl, String adUrl, String adTitle, ShareSnapshot shareSnapshot) {
        AdAndShareDialogFragment fragment = new AdAndShareDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("share_snapshot", shareSnapshot);
        args.putInt("give_flow_count", giveFlowCount);
        args.putString("give_flow_name", flowName);
        args.putString("ad_image_url", adImageUrl);
        args.putString("ad_url", adUrl);
        args.putString("ad_title", adTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fields keep their defaults: 0 for the count and null for the
        // strings and the snapshot.
        if (getArguments() != null) {
            giveFlowCount = getArguments().getInt("give_flow_count");
            adImageUrl = getArguments().getString("ad_image_url");
            snapshot = getArguments().getParcelable("share_snapshot");
            adUrl = getArguments().getString("ad_url");
            adTitle = getArguments().getString("ad_title");
            flowName = getArguments().getString("give_flow_name");
        }
        // Not cancelable, so back presses and outside touches do not close the dialog; only the
        // close button calls dismiss().
        setCancelable(false);
        // STYLE_NO_TITLE removes the dialog's title area, and the Holo light MinWidth theme gives
        // the window a minimum width.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ad_and_share, container, false);
        initViews(view);
        // The window background is made transparent, so only the inflated layout's own drawing
        // shows around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    /**
     * Must run after inflation; it sets the message to the flow name and starts loading the advert
     * image from adImageUrl into adView.
     */
    private void initViews(View view) {
        closeButton = (ImageView) view.findViewById(R.id.iv_close_dialog);
        wechatLayout = (LinearLayout) view.findViewById(R.id.linear_wx);
        momentsLayout = (LinearLayout) view.findViewById(R.id.linear_wx_circle);
        qqLayout = (LinearLayout) view.findViewById(R.id.linear_qq);
        messageView = (TextView) view.findViewById(R.id.tv_sign_in_msg);
        adView = (ImageView) view.findViewById(R.id.iv_sign_in_ad);
        closeButton.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        momentsLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        adView.setOnClickListener(this);
        messageView.setText(flowName);
        ImageLoader.loadImage(getActivity(), adView, adImageUrl);
    }

    /**
     * The three share cases check the snapshot first, because each share method reads its fields
     * with no null check of its own.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_wx:
                if (snapshot != null) {
                    shareToWechat();
                } else Logger.log("---->OUT", "mShareSnapshot = null");
                break;
            case R.id.linear_wx_circle:
                if (snapshot != null) {
                    shareToWechatMoments();
                } else Logger.log("---->OUT", "mShareSnapshot = null");
                break;
            case R.id.linear_qq:
                if (snapshot != null) {
                    shareToQq();
                } else Logger.log("---->OUT", "mShareSnapshot = null");
                break;
            case R.id.iv_sign_in_ad:
                // The advert opens in WebViewActivity, which gets the link under "url" and the
                // title under "name"; the dialog stays open behind it.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", adUrl);
                intent.putExtra("name", adTitle);
                getActivity().startActivity(intent);
                break;
            case R.id.iv_close_dialog:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * QQ takes the page link through setTitleUrl, together with the title, text and image URL of
     * the snapshot.
     */
    private void shareToQq() {
        Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);
        QQ.ShareParams sp = new QQ.ShareParams();
        sp.setTitleUrl(snapshot.getHtml_url());
        sp.setText(snapshot.getContent());
        sp.setTitle(snapshot.getTitle());
        sp.setImageUrl(snapshot.getImg_url());
        qq.share(sp);
    }

    /**
     * Shares as a web page, so Moments shows a link card built from the URL, title, text and
     * image.
     */
    private void shareToWechatMoments() {
        Platform wxMoments = ShareSDK.getPlatform(getActivity(), WechatMoments.NAME);
        WechatMoments.ShareParams wxMomentsParams = new WechatMoments.ShareParams();
        wxMomentsParams.setShareType(Platform.SHARE_WEBPAGE);
        wxMomentsParams.setUrl(snapshot.getHtml_url());
        wxMomentsParams.setText(snapshot.getContent());
        wxMomentsParams.setTitle(snapshot.getTitle());
        wxMomentsParams.setImageUrl(snapshot.getImg_url());
        wxMoments.share(wxMomentsParams);
    }

    /**
     * Same web-page share as the Moments one, but sent to a WeChat chat.
     */
    private void shareToWechat() {
        Platform wx = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
        Wechat.ShareParams wxParams = new Wechat.ShareParams();
        wxParams.setShareType(Platform.SHARE_WEBPAGE);
        wxParams.setUrl(snapshot.getHtml_url());
        wxParams.setText(snapshot.getContent());
        wxParams.setTitle(snapshot.getTitle());
        wxParams.setImageUrl(snapshot.getImg_url());
        wx.share(wxParams);
    }
}
