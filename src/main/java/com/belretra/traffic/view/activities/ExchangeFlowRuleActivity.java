/*
 * Shows the flow-exchange rules. After the toolbar and text view are set up, afterInit requests
 * the rules and appends the content of the first data entry to the text view.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换流量说明
 */
public class ExchangeFlowRuleActivity extends BaseActivity {
    private TextView ruleView;

    private void loadRule() {
        // Failure and error only call the base callback, so the screen shows nothing extra and the
        // text view keeps its layout text.
        ApiService.getRules(0, new ApiCallback() {
            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject datObject = jsonObject.getJSONArray("data").getJSONObject(0);
                    String content = datObject.getString("content");
                    // The content carries line breaks as the two characters backslash and n; the
                    // replace turns "a\\nb" into two lines. append keeps any text already in the
                    // view.
                    ruleView.append(content.replace("\\n", "\n"));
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

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.exchange_flow_rule);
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange_flow_rule;
    }

    @Override
    protected void initView() {
        initToolbar();
        ruleView = findView(R.id.tv_exchange_flow_rule);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // Runs after initView, so ruleView is assigned before the response can arrive.
        loadRule();
    }
}
