/*
 * Shows the account page: a header with avatar, display name, login prompt and traffic balance,
 * and a fixed list of six entries that open other screens. initView binds the views and creates a
 * fresh item list and adapter. loadData then fills the header and appends the six entries, and
 * onResume and onHiddenChanged run the two again in that order each time the page comes back. When
 * logged out, the header shows placeholders, and every entry and both header views lead to
 * LoginActivity. When logged in, the header is drawn from the cached login user while a server
 * request refreshes the balance and stores the updated user.
 */
package com.belretra.traffic.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.adapter.MoreItemAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.MoreItem;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseFragment;
import com.belretra.traffic.view.activities.BindTelActivity;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.MsgListActivity;
import com.belretra.traffic.view.activities.MyInfoActivity;
import com.belretra.traffic.view.activities.MyTrafficActivity;
import com.belretra.traffic.view.activities.PurchaseHistoryActivity;
import com.belretra.traffic.view.activities.SettingActivity;
import com.belretra.traffic.view.activities.SharingGiftsActivity;
import com.belretra.traffic.view.custom.CircleImageView;
import com.belretra.traffic.view.custom.WrapHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    private CircleImageView ivPortrait;
    private TextView tvDispaly;
    private TextView tvNotLogin;
    private TextView tvFlowBalance;
    private WrapHeightListView lv_more_items;
    private MoreItemAdapter adapter;
    private List<MoreItem> moreItems;

    private int userFlow = 0;

    @Override
    protected int loadViewLayout() {

        return R.layout.fragment_my;
    }

    @Override
    protected void loadData() {
        // The header is filled first; the list below only appends entries and does not touch the
        // header views.
        setupUserView();
        // Appends without clearing, so this relies on initView having just made an empty
        // moreItems; two loadData calls with no initView between them would show twelve rows. The
        // order here is what the position switch in initView expects: 0 traffic, 1 invite friends,
        // 2 purchase history, 3 message center, 4 my info, 5 settings.
        moreItems.add(new MoreItem(false,R.mipmap.icon_flow,getString(R.string.my_traffic),""));
        moreItems.add(new MoreItem(false,R.mipmap.icon_friends,getString(R.string.invite_friends),""));
        moreItems.add(new MoreItem(false,R.mipmap.icon_expense_calendar,getString(R.string.purchase_history),""));
        moreItems.add(new MoreItem(false,R.mipmap.icon_message,getString(R.string.message_center),""));
        moreItems.add(new MoreItem(false,R.mipmap.icon_personal,getString(R.string.my_info),""));
        moreItems.add(new MoreItem(false,R.mipmap.setting,getString(R.string.nav_setting),""));
        // The adapter was built over this same list before the items existed, so it must be told
        // the list changed before the rows appear.
        adapter.notifyDataSetChanged();
    }

    private void setupUserView() {
        // Login state comes from App. Logged out, the name and balance are cleared and the default
        // avatar is shown; logged in, the header is filled in two steps, one from the server and
        // one from the cached user.
        if (!App.getInstance().isLoggedIn()) {

            ivPortrait.setImageResource(R.mipmap.mini_avatar);
            tvDispaly.setText("");
            tvNotLogin.setText("请点击登陆");
            tvFlowBalance.setText("");

        } else {

            tvNotLogin.setText("");

            // The request runs asynchronously, and its callback only updates the balance text and
            // the stored user. The name and avatar drawn further down come from the user saved
            // earlier, not from this response.
            ApiService.getUserInfo(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Only the first object of the data array is read. A missing or wrongly
                        // typed field throws JSONException before saveUser, so nothing is stored
                        // and the balance text stays as it was.
                        JSONObject jsonObject = response.getJSONArray("data").getJSONObject(0);
                        User user = new User();
                        user.setUserId(jsonObject.getString("user_id"));
                        user.setUserAccount(jsonObject.getString("username"));
                        user.setNickName(jsonObject.getString("nickname"));
                        user.setPortrait(jsonObject.getString("avatar"));
                        user.setGender(jsonObject.getInt("gender"));
                        user.setPwdState(jsonObject.getInt("pwd_state"));
                        user.setFlow(jsonObject.getString("flow"));

                        // A flow of "0" or an empty string shows a zero balance; any other value
                        // is shown as read with an M suffix, so "150" is shown as a balance of
                        // 150M.
                        if("0".equals(user.getFlow()) || "".equals(user.getFlow())) {
                            tvFlowBalance.setText("流量余额:0M");
                        } else {
                            tvFlowBalance.setText("流量余额:" + jsonObject.getString("flow") + "M");
                        }
                        App.getInstance().saveUser(user);
                        // Sends message code 1003 to ReLoginDialog only after the user has been
                        // stored; how that code is handled is decided there.
                        ReLoginDialog.sendEmptyMessage(1003);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            tvDispaly.setText("");

            User user=App.getInstance().getLoginUser();
            String fileName = CryptoUtil.md5(user.getUserId()).substring(0, 6) + user.getUserId() + ".jpg";
            String portrait_path = AppConfig.portraitDir + File.separator + fileName;
            String portraitUrl=user.getPortrait();
            // Glide is used only for a non-empty URL. It skips both the disk and the memory cache,
            // so each call fetches the image again instead of showing a cached copy.
            if(! "".equals(portraitUrl) && portraitUrl != null){
                Glide.with(getActivity())
                        .load(user.getPortrait())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .into(ivPortrait);
            }else {
                ivPortrait.setImageResource(R.mipmap.mini_avatar);
            }
            // The nickname is shown unless it is null, empty or the literal text "null"; in those
            // cases the account is shown instead.
            if (!"".equals(user.getNickName()) && user.getNickName()!=null && !"null".equals(user.getNickName())){
                tvDispaly.setText(user.getNickName());
            }else{
                tvDispaly.setText(user.getUserAccount());
            }
        }
    }

    @Override
    protected void initView() {
        ivPortrait = (CircleImageView) bindView(R.id.iv_portrait);
        tvNotLogin = (TextView) bindView(R.id.tv_not_logins);
        tvFlowBalance = (TextView) bindView(R.id.tv_flow_balance);
        // Both header views share onClick, which acts only while the user is logged out.
        ivPortrait.setOnClickListener(this);
        tvNotLogin.setOnClickListener(this);
        tvDispaly = (TextView) bindView(R.id.tv_dispaly);
        lv_more_items = (WrapHeightListView) bindView(R.id.lv_more_items);
        moreItems = new ArrayList<>();
        adapter = new MoreItemAdapter(getActivity(),moreItems);
        lv_more_items.setAdapter(adapter);
        lv_more_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent();
                // Every case sends a logged-out user to LoginActivity instead of its target
                // screen. Each case starts exactly one activity.
                switch (position){
                    case 0:
                        if (!App.getInstance().isLoggedIn()) {
                            intent.setClass(getActivity(), LoginActivity.class);
                        } else {
                            // A logged-in user whose account is an empty string gets a toast and
                            // is sent to BindTelActivity before they can reach the traffic screen.
                            if("".equals(App.getInstance().getLoginUser().getUserAccount())) {
                                ToastUtils.showToast("兑换流量需要先绑定手机号！");
                                intent.setClass(getActivity(), BindTelActivity.class);
                            } else {
                                intent.setClass(getActivity(), MyTrafficActivity.class);
                            }
                        }
                        startActivity(intent);
                        break;
                    case 1:
                        if(!App.getInstance().isLoggedIn()) {
                            intent.setClass(getActivity(), LoginActivity.class);
                        } else {
                            intent.setClass(getActivity(), SharingGiftsActivity.class);
                        }
                        startActivity(intent);
                        break;
                    case 2:
                        if (!App.getInstance().isLoggedIn()) {
                            intent.setClass(getActivity(), LoginActivity.class);
                        } else {
                            intent.setClass(getActivity(), PurchaseHistoryActivity.class);
                        }
                        startActivity(intent);
                        break;
                    case 3:
                        if(!App.getInstance().isLoggedIn()) {
                            intent.setClass(getActivity(), LoginActivity.class);
                        } else {
                            intent.setClass(getActivity(), MsgListActivity.class);
                        }
                        startActivity(intent);
                        break;
                    case 4:
                        if(!App.getInstance().isLoggedIn()) {
                            intent.setClass(getActivity(), LoginActivity.class);
                        } else {
                            intent.setClass(getActivity(), MyInfoActivity.class);
                        }
                        startActivity(intent);
                        break;
                    case 5:
                        if(!App.getInstance().isLoggedIn()) {
                            intent.setClass(getActivity(), LoginActivity.class);
                        } else {
                            intent.setClass(getActivity(), SettingActivity.class);
                        }
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only becoming visible reloads the page; hiding it leaves the views as they are.
        if (!hidden) {
            initView();
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initView must come before loadData, because it creates the list and adapter that
        // loadData fills.
        initView();
        loadData();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_portrait:
                // While the user is logged in, a click on either header view does nothing.
                if(!App.getInstance().isLoggedIn()) {
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_not_logins:
                if(!App.getInstance().isLoggedIn()) {
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
