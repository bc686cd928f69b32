/*
 * Shows online games as a list of categories under a banner strip. initView places the banner view
 * in a list header, and afterInit then requests the banner board and the game catalogue. Their
 * callbacks parse the JSON "data" arrays into Banner, GameCategory and Game objects and hand them
 * to adapters. Tapping a game opens WebViewActivity with the game's name and URL, and onDestroy
 * releases the banner view.
 */
package com.belretra.traffic.view.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belretra.traffic.AppConfig;
import com.belretra.traffic.adapter.BannerItemAdapter;
import com.belretra.traffic.adapter.GameCategoryAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Banner;
import com.belretra.traffic.bean.Game;
import com.belretra.traffic.bean.GameCategory;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.lbanners.LMBanners;
import com.belretra.traffic.view.custom.lbanners.effect.TransitionEffect;
import com.belretra.traffic.view.custom.lbanners.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 网络小游戏
 */
public class GameActivity extends BaseActivity {
    private ListView listView;
    private LMBanners bannerView;
    /**
     * Filled by loadGameCategories and read by the click listener, which indexes it by category
     * and game position. It is never cleared.
     */
    private List<GameCategory> categories = new ArrayList<>();
    private GameCategoryAdapter adapter;

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.online_game);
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

    /**
     * 加载轮播广告
     */
    private void loadBanners() {
        // A missing field in any entry throws JSONException, which is caught after the loop, so
        // the banner adapter is set only when every entry parses. Image URLs are stored as
        // received, without the AppConfig.ossUrl prefix that game images get.
        ApiService.getAdvertBoard("5", new ApiCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                ToastUtils.showToast(getString(R.string.tip_network_unavailable));
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                List<Banner> bannerList = new ArrayList<Banner>();

                try {
                    JSONArray bannerArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < bannerArray.length(); i++) {
                        Banner banner = new Banner();
                        JSONObject bannerObj = bannerArray.getJSONObject(i);
                        banner.setId(bannerObj.getInt("content_id"));
                        banner.setName(bannerObj.getString("title"));
                        banner.setImgUrl(bannerObj.getString("img_url"));
                        banner.setHtmlUrl(bannerObj.getString("html_url"));
                        bannerList.add(banner);
                    }

                    bannerView.setAdapter(new BannerItemAdapter(context), bannerList);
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

    /**
     * 加载游戏列表
     */
    private void loadGameCategories() {
        ApiService.getGames(new ApiCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Transport failures show the network_error text.
                ToastUtils.showToast(getString(R.string.network_error));
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                try {
                    // Each element holds a "category" name and a "games" array. Each game's image
                    // path is prefixed with AppConfig.ossUrl.
                    JSONArray categoryArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject gcObj = categoryArray.getJSONObject(i);
                        GameCategory category = new GameCategory(gcObj.getString("category"));
                        JSONArray gameArray = gcObj.getJSONArray("games");
                        List<Game> gameList = new ArrayList<>();
                        for (int gi = 0; gi < gameArray.length(); gi++) {
                            JSONObject gameObj = gameArray.getJSONObject(gi);
                            Game game = new Game(gameObj.getString("game_name"),
                                                 AppConfig.ossUrl + gameObj.getString("game_img"),
                                                 gameObj.getString("game_url"));
                            gameList.add(game);
                        }

                        category.setGameList(gameList);
                        categories.add(category);

                        // A new adapter over the whole categories list is built and set on every
                        // pass. After three categories, the list shows the third adapter holding
                        // all three. If parsing fails partway, the categories finished before the
                        // failure stay shown, and an empty array sets no adapter.
                        adapter = new GameCategoryAdapter(context, categories);
                        adapter.setListener(new GameCategoryAdapter.OnGameClickListener() {
                            @Override
                            public void onGameClick(int categoryPosition, int gamePosition) {
                                Bundle bundle = new Bundle();
                                bundle.putString("name", categories.get(categoryPosition).getGameList().get(gamePosition).getGame_name());
                                bundle.putString("url", categories.get(categoryPosition).getGameList().get(gamePosition).getGame_url());
                                openActivityWithExtras(WebViewActivity.class, bundle);
                            }
                        });
                        listView.setAdapter(adapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onError() {
                super.onError();
                // Only an errorCode of "0000" shows the server's errorMsg; any other code shows
                // the generic network-unavailable text.
                if ("0000".equals(errorCode)) {
                    ToastUtils.showToast(errorMsg);
                } else {
                    ToastUtils.showToast(getString(R.string.tip_network_unavailable));
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game;
    }

    @Override
    protected void initView() {
        initToolbar();
        listView = findView(R.id.lv_game_list);
        // Inflated without a parent, so the banner is given explicit AbsListView layout params,
        // full width and 80 dp high through DisplayUtils.dp2px.
        View headView = LayoutInflater.from(context).inflate(R.layout.layout_game_list_head,
                                                             null,
                                                             false);
        bannerView = (LMBanners) headView.findViewById(R.id.banners_game);
        bannerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                DisplayUtils.dp2px(this, 80)));
        bannerView.setIndicatorBottomPadding(8);
        bannerView.setHoriZontalTransitionEffect(TransitionEffect.Default);
        // Added here, before any adapter is set in the load callbacks; older ListView versions
        // reject addHeaderView after setAdapter.
        listView.addHeaderView(headView);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // The two requests run independently and may finish in either order. Both rely on
        // bannerView and listView having been set in initView.
        loadBanners();
        loadGameCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner view after the base teardown.
        bannerView.release();
    }
}
