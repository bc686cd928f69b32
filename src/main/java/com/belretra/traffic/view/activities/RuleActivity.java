/*
 * Shows one rule text from the server under a toolbar whose back arrow closes the screen. initData
 * reads the title and rule type from the launching intent, initView builds the toolbar from that
 * title and finds the text view, and afterInit requests the rules of that type and appends the
 * first entry's content to the view.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleActivity extends BaseActivity {

    private String ruleTitle;
    /**
     * Rule type sent to ApiService.getRules; it stays 0 when the intent carries no "type" extra.
     */
    private int ruleType = 0;
    private TextView ruleTextView;

    private void loadRuleContent() {
        ApiService.getRules(ruleType, new ApiCallback() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // Only the first entry of "data" is shown. An empty array or a missing field
                    // throws JSONException, which leaves the view unchanged and tells of no data.
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);
                    String ruleText = data.getString("content");
                    // The server text marks line breaks with the two characters backslash and n,
                    // and these become real newlines. append adds to whatever text the view
                    // already holds.
                    ruleTextView.append(ruleText.replace("\\n", "\n"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.data_empty));
                }
            }

            @Override
            protected void onError() {
                super.onError();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(ruleTitle);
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
        return R.layout.activity__rule;
    }

    @Override
    protected void initData() {
        super.initData();
        // Only an empty "name" falls back to the default rule title; a missing extra gives null,
        // since "".equals(null) is false.
        ruleTitle = "".equals(getIntent().getStringExtra("name")) ? getString(R.string.rule) : getIntent().getStringExtra("name");
        ruleType = getIntent().getIntExtra("type", 0);
    }

    @Override
    protected void initView() {
        // setupToolbar reads ruleTitle, which initData sets.
        setupToolbar();
        ruleTextView = findView(R.id.tv_rule);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        loadRuleContent();
    }
}
