package com.belretra.traffic.view.fragments;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.adapter.RecordsAdapter;
import com.belretra.traffic.bean.RecordInfo;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists consume records from ApiService.getConsumeRecord, 20 per page, with pull-to-refresh and
 * load-more. The adapter keeps every page loaded since the last refresh.
 */
public class Records2Fragment extends BaseFragment {

    private RecordsAdapter adapter;

    private static final int ACTION_REFRESH = 1;
    private static final int ACTION_LOAD_MORE = 2;
    /**
     * The kind of the last load started. Each load takes it when it starts and hands it to
     * loadComplete, which stops the matching XRecyclerView indicator.
     */
    private int mCurrentAction = ACTION_REFRESH;

    private XRecyclerView mRecyclerView;
    private Button mBtnReload;
    private LinearLayout mLLReloadWarp;

    /**
     * Page numbers start at 1. A refresh resets this to 1, and each load-more adds one before the
     * request is sent.
     */
    private int mCurrentPageIndex =1;

    @Override
    protected int loadViewLayout() {
        return R.layout.fragment_records;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initData() {
        // Requests page mCurrentPageIndex with a page size of 20. The third argument is fixed for
        // this fragment. The action is taken now, so that a refresh started while a load-more is
        // on its way does not change how that load-more ends.
        final int action = mCurrentAction;
        ApiService.getConsumeRecord(mCurrentPageIndex, 20, 2, new ApiCallback() {
            @Override
            public void onStart() {
                Logger.log("====mCurrentPageIndex===",mCurrentPageIndex+"");
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    JSONArray objArray = obj.getJSONArray("data");
                    // Records are collected in a local list and passed to the adapter only after
                    // every item has parsed. A missing "data", "content" or "ctime" key therefore
                    // adds nothing from this page.
                    List<RecordInfo> records = new ArrayList<>();
                    for (int i = 0; i < objArray.length(); i++) {
                        JSONObject object = objArray.getJSONObject(i);
                        RecordInfo record = new RecordInfo();
                        record.setContent(object.getString("content"));
                        record.setCtime(object.getString("ctime"));
                        records.add(record);
                    }
                    // A load-more overtaken by a refresh adds nothing to the list the refresh
                    // cleared.
                    if (action == mCurrentAction) {
                        adapter.addRecords(records);
                    }
                    // The indicator is stopped here, because onComplete below does nothing.
                    loadComplete(action);
                    // A full page of 20 shows the reload bar. A page of 13 items, or an empty
                    // page, hides it.
                    if (objArray.length() == 20) {
                        mLLReloadWarp.setVisibility(View.VISIBLE);
                    }else {
                        mLLReloadWarp.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadComplete(action);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // A network failure ends the load as a refusal does.
                onError();
            }

            @Override
            public void onComplete() {
            }

            @Override
            protected void onError() {
                ToastUtils.showToast(errorMsg);
                mLLReloadWarp.setVisibility(View.GONE);
                // A failed load-more asks for the same page again the next time.
                if (action == ACTION_LOAD_MORE && action == mCurrentAction) {
                    mCurrentPageIndex--;
                }
                loadComplete(action);
            }
        });

    }

    private void loadComplete(int action) {
        // Only one branch runs, because action always holds one of the two constants.
        if (action == ACTION_REFRESH) {
            mRecyclerView.refreshComplete();
        }
        if (action == ACTION_LOAD_MORE) {
            mRecyclerView.loadMoreComplete();
        }
    }

    /**
     * Every load goes through here. A refresh clears the adapter and restarts at page 1. A
     * load-more asks for the next page, for example page 3 after pages 1 and 2. The index is
     * moved back if the request fails.
     */
    private void switchActionAndLoadData(int newAction) {
        mCurrentAction = newAction;
        switch (mCurrentAction) {
            case ACTION_REFRESH:
                adapter.clear();
                mCurrentPageIndex = 1;
                break;
            case ACTION_LOAD_MORE:
                mCurrentPageIndex = mCurrentPageIndex + 1;
                break;
        }
        initData();
    }

    @Override
    protected void initView() {

        mLLReloadWarp = (LinearLayout) bindView(R.id.ll_reload_wrap);
        mBtnReload = (Button) bindView(R.id.btn_reload);
        mRecyclerView = (XRecyclerView) bindView(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setRefreshProgressStyle(3);
        mRecyclerView.setLoadingMoreProgressStyle(4);
        adapter = new RecordsAdapter(getActivity(), new ArrayList<RecordInfo>());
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
                // The bar is hidden first; refresh() then reloads from page 1 into an emptied
                // list.
                mLLReloadWarp.setVisibility(View.GONE);
                mRecyclerView.refresh();
            }
        });

        // No other call in this class starts the first load. It relies on refresh() reporting back
        // through onRefresh.
        mRecyclerView.refresh();

    }

}
