/*
 * Builds the flow-claiming screen: a prize wheel, a banner strip, and a grid of news items that
 * each grant flow. afterInit sends three requests. The award list it loads sets the wheel's slot
 * order, and each spin looks the won award up in that list. A spin calls startLottery, which fills
 * currentAward, adItems and shareSnapshot from the response, credits the stored flow total and
 * stops the wheel. The wheel's stop callback then opens a dialog built from those three fields.
 * Message 1026 sets one grid item's exchange state to 0.
 */
package com.belretra.traffic.view.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.adapter.BannerItemAdapter;
import com.belretra.traffic.adapter.WifiGridAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Banner;
import com.belretra.traffic.bean.NewsMsg;
import com.belretra.traffic.bean.ShareSnapshot;
import com.belretra.traffic.bean.SignInAward;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.NetworkUtils;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.AdAndShareDialogFragment;
import com.belretra.traffic.view.custom.LuckyPlateView;
import com.belretra.traffic.view.custom.adlibrary.AdBannerView;
import com.belretra.traffic.view.custom.adlibrary.anim.AdAnimationEffect;
import com.belretra.traffic.view.custom.adlibrary.bean.AdItem;
import com.belretra.traffic.view.custom.lbanners.LMBanners;
import com.belretra.traffic.view.custom.lbanners.effect.TransitionEffect;
import com.belretra.traffic.view.custom.lbanners.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取流量页面: 幸运大转盘 + abanner + gridview list,广告弹窗
 */

public class ReceivingFlowActivity extends BaseActivity implements View.OnClickListener {

    private LuckyPlateView luckyPlateView;
    private LMBanners bannerView;
    private GridView newsGridView;
    private WifiGridAdapter newsAdapter;
    private TextView signInRuleText, watchNewsRuleText;
    private ViewStub guideStub1, guideStub2;

    /**
     * Index i here is slot i on the wheel. loadSignInAwards fills it, and startLottery searches it
     * for the won award.
     */
    private List<SignInAward> signInAwards = new ArrayList<>();
    private List<NewsMsg> newsMsgs = new ArrayList<>();

    /**
     * Built in initBanners over the adItems list, which startLottery clears and refills after each
     * spin.
     */
    private AdBannerView adBannerView;

    //当前抽奖获得的奖励
    private SignInAward currentAward;
    //当前抽奖获得的广告
    private List<AdItem> adItems;
    //当前抽奖获得的分享
    private ShareSnapshot shareSnapshot;

    private String errorMessage = "";
    private String cachedKey = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_receiving_flow;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            // arg1 is an index into newsMsgs. The size check skips positions past the list: with 3
            // items, position 5 changes nothing.
            case 1026:
                int pos = msg.arg1;
                if (newsMsgs != null && newsMsgs.size() > pos) {
                    newsMsgs.get(pos).setExchange_state(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // adItems must exist before initView, because initBanners hands this list to the
        // AdBannerView it creates.
        adItems = new ArrayList<>();
    }

    @Override
    protected void initView() {
        initToolbar();
        initLuckyPlate();
        initNewsGrid();
        initBanners();
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // The three requests are independent and their responses may arrive in any order. "time"
        // is passed as the sort key for the news list.
        loadBanners();
        loadNewsMsgs("time");
        //load奖励次序
        loadSignInAwards();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.receiving_flow);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initLuckyPlate() {
        luckyPlateView = findView(R.id.luck_plate_view);

        // The wheel starts at slot 0 until a spin gives it a stop position.
        luckyPlateView.setStopPosition(0);
        luckyPlateView.setOnRotatingStopListener(new LuckyPlateView.OnRotatingStopListener() {
            @Override
            public void onRotatingStop(int position) {
                // The start button stays disabled from the press until the wheel stops or the
                // request fails. This blocks a second spin while one is running.
                luckyPlateView.setStartBtnClickable(true);
                showAdDialog();
            }
        });

        luckyPlateView.setOnBtnClickListener(new LuckyPlateView.OnBtnClickListener() {
            @Override
            public void onBtnClick() {
                // A logged-out user is sent to the login screen, and the wheel does not spin.
                if (App.getInstance().isLoggedIn()) {
                    luckyPlateView.setStartBtnClickable(false);
                    startLottery();
                } else {
                    ToastUtils.showToast(getString(R.string.login_first));
                    openActivity(LoginActivity.class);
                }
            }
        });
    }

    private void initNewsGrid() {
        newsGridView = (GridView) findViewById(R.id.gv_news_msg);
        newsAdapter = new WifiGridAdapter(this);
        newsGridView.setAdapter(newsAdapter);
        newsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Network is checked first, then login. The extras copy the tapped item's fields,
                // and ad_pos is its index in newsMsgs.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    if (App.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(ReceivingFlowActivity.this, ReceivingFlowMsgActivity.class);
                        intent.putExtra("give_flow_count", newsMsgs.get(position).getGive_flow());
                        intent.putExtra("url", newsMsgs.get(position).getHtml_url());
                        intent.putExtra("ad_title", newsMsgs.get(position).getTitle());
                        intent.putExtra("ad_state", newsMsgs.get(position).getExchange_state());
                        intent.putExtra("ad_pos", position);
                        intent.putExtra("ad_content_id", newsMsgs.get(position).getContent_id());
                        ReceivingFlowActivity.this.startActivity(intent);
                    } else {
                        ToastUtils.showToast(getString(R.string.login_first));
                        openActivity(LoginActivity.class);
                    }
                } else {
                    ToastUtils.showToast(getString(R.string.tip_network_unavailable));
                }
            }
        });
    }

    private void initBanners() {
        signInRuleText = findView(R.id.tv_sign_in_regular);
        watchNewsRuleText = findView(R.id.tv_watch_news_regular);
        bannerView = findView(R.id.banners_receiving_flow);

        signInRuleText.setOnClickListener(this);
        watchNewsRuleText.setOnClickListener(this);

        // The banner is 85dp high, converted to pixels for this display, and fills the parent's
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(this, 85.0F));
        bannerView.setLayoutParams(params);
        bannerView.setIndicatorBottomPadding(8);
        bannerView.setHoriZontalTransitionEffect(TransitionEffect.Default);

        adBannerView = new AdBannerView(this, adItems);
        adBannerView.setAutoPlay(true)
                .setAnimationEffect(new AdAnimationEffect());
        adBannerView.setOnAdClickListener(new AdBannerView.OnAdClickListener() {
            @Override
            public void onAdClick(View view, AdItem adItem) {
                Intent intent = new Intent(ReceivingFlowActivity.this, WebViewActivity.class);
                intent.putExtra("url", adItem.getUrl());
                ReceivingFlowActivity.this.startActivity(intent);
            }
        });

        // The guide overlays appear only when App reports that this screen is shown for the first
        // time.
        initGuideViews();
    }

    private void loadSignInAwards() {
        ApiService.getSigninAward(new ApiCallback() {
            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // Clearing first means a reload replaces the list instead of appending to it.
                    // If an entry fails to parse, the list keeps only the entries before it and
                    // the wheel text is not updated.
                    signInAwards.clear();
                    JSONArray jsonArray = response.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        SignInAward signInAward = new SignInAward(
                                object.getInt("award_id"),
                                object.getString("award_name"),
                                object.getInt("award_value"));
                        signInAwards.add(signInAward);
                    }
                    showSignInAwards();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
            }
        });
    }

    /**
     * Slot i on the wheel gets the name of signInAwards entry i, which keeps wheel slots and list
     * indexes aligned for the stop lookup.
     */
    private void showSignInAwards() {
        ArrayList<String> itemList = new ArrayList<>();
        for (SignInAward signInAward : signInAwards) {
            itemList.add(signInAward.getAwardName());
        }
        luckyPlateView.setItemTextStrList(itemList);
    }

    /**
     * Loads the banner list
     */
    private void loadBanners() {
        ApiService.getAdvertBoard("15", new ApiCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                ToastUtils.showToast(getString(R.string.tip_network_unavailable));
            }

            @Override
            public void onSuccess(JSONObject response) {
                List<Banner> requestBanners = new ArrayList<>();
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Banner banner = new Banner();
                        JSONObject object = jsonArray.getJSONObject(i);
                        banner.setId(object.getInt("content_id"));
                        banner.setName(object.getString("title"));
                        banner.setImgUrl(object.getString("img_url"));
                        banner.setHtmlUrl(object.getString("html_url"));
                        requestBanners.add(banner);
                    }
                    //set items to banner
                    bannerView.setAdapter(new BannerItemAdapter(context), requestBanners);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                showToast(errorMsg);
            }
        });
    }

    private void startLottery() {
        ApiService.signIn(new ApiCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                ToastUtils.showToast(getString(R.string.network_error));
                luckyPlateView.setStartBtnClickable(true);
            }

            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // The response must hold data with award, advert and share arrays. If any key
                    // is missing, the catch re-enables the button. Fields already set before the
                    // failing step keep their new values.
                    JSONObject dataObject = response.getJSONObject("data");
                    JSONArray awardArray = dataObject.getJSONArray("award");
                    JSONArray advertArray = dataObject.getJSONArray("advert");
                    JSONArray shareArray = dataObject.getJSONArray("share");

                    //转盘
                    JSONObject awardObject = awardArray.getJSONObject(0);
                    currentAward = new SignInAward(awardObject.getInt("award_id"),
                            awardObject.getString("award_name"),
                            awardObject.getInt("award_value"));
                    // The wheel stops at the first entry whose award_id matches the award won, so
                    // the plate order must match the server's award list. With no such entry (the
                    // list failed to load, or lacks it) it stops at the first, and the dialog still
                    // names the award won.
                    int stopPosition = 0;
                    for (int i = 0; i < signInAwards.size(); i++) {
                        if (currentAward.getAwardId() == signInAwards.get(i).getAwardId()) {
                            stopPosition = i;
                            break;
                        }
                    }
                    luckyPlateView.stopAtPosition(stopPosition);

                    //广告
                    adItems.clear();
                    for (int i = 0; i < advertArray.length(); i++) {
                        JSONObject adObject = advertArray.getJSONObject(i);
                        AdItem adItem = new AdItem();
                        adItem.setImageUrl(AppConfig.ossUrl + adObject.getString("img_url"));
                        adItem.setUrl(adObject.getString("html_url"));
                        adItems.add(adItem);
                    }

                    //分享
                    JSONObject obj = shareArray.getJSONObject(0);
                    shareSnapshot = new ShareSnapshot(
                            obj.getString("title"),
                            obj.getString("content"),
                            AppConfig.ossUrl + obj.getString("img_url"),
                            obj.getString("html_url")
                    );

                    //流量ui更新
                    addFlowCount(currentAward.getAwardValue());

                } catch (JSONException e) {
                    luckyPlateView.setStartBtnClickable(true);
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
                // For error code E009 the server's own message is shown. Any other error shows the
                // generic network tip. Both paths re-enable the button.
                if ("E009".equals(errorCode)) {
                    ToastUtils.showToast(errorMsg);
                } else {
                    ToastUtils.showToast(getString(R.string.tip_network_unavailable));
                }
                luckyPlateView.setStartBtnClickable(true);
            }
        });
    }

    /**
     * Any earlier "dialog" fragment is removed in the same transaction, so only one is shown.
     * Expects currentAward set; the first entry of adItems is the ad shown, and with none the
     * dialog shows no ad.
     */
    private void showAdDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment pre = getFragmentManager().findFragmentByTag("dialog");
        if (pre != null)
            ft.remove(pre);
        // With no ads, an empty AdItem supplies the ad image, link and title, so the dialog still
        // opens with the award and share.
        AdItem ad = adItems.isEmpty() ? new AdItem() : adItems.get(0);
        ft.add(AdAndShareDialogFragment.newInstance(currentAward.getAwardValue(), currentAward.getAwardName(), ad.getImageUrl(), ad.getUrl(), ad.getTitle(), shareSnapshot), "dialog").commitAllowingStateLoss();
    }

    /**
     * The total is kept as a string under "user.flow", and an empty value counts as 0. For
     * example, a stored "120" plus an award of 30 saves "150". Message 1025 is then sent through
     * ReLoginDialog.
     */
    private void addFlowCount(int amount) {
        int flow = 0;
        if (!"".equals(App.getInstance().getValue("user.flow"))) {
            flow = Integer.valueOf(App.getInstance().getValue("user.flow"));
        }
        App.getInstance().saveValue("user.flow", String.valueOf(flow + amount));
        ReLoginDialog.sendEmptyMessage(1025);
    }

    private void loadNewsMsgs(String sortStr) {
        ApiService.getAdvertExchange(sortStr, new ApiCallback() {
            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // Same clear-then-refill as the award list. The adapter receives this same
                    // list, and handleUiMessage edits it by index.
                    newsMsgs.clear();
                    JSONArray jsonArray = response.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        NewsMsg newsMsg = new NewsMsg(
                                object.getInt("content_id"),
                                object.getString("title"),
                                AppConfig.ossUrl + object.getString("img_url"),
                                object.getString("html_url"),
                                object.getInt("give_flow"),
                                object.getInt("exchange_state"));
                        newsMsgs.add(newsMsg);
                    }
                    newsAdapter.setMsgs(newsMsgs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
            }
        });
    }

    private void initGuideViews() {
        if (App.getInstance().checkReceivingGuideFirstShow()) {
            guideStub1 = findView(R.id.viewstub_flow_1);
            guideStub2 = findView(R.id.viewstub_flow_2);
            // Only the first overlay is inflated now. The second is inflated only after Next is
            // tapped on the first. Making each overlay clickable keeps taps from reaching the
            // views beneath it.
            final View v1 = guideStub1.inflate();//inflate guide view
            v1.requestFocus();
            v1.setClickable(true);
            TextView nextStep1 = (TextView) v1.findViewById(R.id.tv_next_step);
            nextStep1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    v1.setVisibility(View.GONE);
                    final View v2 = guideStub2.inflate();//inflate guide view
                    v2.requestFocus();
                    v2.setClickable(true);
                    v2.findViewById(R.id.tv_next_step).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            v2.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    /**
     * 点击事件:
     * (1) signInRuleText
     * (2) watchNewsRuleText
     */
    @Override
    public void onClick(View view) {
        Bundle b;
        switch (view.getId()) {
            // Both rule links open RuleActivity with a display name and a type: 1 for sign-in
            // rules, 2 for watch-news rules.
            case R.id.tv_sign_in_regular:
                b = new Bundle();
                b.putString("name", getString(R.string.sign_in_rule));
                b.putInt("type", 1);
                openActivityWithExtras(RuleActivity.class, b);
                break;
            case R.id.tv_watch_news_regular:
                b = new Bundle();
                b.putString("name", getString(R.string.watch_new_rule));
                b.putInt("type", 2);
                openActivityWithExtras(RuleActivity.class, b);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the lucky plate and the banners
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        luckyPlateView.release();
        bannerView.release();
    }

    @Override
    protected void onStop() {
        // Nothing is paused or released on stop. The wheel and banners are released only in
        // onDestroy.
        super.onStop();
    }
}
