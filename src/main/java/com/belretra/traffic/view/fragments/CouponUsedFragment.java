package com.belretra.traffic.view.fragments;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.belretra.traffic.adapter.CouponAdapter;
import com.belretra.traffic.bean.Coupon;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Used-coupon list. Listener onRefresh() starts a refresh and onLoadMore() starts a load-more. Each load adds a
 * fixed batch after a one-second delay.
 */
public class CouponUsedFragment extends BaseFragment {

    private static final int ACTION_REFRESH = 1;
    private static final int ACTION_LOAD_MORE = 2;

    private CouponAdapter adapter;
    /**
     * The kind of the last load started. Each load takes it when it starts and hands it to
     * loadComplete, which calls the XRecyclerView method that matches it.
     */
    private int mCurrentAction = ACTION_REFRESH;
    /**
     * Starts at 1. A refresh resets it to 1 and each load-more adds 1.
     */
    private int mCurrentPageIndex = 1;

    private Button mBtnReload;
    private LinearLayout mLLReloadWarp;
    private XRecyclerView mRecyclerView;

    @Override
    protected int loadViewLayout() {
        return R.layout.fragment_records;
    }

    @Override
    protected void initView() {
        mLLReloadWarp = (LinearLayout) bindView(R.id.ll_reload_wrap);
        mBtnReload = (Button) bindView(R.id.btn_reload);
        mRecyclerView = (XRecyclerView) bindView(R.id.recyclerview);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setRefreshProgressStyle(3);
        mRecyclerView.setLoadingMoreProgressStyle(4);

        adapter = new CouponAdapter(getActivity(), new ArrayList<Coupon>());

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
                // Hide the reload panel first, then call refresh() the same way initView does on start.
                mLLReloadWarp.setVisibility(View.GONE);
                mRecyclerView.refresh();
            }
        });

        mRecyclerView.refresh();

    }


    private void switchActionAndLoadData(int action) {

        mCurrentAction = action;

        switch (mCurrentAction) {
            case ACTION_REFRESH:
                // Clear before loading so a refresh replaces the list instead of appending to it.
                adapter.clear();
                mCurrentPageIndex = 1;
                break;
            case ACTION_LOAD_MORE:
                mCurrentPageIndex++;
                break;
        }

        initData();
    }


    private void initData() {
        // Handler() binds to the calling thread's Looper, so the adapter is changed on that thread
        // after 1000 ms. The action is taken now, so that a refresh started while a load-more
        // waits does not change how that load-more ends.
        final int action = mCurrentAction;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Coupon> coupons = new ArrayList<>();
                // Each load appends five items. For example, one refresh and then two load-mores
                // give 15 items with the page index at 3.
                for (int i = 0; i < 5; i++) {
                    Coupon coupon = new Coupon();
                    coupon.setAmount("¥5");
                    coupon.setExpiryDate("2016-11-11 至 2017-06-30");
                    coupons.add(coupon);
                }
                // A load-more overtaken by a refresh adds nothing to the list the refresh cleared.
                if (action == mCurrentAction) {
                    adapter.addCoupons(coupons);
                }
                loadComplete(action);
            }
        }, 1000);
    }

    private void loadComplete(int action) {

        // action is the one that started this load, taken when the delayed Runnable was posted.
        if (action == ACTION_REFRESH) {
            mRecyclerView.refreshComplete();
        }

        if (action == ACTION_LOAD_MORE) {
            mRecyclerView.loadMoreComplete();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
