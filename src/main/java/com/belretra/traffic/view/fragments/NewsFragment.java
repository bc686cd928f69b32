/*
 * Shows one news channel as a paged list with pull to refresh and load more. The XRecyclerView
 * listener sends both gestures through switchActionAndLoadData, which sets the page and action and
 * then calls initData. The response callbacks append parsed NewsBean items to the adapter, end the
 * matching spinner through loadComplete, and switch between the list, an empty view and an error
 * view. mCurrentAction and mCurrentPageIndex are the state these steps share. The first load waits
 * for lazyLoad, which refreshes only once the views are ready, the page is visible and the list is
 * still empty.
 */
package com.belretra.traffic.view.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.belretra.traffic.App;
import com.belretra.traffic.adapter.NewsPhotoAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.NewsBean;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻界面
 */
public class NewsFragment extends BaseFragment {

    private NewsPhotoAdapter adapter;
    private LinearLayout mLLReloadWarp;
    private Button mBtnReload;
    private String mNewsId;
    private String mNewsType;
    private XRecyclerView mRecyclerView;

    /**
     * The kind of the last load started. Each request takes it when it starts and hands it to
     * loadComplete, which finishes the matching one.
     */
    private int mCurrentAction = 1;
    /**
     * Pages start at 1. Refresh resets to 1, and load more advances by one before the request is
     * sent and goes back by one when it fails.
     */
    private int mCurrentPageIndex = 1;

    private int position;

    private View emptyView;
    private View errorView;

    /**
     * Values of mCurrentAction. Any other value reloads the current page without clearing it or
     * changing the page index.
     */
    private static final int ACTION_REFRESH = 1;
    private static final int ACTION_LOAD_MORE = 2;
    private ViewStub viewStubEmpty;
    private ViewStub viewStubError;
    private LinearLayout linearContent;
    /**
     * Set in initView once the list and adapter exist, so lazyLoad never starts a refresh before
     * they are there.
     */
    private boolean isPrepared;

    @Override
    protected int loadViewLayout() {
        return R.layout.fragment_news;
    }

    private void initData() {
        // Requests page mCurrentPageIndex of channel mNewsId, 20 items per page. The action is
        // taken now, so that a refresh started while a load-more is on its way does not change how
        // that load-more ends.
        final int action = mCurrentAction;
        ApiService.getNews(mNewsId, mCurrentPageIndex, 20, new ApiCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtils.showToast("网络异常!");
                // A failed load-more asks for the same page again the next time.
                if (action == ACTION_LOAD_MORE && action == mCurrentAction) {
                    // Example: with pages 1 and 2 shown, a load-more asks for page 3; if it fails
                    // the index goes back to 2, so the next load-more asks for page 3 again.
                    mCurrentPageIndex--;
                }
                loadComplete(action);
                // Any failure, including one on a later page, hides the list content and shows the
                // error view.
                loadErrorView();
            }

            @Override
            protected void onSuccess(JSONObject response) {
                // A load-more overtaken by a refresh adds nothing to the list the refresh cleared.
                if (action != mCurrentAction) {
                    return;
                }
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    if (jsonArray.length() == 0) {
                        // Only an empty first page shows the empty view. An empty later page keeps
                        // the list on screen and only shows a toast.
                        if (mCurrentPageIndex == 1)
                            loadEmptyView();
                        ToastUtils.showToast(App.getInstance().getString(R.string.data_empty));
                        return;
                    }
                    // News after an empty or failed load shows the list again.
                    linearContent.setVisibility(View.VISIBLE);
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }

                    Gson gson = new Gson();
                    List<NewsBean> newsList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each item is converted from its own JSON text by Gson.
                        NewsBean news = gson.fromJson(jsonArray.getJSONObject(i).toString(), NewsBean.class);
                        newsList.add(news);
                    }

                    // Appends to the list. A refresh has already cleared the adapter in
                    // switchActionAndLoadData, so page 1 replaces the old news.
                    adapter.addNews(newsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                // Ends the spinner of the action that started this request, which may differ from
                // mCurrentAction if a refresh started in the meantime.
                loadComplete(action);
            }

            @Override
            protected void onError() {
                super.onError();
                // errorMsg is a field of the ApiCallback base class and is read after
                // super.onError has run.
                ToastUtils.showToast(errorMsg);
                if (action == ACTION_LOAD_MORE && action == mCurrentAction) {
                    mCurrentPageIndex--;
                }
                loadComplete(action);
                loadErrorView();
            }
        });
    }

    /**
     * The call made depends on action, the one that started this request.
     */
    private void loadComplete(int action) {
        if (action == ACTION_REFRESH) {
            mRecyclerView.refreshComplete();
        }
        if (action == ACTION_LOAD_MORE) {
            mRecyclerView.loadMoreComplete();
        }
    }

    private void loadEmptyView() {
        // A ViewStub can be inflated only once, so the inflated view is kept and reused on later
        // calls.
        if (emptyView == null) {
            emptyView = viewStubEmpty.inflate();
        }
        emptyView.setVisibility(View.VISIBLE);
        linearContent.setVisibility(View.GONE);
        if (errorView != null) {     // 隐藏错误页面
            errorView.setVisibility(View.GONE);
        }
    }

    private void loadErrorView() {
        // Uses the same one-time inflation as the empty view.
        if (errorView == null) {
            errorView = viewStubError.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        linearContent.setVisibility(View.GONE);
        if (emptyView != null) {     // 隐藏空页面
            emptyView.setVisibility(View.GONE);
        }
    }

    private void switchActionAndLoadData(int action) {
        mCurrentAction = action;
        switch (mCurrentAction) {
            case ACTION_REFRESH:
                // The adapter is cleared as soon as the refresh starts, before any response
                // arrives, so a failed refresh leaves the list empty behind the error view.
                adapter.clear();
                mCurrentPageIndex = 1;
                break;
            case ACTION_LOAD_MORE:
                // Advances the page before the request, so initData asks for the page after the
                // last one shown.
                mCurrentPageIndex += 1;
                break;
            default:
                break;
        }
        initData();
    }

    @Override
    protected void init() {
        // Without arguments, mNewsId stays null and is passed to getNews unchanged.
        if (getArguments() != null) {
            mNewsId = getArguments().getString("news_id");
            mNewsType = getArguments().getString("news_type");
            position = getArguments().getInt("channel_position");
        }
    }

    @Override
    protected void initView() {
        mLLReloadWarp = (LinearLayout) bindView(R.id.ll_reload_wrap);
        mBtnReload = (Button) bindView(R.id.btn_reload);

        mRecyclerView = (XRecyclerView) bindView(R.id.recyclerview);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layout);
        adapter = new NewsPhotoAdapter(getMContext(), new ArrayList<>());

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                switchActionAndLoadData(ACTION_REFRESH);
            }

            @Override
            public void onLoadMore() {
                switchActionAndLoadData(ACTION_LOAD_MORE);
            }
        });
        mBtnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh goes back through the listener's onRefresh, so a reload follows the same
                // path as a pull to refresh.
                mLLReloadWarp.setVisibility(View.GONE);
                mRecyclerView.refresh(); //主动刷新
            }
        });

        // The flag is set before lazyLoad runs, so this first call can start the initial refresh.
        isPrepared = true;
        lazyLoad();

        viewStubEmpty = (ViewStub) bindView(R.id.viewstub_empty);
        viewStubError = (ViewStub) bindView(R.id.viewstub_error);
        linearContent = (LinearLayout) bindView(R.id.linear_content);
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        // A list that already holds news is kept as it is when the page becomes visible again.
        if (adapter.getNewsCount() == 0) {
            mRecyclerView.refresh(); // 列表为空时刷新
        }
    }
}
