/*
 * Home screen that fills a top banner carousel, a bottom advert bar and a ViewPager of news tabs
 * from ApiService callbacks, and opens the flow and recharge screens from two panels. loadData()
 * starts the three requests, and each callback parses the "data" array of its JSONObject and fills
 * its own views. News channels are shown first from the CacheManager copy, then replaced by the
 * server's list, which is cached again. A NetworkReceiver is registered in onResume and
 * unregistered in onPause, and it calls loadData() again when it sees a connection after last
 * seeing none.
 */
package com.belretra.traffic.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.adapter.BannerItemAdapter;
import com.belretra.traffic.adapter.FragmentListPagerAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Banner;
import com.belretra.traffic.bean.NewsChannelTable;
import com.belretra.traffic.client.BaseDialog;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CacheManager;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.TabLayoutUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseFragment;
import com.belretra.traffic.view.activities.ReceivingFlowActivity;
import com.belretra.traffic.view.activities.RechargeActivity;
import com.belretra.traffic.view.activities.VideoActivity;
import com.belretra.traffic.view.activities.WebViewActivity;
import com.belretra.traffic.view.custom.lbanners.LMBanners;
import com.belretra.traffic.view.custom.lbanners.effect.TransitionEffect;
import com.belretra.traffic.view.custom.lbanners.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    protected BaseDialog dialog = null;

    private LinearLayout ll_flow;
    private LinearLayout ll_recharge;

    private TabLayout tabs;
    private ViewPager viewPager;
    private FragmentListPagerAdapter fragmentAdapter;

    private LinearLayout linearBottomAd;
    private ImageView ivBottomAdImage;
    private TextView tvBottomAdTitle;
    private ImageView ivBottomAdClose;

    /**
     * The same list object is shared by the cache read and the network callback: it is taken from
     * CacheManager, shown, then cleared and refilled in onSuccess before being put back under
     * "CHANNEL_NEWS".
     */
    private ArrayList<NewsChannelTable> newsChannelTableList;

    private LMBanners mLBanners;

    private Animation hyperspaceJumpAnimation;
    private ImageView img_loading_dialog_content;


    /**
     * Created on the first onResume and kept afterwards, so its connected flag survives pause and
     * resume cycles.
     */
    NetworkReceiver netWorkStateReceiver;

    /**
     * 顶部广告栏
     */
    private void addBannersImg() {
        // Board "2" feeds the top carousel, and img_url is used exactly as sent; the bottom advert
        // instead prefixes AppConfig.ossUrl.
        ApiService.getAdvertBoard("2", new ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                // The screen may be gone by now, so the text comes from the application.
                ToastUtils.showToast(App.getInstance().getString(R.string.network_error));
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

                List<Banner> datas = new ArrayList<>();

                // getInt and getString throw JSONException when a key is missing or has the wrong
                // type, so one bad entry skips setAdapter and leaves the carousel as it was; an
                // empty array gives an empty list.
                try {
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        Banner banner = new Banner();
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        banner.setId(dataObject.getInt("content_id"));
                        banner.setName(dataObject.getString("title"));
                        banner.setImgUrl(dataObject.getString("img_url"));
                        banner.setHtmlUrl(dataObject.getString("html_url"));
                        datas.add(banner);
                    }
                    mLBanners.setAdapter(new BannerItemAdapter(getMContext()), datas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                showMsg(message);
            }
        });
    }


    /**
     * Hands the channel's id, type and index to the NewsFragment through its arguments Bundle
     * under fixed keys.
     */
    private NewsFragment createNewsFragment(NewsChannelTable channelTable) {
        NewsFragment fragment = new NewsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("news_id", channelTable.getNewsChannelId());
        bundle.putString("news_type", channelTable.getNewsChannelType());
        bundle.putInt("channel_position", channelTable.getNewsChannelIndex());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int loadViewLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected void loadData() {
        addBannersImg();
        loadNewsChannels();
        loadBottomAd();
    }


    @Override
    protected void initView() {

        mLBanners = (LMBanners) bindView(R.id.banners);
        // Keeps the carousel 120 dp tall at any screen density, converted to pixels, with its
        // width filling the parent.
        mLBanners.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp2px(getMContext(), 120.0F)));
        mLBanners.setIndicatorBottomPadding(8);
        mLBanners.setHoriZontalTransitionEffect(TransitionEffect.Default);


        ll_flow = (LinearLayout) bindView(R.id.ll_flow);
        ll_flow.setOnClickListener(this);
        ll_recharge = (LinearLayout) bindView(R.id.ll_recharge);
        ll_recharge.setOnClickListener(this);


        tabs = (TabLayout) bindView(R.id.tabs);
        viewPager = (ViewPager) bindView(R.id.view_pager);


        // Only binds the bottom-advert views here; setBottomAdView fills and shows them after a
        // successful load.
        initBottomAdView();
    }

    private void initBottomAdView() {
        linearBottomAd = (LinearLayout) bindView(R.id.linear_bottom_ad);
        ivBottomAdClose = (ImageView) bindView(R.id.iv_bottom_ad_close);
        ivBottomAdImage = (ImageView) bindView(R.id.iv_bottom_ad_image);
        tvBottomAdTitle = (TextView) bindView(R.id.tv_bottom_ad_title);
    }


    /**
     * 加载底部广告栏
     */
    private void loadBottomAd() {

        ApiService.getAdvertBoard("3", new ApiCallback() {

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                // The screen may be gone by now, so the text comes from the application.
                ToastUtils.showToast(App.getInstance().getString(R.string.network_error));
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                try {
                    JSONArray data = jsonObject.getJSONArray("data");

                    // Only the first entry is used. An empty array throws JSONException here, so
                    // setBottomAdView is never called.
                    JSONObject object = data.getJSONObject(0);


                    Banner banner = new Banner();

                    banner.setId(object.getInt("content_id"));
                    banner.setName(object.getString("title"));
                    // The picture address is AppConfig.ossUrl followed by img_url as sent.
                    banner.setImgUrl(AppConfig.ossUrl + object.getString("img_url"));
                    banner.setHtmlUrl(object.getString("html_url"));

                    // The screen may be gone by now, and with it the context the picture loads in.
                    if (isAdded()) {
                        setBottomAdView(banner);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * Called only from loadBottomAd, and only while the fragment is attached. Each call replaces
     * both click listeners, and those listeners capture this Banner for the page opened on tap.
     */
    private void setBottomAdView(Banner banner) {
        linearBottomAd.setVisibility(View.VISIBLE);

        ImageLoader.loadImage(getActivity(), ivBottomAdImage, banner.getImgUrl());

        tvBottomAdTitle.setText(banner.getName());

        ivBottomAdClose.requestFocus();

        ivBottomAdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close hides the whole bar, not just the picture. The bar stays hidden until a
                // later successful load calls setBottomAdView again.
                linearBottomAd.setVisibility(View.GONE);
            }
        });

        linearBottomAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", banner.getHtmlUrl());
                intent.putExtra("name", banner.getName());
                startActivity(intent);
            }
        });
    }


    /**
     * 加载新闻类型tab
     */
    private void loadNewsChannels() {

        // A cached list is shown at once, so tabs appear before the network answers. With nothing
        // cached, a fresh empty list is used so the callback has a list to fill.
        newsChannelTableList = (ArrayList<NewsChannelTable>) CacheManager.getInstance(App.getInstance()).get("CHANNEL_NEWS");


        if (newsChannelTableList != null) {
            initNewsType(newsChannelTableList);
        } else {

            newsChannelTableList = new ArrayList<>();

        }

        ApiService.getNewsTypes(new ApiCallback() {

            @Override
            protected void onSuccess(JSONObject object) {

                try {
                    // The list is cleared before parsing. A JSONException partway through
                    // therefore leaves it partly filled, and that partial list is neither cached
                    // nor shown.
                    newsChannelTableList.clear();
                    JSONArray data = object.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject element = data.getJSONObject(i);
                        NewsChannelTable channel = new NewsChannelTable(
                                element.getString("type_name"),
                                element.getString("type_alias"),
                                "",
                                i <= data.length(),
                                i,
                                true
                        );
                        newsChannelTableList.add(channel);
                    }
                    CacheManager.getInstance(App.getInstance()).put("CHANNEL_NEWS", newsChannelTableList);
                    // The screen may be gone by now; the cached channels serve its next start.
                    if (isAdded()) {
                        initNewsType(newsChannelTableList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Builds two parallel lists so that tab title i and page i come from the same channel. Each
     * call makes a new FragmentListPagerAdapter to replace the old one, and setupWithViewPager
     * then rebuilds the tabs from that adapter. A null list changes nothing.
     */
    private void initNewsType(ArrayList<NewsChannelTable> list) {

        if (list != null) {
            List<String> channels = new ArrayList<>();
            List<Fragment> fragments = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                channels.add(list.get(i).getNewsChannelName());
                fragments.add(createNewsFragment(list.get(i)));
            }

            if (fragmentAdapter != null) {
                fragmentAdapter = null;
            }
            // The pages belong to this fragment's child FragmentManager, so they are kept with the
            // home screen rather than the activity.
            fragmentAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments, channels);
            viewPager.setAdapter(fragmentAdapter);
            tabs.setupWithViewPager(viewPager);
            TabLayoutUtils.adjustTabMode(tabs);
        }
    }


    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        // Both panels get this listener in initView; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.ll_flow:
                intent.setClass(getActivity(), ReceivingFlowActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_recharge:
                intent.setClass(getActivity(), RechargeActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }


    private void gotoVideoActivity() {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        startActivity(intent);
    }


    /**
     * Remembers whether it last saw a Wi-Fi or mobile connection. It reloads only when that
     * changes from not connected to connected, so repeated broadcasts while online do not request
     * the data again. The flag starts false, so the first connected broadcast loads.
     */
    class NetworkReceiver extends BroadcastReceiver {

        private boolean connected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("---->OUT", "onReceive");
            // From Lollipop the receiver walks getAllNetworks(); older releases ask directly for
            // the Wi-Fi and mobile NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager conn = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = conn.getAllNetworks();
                // With no networks the flag is cleared, but no toast is shown, because the loop
                // below does not run.
                if (networks.length == 0) {
                    connected = false;
                    Logger.debug("---->OUT", "connect false3");
                }
                // Example with networks [A not connected, B Wi-Fi connected]: at i=0, A falls
                // through, and 0 is not the last index, so there is no toast. At i=1, B matches
                // and breaks before the last-index check, so again no toast.
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(networks[i]);
                    if (networkInfo != null) {
                        if ((networkInfo.isConnected()
                                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                                || (networkInfo.isConnected() && networkInfo
                                .getType() == ConnectivityManager.TYPE_MOBILE)) {
                            if (!connected) {
                                connected = true;
                                Logger.debug("---->OUT", "connect2");
                                loadData();
                            }
                            // Stops at the first connected Wi-Fi or mobile network.
                            break;
                        }
                    }
                    // Only when the last network is checked too is none of them connected.
                    if (i == networks.length - 1) {
                        Logger.debug("---->OUT", "connect false2");
                        connected = false;
                        ToastUtils.showToast(getString(R.string.network_error));
                    }
                }
            } else {
                ConnectivityManager conn = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conn
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo gprs = conn
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // a device without a radio of that kind reports no NetworkInfo for it
                if ((wifi == null || !wifi.isConnected()) && (gprs == null || !gprs.isConnected())) {
                    Logger.debug("---->OUT", "connect false1");
                    connected = false;
                    ToastUtils.showToast(getString(R.string.network_error));
                } else {
                    if (!connected) {
                        Logger.debug("---->OUT", "connect1");
                        loadData();
                        connected = true;
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the carousel release what it holds when the fragment is destroyed.
        mLBanners.release();
    }


    /**
     * 注册网络监听
     */
    @Override
    public void onResume() {
        // The receiver is registered in every onResume and unregistered in every onPause, which
        // keeps the two calls paired. CONNECTIVITY_ACTION is a sticky broadcast, so registering
        // delivers the current state at once.
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetworkReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(netWorkStateReceiver, filter);
        super.onResume();

    }

    /**
     * 取消监听
     */
    @Override
    public void onPause() {
        // Must follow an onResume registration, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(netWorkStateReceiver);
        super.onPause();

    }


}
