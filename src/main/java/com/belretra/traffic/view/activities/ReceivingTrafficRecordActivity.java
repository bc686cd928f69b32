/*
 * Shows the user's traffic claim records as a list that is fetched 20 at a time through
 * ApiService.getFlowRecord. afterInit asks for the first page. Pull-to-refresh clears the adapter
 * and goes back to page 1, and load-more moves to the next page. page and loadType are shared
 * between the list listener and the request callbacks. An empty first page shows the empty stub,
 * and a first-page failure shows the error stub. On a later page, a failure steps page back. The
 * reload bar appears only after a full page of 20.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.adapter.FlowRecordAdapter;
import com.belretra.traffic.bean.FlowRecord;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取记录界面
 */
public class ReceivingTrafficRecordActivity extends BaseActivity {
    private XRecyclerView recyclerView;
    private FlowRecordAdapter adapter;
    /**
     * One-based number of the page that was last asked for; the callbacks read it to tell the
     * first page from later ones.
     */
    private int page = 1;
    private int loadType = 1; //1刷新 2加载

    private LinearLayout reloadWrap;
    private Button reloadButton;
    /**
     * Each stub is inflated at most once, and emptyView and errorView stay null until then.
     */
    private ViewStub emptyStub;
    private ViewStub errorStub;
    private View emptyView;
    private View errorView;
    private LinearLayout contentLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_receiving_traffic_record;
    }

    @Override
    protected void initView() {
        initToolbar();
        recyclerView = findView(R.id.xrv_traffic_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setRefreshProgressStyle(3);
        recyclerView.setLoadingMoreProgressStyle(4);
        // Starts empty; each successful page is appended through addRecords.
        adapter = new FlowRecordAdapter(this, new ArrayList<FlowRecord>());
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                //刷新
                switchLoadType(1);
            }

            @Override
            public void onLoadMore() {
                //加载
                switchLoadType(2);
            }
        });
        reloadWrap = (LinearLayout) findViewById(R.id.ll_reload_wrap);
        reloadButton = (Button) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the bar before the list refreshes.
                reloadWrap.setVisibility(View.GONE);
                recyclerView.refresh();
            }
        });
        emptyStub = findView(R.id.viewstub_empty);
        errorStub = findView(R.id.viewstub_error);
        contentLayout = findView(R.id.linear_content);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // The first request runs with page 1 and loadType 1, so it ends with refreshComplete as a
        // pull would.
        requestRecords();
    }

    /**
     * A refresh clears the list before the request, so the old rows are gone even if it fails; for
     * example, a load-more on page 3 asks for page 4.
     */
    private void switchLoadType(int type) {
        loadType = type;
        switch (loadType) {
            case 1:
                adapter.clear();
                page = 1;
                break;
            case 2:
                page += 1;
                break;
            default:
                break;
        }
        requestRecords();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.receiving_flow_record);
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

    private void requestRecords() {
        // The page size of 20 must match the full-page check on the reload bar below.
        ApiService.getFlowRecord(page, 20, new ApiCallback() {
            @Override
            protected void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    JSONArray array = response.getJSONArray("data");
                    // Only an empty first page counts as no data; an empty later page appends
                    // nothing and hides the reload bar.
                    if (array.length() == 0 && page == 1) {
                        ToastUtils.showToast(getString(R.string.data_empty));
                        showEmptyView();
                    } else {
                        List<FlowRecord> records = new ArrayList<FlowRecord>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // A record missing content or ctime throws, and all records parsed
                            // from that page are dropped, because addRecords is never reached.
                            records.add(new FlowRecord(object.getString("content"), object.getString("ctime")));
                        }
                        adapter.addRecords(records);
                        // Exactly 20 rows means more may follow, so 20 shows the bar and 7 hides
                        // it.
                        if (array.length() == 20) {
                            reloadWrap.setVisibility(View.VISIBLE);
                        } else {
                            reloadWrap.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                super.onFailure(statusCode, error_msg);
                ToastUtils.showToast(getString(R.string.network_error));
                // As on a refusal: a later page keeps the records shown and is asked for again.
                if (page == 1) {
                    showErrorView();
                } else {
                    page -= 1;
                }
            }

            @Override
            public void onComplete() {
                // Stops whichever spinner the current loadType started.
                finishRefreshOrLoad();
            }

            @Override
            protected void onError() {
                super.onError();
                // On a later page, records already loaded stay visible and the page is asked for
                // again on the next load-more; only a first-page error swaps in the error view.
                if (page == 1) {
                    showErrorView();
                } else {
                    page -= 1;
                }
                // Unlike onFailure, this path also hides the reload bar.
                reloadWrap.setVisibility(View.GONE);
            }
        });
    }

    private void finishRefreshOrLoad() {
        // Only types 1 and 2 are ever set here, so one of these two calls always runs.
        if (loadType == 1) {
            recyclerView.refreshComplete();
        }
        if (loadType == 2) {
            recyclerView.loadMoreComplete();
        }
    }

    /**
     * The empty and error views are exclusive, and each hides the list content while shown.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        emptyView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void showErrorView() {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }
}
