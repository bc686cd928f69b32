/*
 * Shows the user's messages in a pull-to-refresh list, requested 20 at a time. Refresh and
 * load-more both go through handleLoadType, which records the mode, resets or advances pageIndex,
 * and calls requestMessages. The response callback appends the parsed items to the adapter and
 * toggles the empty/reload panel; on a failed load-more it steps pageIndex back. loadType is
 * shared state that pageFailed and stopLoading read later, so it must match the request in flight.
 * The screen's first load and the reload button both go through recyclerView.refresh().
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.adapter.MessageAdapter;
import com.belretra.traffic.bean.MessageInfo;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgListActivity extends BaseActivity {

    private XRecyclerView recyclerView;
    private Button reloadButton;
    private MessageAdapter messageAdapter;
    private LinearLayout emptyLayout;
    // 1 = refresh, 2 = load more
    private int loadType = 1;
    /**
     * 1-based; refresh resets it to 1.
     */
    private int pageIndex = 1;

    /**
     * Refresh clears the adapter before the request goes out, so a failed refresh leaves the list
     * empty rather than showing the old items.
     */
    private void handleLoadType(int loadType) {
        this.loadType = loadType;
        switch (this.loadType) {
            case 1:
                messageAdapter.clear();
                pageIndex = 1;
                break;
            case 2:
                // Incremented before the request is sent, and stepped back if it fails.
                pageIndex++;
                break;
            default:
                break;
        }
        requestMessages();
    }

    private void requestMessages() {
        // The same fixed page size goes with every request.
        int pageSize = 20;
        ApiService.getMessages(pageIndex, pageSize, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing "data" array, or a missing title, content or ctime in any item,
                    // throws JSONException. That drops the whole page, including items parsed
                    // before the bad one.
                    JSONArray dataArr = response.getJSONArray("data");
                    List<MessageInfo> messages = new ArrayList<MessageInfo>();
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject msgObj = dataArr.getJSONObject(i);
                        MessageInfo msg = new MessageInfo();
                        msg.setTitle(msgObj.getString("title"));
                        msg.setContent(msgObj.getString("content"));
                        msg.setTime(msgObj.getString("ctime"));
                        messages.add(msg);
                    }
                    // Appends rather than replaces; a refresh starts empty only because
                    // handleLoadType cleared the adapter.
                    messageAdapter.addMessages(messages);

                    // an empty list offers the reload button
                    if (messageAdapter.getItemCount() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error counts as a failure, so a load-more rewinds pageIndex here
                    // too; the empty panel is not shown on this path.
                    pageFailed();
                }
            }

            @Override
            protected void onError() {
                ToastUtils.showToast(errorMsg);
                // Errors and failures both show the reload panel, even when earlier pages are
                // still listed.
                emptyLayout.setVisibility(View.VISIBLE);
                pageFailed();
            }

            @Override
            public void onFailure(int statusCode, String error) {
                emptyLayout.setVisibility(View.VISIBLE);
                pageFailed();
            }

            @Override
            public void onStart() {
                Logger.debug("====mCurrentPageIndex===", pageIndex + "");
            }

            @Override
            public void onFinish() {
                // Ends whichever spinner matches the current loadType.
                stopLoading();
            }
        });
    }

    /** A failed load-more asks for the same page the next time. */
    private void pageFailed() {
        if (loadType == 2) {
            pageIndex--;
        }
    }

    /**
     * These are two separate checks; a loadType other than 1 or 2 stops neither spinner.
     */
    private void stopLoading() {
        if (loadType == 1) {
            recyclerView.refreshComplete();
        }
        if (loadType == 2) {
            recyclerView.loadMoreComplete();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_list;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("消息中心");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyLayout = findViewById(R.id.ll_reload_wrap);
        reloadButton = findViewById(R.id.btn_reload);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setRefreshProgressStyle(3);
        recyclerView.setLoadingMoreProgressStyle(4);
        messageAdapter = new MessageAdapter(this, new ArrayList<MessageInfo>());
        recyclerView.setAdapter(messageAdapter);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                handleLoadType(1);
            }

            @Override
            public void onLoadMore() {
                handleLoadType(2);
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden before refreshing; a failed refresh shows it again from the
                // callback.
                emptyLayout.setVisibility(View.GONE);
                recyclerView.refresh();
            }
        });

        // Starts the first load as soon as the views and listener exist.
        recyclerView.refresh();
    }
}
