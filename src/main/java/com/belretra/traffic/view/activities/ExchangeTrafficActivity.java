/*
 * Screen where the logged-in user spends their flow balance on an exchange for a phone number,
 * typed with automatic 3-4-4 spacing or picked from contacts. After init, loadFlowLadders fetches
 * the ladder tiers from the server and checks the highest one, in list order, that the balance
 * covers. The exchange button guards on the loaded ladders and the first tier's value, then calls
 * exchangeFlow. A successful exchange stores the new balance, recomputes the checked tier and
 * opens the success page with share and ad data. The callbacks share currentFlow, checkedIndex,
 * flowLadders and userAccount.
 */
package com.belretra.traffic.view.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.FlowLadder;
import com.belretra.traffic.bean.ShareSnapshot;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.HorizontalUnitView2;
import com.belretra.traffic.view.custom.adlibrary.bean.AdItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 换取流量界面
 */
public class ExchangeTrafficActivity extends BaseActivity implements View.OnClickListener {
    private AutoCompleteTextView phoneNumberView;
    private ImageView contactButton;
    private TextView flowCountView;
    private HorizontalUnitView2 flowLadderView;
    private Button exchangeButton;

    /**
     * Balance shown with the million_cap suffix; parsed from the login user's flow string in
     * initView and replaced by the server value after an exchange.
     */
    private int currentFlow = 0;
    /**
     * Index of the last ladder in list order whose flow_value is at most currentFlow; -1 means no
     * tier is affordable.
     */
    private int checkedIndex = -1;
    /**
     * Assigned only in exchangeFlow's success path, just before openSuccessPage, which
     * dereferences it.
     */
    private AdItem adInfo;
    /**
     * Filled by loadFlowLadders; updateExchangeButton and onClick read index 0, so both need the
     * list to be non-empty.
     */
    private List<FlowLadder> flowLadders = new ArrayList<>();
    /**
     * Phone number without spaces that exchangeFlow sends; starts as the login account and is
     * replaced when the typed number reaches 13 characters or a valid contact is picked.
     */
    private String userAccount = "";

    /**
     * Passes the cost, the new balance, the share snapshot and the ad fields to
     * ExchangeFlowSuccessActivity.
     */
    private void openSuccessPage(ShareSnapshot share, int need) {
        Bundle b = new Bundle();
        b.putInt("exchange_flow_count", need);
        b.putInt("current_flow_count", currentFlow);
        b.putParcelable("share_snapshot", share);
        b.putString("ad_url", adInfo.getUrl());
        b.putString("ad_image_url", adInfo.getImageUrl());
        b.putString("ad_title", adInfo.getTitle());
        openActivityWithExtras(ExchangeFlowSuccessActivity.class, b);
    }

    /**
     * Shows and persists the balance under "user.flow", then posts message 1025 through
     * ReLoginDialog. updateExchangeButton must run before setCheckedPos so the view gets the
     * recomputed index.
     */
    private void updateFlowDisplay(int count) {
        flowCountView.setText(count + getString(R.string.million_cap));
        App.getInstance().saveValue("user.flow", String.valueOf(count));
        ReLoginDialog.sendEmptyMessage(1025);
        updateExchangeButton();
        flowLadderView.setCheckedPos(checkedIndex);
    }

    /**
     * Looked up by the same id as flowLadderView, so both fields hold one view.
     */
    private HorizontalUnitView2 ladderPicker;


    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.exchange_flow));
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
     * Appends to flowLadders without clearing it, so the list only holds one set of tiers if this
     * runs once.
     */
    private void loadFlowLadders() {
        ApiService.getFlowLadder(new ApiCallback() {
            @Override
            protected void onSuccess(JSONObject rootData) {
                try {
                    JSONArray dataArray = rootData.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jObj = dataArray.getJSONObject(i);
                        flowLadders.add(new FlowLadder(jObj.getString("flow_name"), jObj.getInt("flow_value")));
                        // Example: a balance of 150 with tier values 100, 200 and 500 matches only
                        // i = 0, so checkedIndex is 0.
                        if (currentFlow >= jObj.getInt("flow_value")) {
                            checkedIndex = i;
                        }
                    }
                    // The button is only enabled here, never disabled; with no affordable tier it
                    // keeps its state from the layout.
                    if (checkedIndex >= 0) {
                        exchangeButton.setEnabled(true);
                    }

                    flowLadderView.setAdapter(new HorizontalUnitView2.LadderAdapter<FlowLadder>(flowLadders) {
                        @Override
                        public String getLabel(FlowLadder line) {
                            return line.getFlow_name();
                        }
                    });
                    // Shows the checked tier and every tier before it; passes 0 when checkedIndex
                    // is -1.
                    flowLadderView.setVisibleNum(checkedIndex + 1);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange_traffic;
    }

    @Override
    protected void initData() {
        super.initData();

        // initView formats this account, so it expects initData to have set it first.
        userAccount = App.getInstance().getLoginUser().getUserAccount();
    }

    @Override
    protected void initView() {
        initToolbar();

        phoneNumberView = (AutoCompleteTextView) findViewById(R.id.phone_number);
        // The cursor stays hidden until the field is tapped.
        phoneNumberView.setCursorVisible(false);
        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberView.setCursorVisible(true);
            }
        });

        // Example: "13812345678" becomes "138 1234 5678", 13 characters. The text watcher is added
        // later, so this prefill does not disable the button.
        if (userAccount != null && userAccount.length() >= 11) {
            phoneNumberView.setText(userAccount.substring(0, 3) + " " + userAccount.substring(3, 7) + " "
                    + userAccount.substring(7, 11));
        }

        phoneNumberView.setSelection(phoneNumberView.getText().toString().length());
        phoneNumberView.clearFocus();

        contactButton = findView(R.id.iv_contact);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactIntent = new Intent(Intent.ACTION_PICK);
                contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(contactIntent, 1);
            }
        });

        flowCountView = findView(R.id.tv_user_flow_num);
        flowLadderView = findView(R.id.horizontal_unit_view);
        exchangeButton = findView(R.id.btn_exchange_traffic);
        exchangeButton.setOnClickListener(this);

        String flow = App.getInstance().getLoginUser().getFlow();
        if (flow != null && !"".equals(flow)) {
            // Integer.valueOf throws NumberFormatException if the stored flow is not a plain
            // integer.
            currentFlow = Integer.valueOf(flow);
        }
        flowCountView.setText(currentFlow + getString(R.string.million_cap));

        ladderPicker = (HorizontalUnitView2)findViewById(R.id.horizontal_unit_view);
        ladderPicker.setOnItemClickListener(new HorizontalUnitView2.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A tier above the balance only shows a toast and leaves the current selection
                // unchanged.
                if (flowLadders.get(position).getFlow_value() > currentFlow) {
                    Toast.makeText(ExchangeTrafficActivity.this, "你没有那么多流量", Toast.LENGTH_SHORT).show();
                } else {
                    ladderPicker.setCheckedPos(position);
                }
            }
        });

        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                // Every edit disables the button; only reaching length 13 enables it again.
                exchangeButton.setEnabled(false);
                int length = content.length();
                /**
                 * 按 3 4 4 的格式自动插入或删除空格，长度为 13 时号码输入完整
                 */
                if (length == 4) {
                    // Length 4 comes from deleting back to "138 " (drop the trailing space) or
                    // typing a fourth digit, "1381" → "138 1". The nested setText re-enters this
                    // watcher at length 3 or 5, where nothing happens.
                    if (content.substring(3).equals(" ")) {
                        String s1 = content.substring(0, 3);
                        phoneNumberView.setText(s1);
                        phoneNumberView.setSelection(s1.length());
                    } else {
                        String s1 = content.substring(0, 3) + " " + content.substring(3);
                        phoneNumberView.setText(s1);
                        phoneNumberView.setSelection(s1.length());
                    }
                } else if (length == 9) {
                    // Same rule at the second gap: "138 1234 " → "138 1234", and "138 12345" →
                    // "138 1234 5".
                    if (content.substring(8).equals(" ")) {
                        String s1 = content.substring(0, 8);
                        phoneNumberView.setText(s1);
                        phoneNumberView.setSelection(s1.length());
                    } else {
                        String s1 = content.substring(0, 8) + " " + content.substring(8);
                        phoneNumberView.setText(s1);
                        phoneNumberView.setSelection(s1.length());
                    }
                } else if (length == 13) {
                    // A full "138 1234 5678" is stored as "13812345678".
                    userAccount = phoneNumberView.getText().toString().trim();
                    userAccount = userAccount.replaceAll(" ", "");
                    exchangeButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        loadFlowLadders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                String[] contacts = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME
                };
                ContentResolver cr = getContentResolver();
                Cursor contactCursor = cr.query(uri, contacts, null, null, null);
                // The number column is read from the first row of the picked contact.
                contactCursor.moveToFirst();
                int numberIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                if (contactCursor.getCount() <= numberIndex) {
                    ToastUtils.showToast(getString(R.string.get_phone_num_error));
                    // The cursor is closed on this early return as well as on the normal path.
                    contactCursor.close();
                    return;
                }

                String number = contactCursor.getString(numberIndex);
                contactCursor.close();
                // Separators are removed before the prefix checks. Example: "+86 138-1234-5678"
                // becomes "+8613812345678", skips the "86" check, and the "+86" check cuts it to
                // "13812345678".
                number = number.replaceAll("-", "");
                number = number.replaceAll(" ", "");

                if ("86".equals(number.substring(0, 2))) {
                    number = number.substring(2);
                }

                if ("+86".equals(number.substring(0, 3))) {
                    number = number.substring(3);
                }

                if (StringUtils.isValidPhone(number)) {
                    // This setText gives 13 characters, so the text watcher also sets userAccount
                    // and enables the button.
                    phoneNumberView.setText(number.substring(0, 3) + " " + number.substring(3, 7) + " " +
                            number.substring(7, 11));
                    phoneNumberView.setSelection(phoneNumberView.getText().toString().length());
                    userAccount = number;
                } else {
                    ToastUtils.showToast("请输入正确手机号码");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exchange_traffic:
                // Blocks the exchange while the ladders have not loaded.
                if (flowLadders == null || flowLadders.size() == 0) {
                    ToastUtils.showToast(getString(R.string.network_error));
                    break;
                }
                // Requires the balance to reach at least the first tier's value.
                if (currentFlow < flowLadders.get(0).getFlow_value()) {
                    ToastUtils.showToast(getString(R.string.flow_count_dont_conform_to_rules));
                } else {
                    exchangeFlow();
                }
                break;
        }
    }

    private void exchangeFlow() {
        // Only userAccount is sent; the cost and new balance come back in the response.
        ApiService.exchangeFlow(userAccount, new ApiCallback() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading(getString(R.string.loading));
            }

            @Override
            public void onFailure(int error, String msg) {
                super.onFailure(error, msg);
                // The server's message is shown as-is.
                dismissLoading();
                ToastUtils.showToast(msg);

            }

            @Override
            protected void onSuccess(JSONObject rootData) {
                // Loading is dismissed before parsing, so a JSON error hides the spinner but opens
                // no success page.
                dismissLoading();
                super.onSuccess(rootData);
                try {
                    JSONObject dataObj = rootData.getJSONObject("data");
                    JSONArray flowArray = dataObj.getJSONArray("flow");
                    JSONArray exchangeArray = dataObj.getJSONArray("exchange");
                    JSONArray shareArray = dataObj.getJSONArray("share");
                    JSONArray adArray = dataObj.getJSONArray("advert");
                    int cost = exchangeArray.getJSONObject(0).getInt("exchange");
                    // The balance is updated before openSuccessPage so current_flow_count carries
                    // the new value.
                    currentFlow = flowArray.getJSONObject(0).getInt("flow");
                    updateFlowDisplay(currentFlow);

                    JSONObject shareJson = shareArray.getJSONObject(0);
                    ShareSnapshot share = new ShareSnapshot(
                        shareJson.getString("title"),shareJson.getString("content"),
                        AppConfig.ossUrl + shareJson.getString("img_url"),
                        shareJson.getString("html_url")
                    );
                    JSONObject adJson = adArray.getJSONObject(0);
                    adInfo = new AdItem();
                    // Image paths come back relative and are prefixed with AppConfig.ossUrl, as
                    // for the share image.
                    adInfo.setImageUrl(AppConfig.ossUrl + adJson.getString("img_url"));
                    adInfo.setUrl(adJson.getString("html_url"));

                    openSuccessPage(share, cost);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
                dismissLoading();

                ToastUtils.showToast(getString(R.string.network_error));
            }
        });
    }

    /**
     * Reached only through a successful exchange, which onClick allows only with a non-empty
     * flowLadders, so get(0) has an element. Example: a balance of 50 against a first tier of 100
     * gives -1 and disables the button.
     */
    private void updateExchangeButton() {
        if (currentFlow < flowLadders.get(0).getFlow_value()) {
            checkedIndex = -1;
        } else {
            // The balance covers tier 0 here, so i = 0 always overwrites any stale index.
            for (int i = 0; i < flowLadders.size(); i++) {
                if (currentFlow >= flowLadders.get(i).getFlow_value()) {
                    checkedIndex = i;
                }
            }
        }
        if (checkedIndex >= 0) {
            exchangeButton.setEnabled(true);
        } else {
            exchangeButton.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the loading dialog so it does not stay up after the screen leaves the
        // foreground.
        dismissLoading();
    }
}
