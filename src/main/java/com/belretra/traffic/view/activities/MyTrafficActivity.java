/*
 * Shows the user's traffic balance and a masked phone number, loads rule text from the server, and
 * links to the exchange and record screens. initView sets the starting values from the stored
 * login user. afterInit then calls getRules and appends the first item's content to the rule text.
 * Message 1025 reloads the balance from the "user.flow" value kept by App. The record link gets
 * its listener in initToolbar, which initView calls first.
 */
package com.belretra.traffic.view.activities;

import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTrafficActivity extends BaseActivity implements View.OnClickListener {

    private TextView flowText, telText, ruleText, recordLink;
    private Button exchangeButton;

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_traffic);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Looked up from the toolbar's root view, so the link may sit anywhere in the layout, not
        // only inside the toolbar.
        recordLink = (TextView) toolbar.getRootView().findViewById(R.id.tv_traffic_record);
        recordLink.setOnClickListener(this);
    }

    private void loadTrafficRule() {
        ApiService.getRules(4, new ApiCallback() {
            @Override
            public void onFailure(int statusCode, String statusPhrase) {
                super.onFailure(statusCode, statusPhrase);
            }

            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArr = response.getJSONArray("data");
                    String content = dataArr.getJSONObject(0).getString("content");
                    // The server text carries a literal backslash followed by n; each such pair
                    // becomes a real line break. For example, the six characters a\nb\nc become
                    // three lines.
                    content = content.replace("\\n", "\n");
                    // append keeps any text the layout already placed in this view.
                    ruleText.append(content);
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_traffic;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            case 1025:
                // Shows the value App keeps under "user.flow" with the unit suffix, not the login
                // user's flow field.
                flowText.setText(App.getInstance().getValue("user.flow") + getString(R.string.million_cap));
                break;
        }
    }

    @Override
    protected void initView() {
        initToolbar();
        exchangeButton = findView(R.id.btn_exchange_traffic);
        exchangeButton.setOnClickListener(this);

        flowText = findView(R.id.tv_user_flow);
        telText = findView(R.id.tv_user_tel);
        ruleText = findView(R.id.tv_get_flow_rule);

        String flow = App.getInstance().getLoginUser().getFlow();
        // A null or empty flow shows as 0 with the unit suffix.
        if (flow == null || flow.equals("")){
            flow = "0";
        }
        flowText.setText(flow + getString(R.string.million_cap));

        String telStr = App.getInstance().getLoginUser().getUserAccount();
        // Keeps characters 0–2 and 7–10 and masks 3–6; for example, "abcdefghijk" becomes
        // "abc****hijk".
        telStr = telStr.substring(0, 3) + "****" + telStr.substring(7, 11);
        telText.setText(getString(R.string.will_exchange_to) + telStr);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        loadTrafficRule();
    }

    @Override
    public void onClick(View v) {
        // Every click starts an activity; which activity depends on the clicked view.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_exchange_traffic:
                intent.setClass(this, ExchangeTrafficActivity.class);
                break;
            case R.id.tv_traffic_record:
                intent.setClass(this, ReceivingTrafficRecordActivity.class);
                break;
        }
        startActivity(intent);
    }
}
