/*
 * Shows the signed-in user's point balance and a pull-to-refresh list of offers that trade points
 * for traffic, and runs an exchange when the user confirms one. initView sets up the toolbar, the
 * rule link, the balance label, the refresh layout and an empty adapter, and turns the refresh
 * spinner on. afterInit is also the refresh action: it picks one of two endpoints by login state
 * and passes the parsed offers to the adapter. Confirming an offer calls the exchange API, writes
 * the returned score to the label and to storage, and reloads the profile through loadUserInfo.
 * handleUiMessage redraws the balance from the stored user when message 1024 arrives.
 */
package com.belretra.traffic.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.adapter.PointsAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Point;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.DensityUtil;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegralMallActivity extends BaseActivity {
    private LinearLayout integralRuleLayout;
    /**
     * Three paths write this label: initView writes the bare cached value, handleUiMessage adds a
     * label prefix, and a successful exchange writes the raw score from the response.
     */
    private TextView pointText;

    /**
     * Created with an empty list in initView; afterInit swaps in the offers, and its buy listener
     * opens the confirm dialog.
     */
    private PointsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Switched on in initView and switched off only in the onFinish of the two offer callbacks.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Fetches the profile, builds a User from element 0 of "data", saves it through App, then
     * sends message 1003. A missing key throws JSONException, which is only printed, so neither
     * the save nor the message happens. Unlike the login screen's version, this one also copies
     * "point". onError hides the loading dialog and shows the error text.
     */
    private void loadUserInfo() {
        ApiService.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray arr = jsonObject.getJSONArray("data");
                    // Only index 0 is read; an empty array throws JSONException and skips the
                    // save.
                    JSONObject data = arr.getJSONObject(0);

                    User user = new User();
                    user.setUserId(data.getString("user_id"));
                    user.setUserAccount(data.getString("username"));
                    user.setNickName(data.getString("nickname"));
                    user.setPortrait(data.getString("avatar"));
                    user.setGender(data.getInt("gender"));
                    user.setFlow(data.getString("flow"));
                    user.setPwdState(data.getInt("pwd_state"));
                    user.setPoint(data.getString("point"));
                    App.getInstance().saveUser(user);
                    // Sent after saveUser so any handler that reads the stored user sees the new
                    // values.
                    ReLoginDialog.sendEmptyMessage(1003);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMessage);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_integral_mall;
    }

    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 1024:
                // The stored user is re-read here rather than cached, so the label reflects
                // whatever loadUserInfo last saved.
                User user = App.getInstance().getLoginUser();
                // "".equals runs first and is null-tolerant; both empty and null fall back to
                // zero. For example, "120" shows the prefix plus 120, while null shows the prefix
                // plus 0.
                if ("".equals(user.getPoint()) || user.getPoint() == null) {
                    pointText.setText("积分：0");
                } else {
                    pointText.setText("积分：" + user.getPoint());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initView() {

        // 初始化toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("积分商城");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation closes this screen instead of going to a parent activity.
                finish();
            }
        });

        // 跳转积分规则
        integralRuleLayout = findView(R.id.ll_integral_rule);
        integralRuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("name", "积分规则");
                // The help page URL is AppConfig.baseUrl with the help path appended, and the rule
                // title is passed as the page name.
                intent.putExtra("url", AppConfig.baseUrl + "/user/help");
                startActivity(intent);
            }
        });

        pointText = findView(R.id.tv_point);
        // Shows the cached balance at once, before any request. It uses the same empty-or-null
        // fallback, but without the prefix that handleUiMessage adds.
        User user = App.getInstance().getLoginUser();
        if ("".equals(user.getPoint()) || user.getPoint() == null) {
            pointText.setText("0");
        } else {
            pointText.setText(user.getPoint());
        }

        LinearLayoutManager llm = new LinearLayoutManager(this);

        refreshLayout = findView(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // The spinner is shown 24dp below the top, converted to pixels for the current density.
        refreshLayout.setProgressViewOffset(false, 0, DensityUtil.dp2px(this, 24.0F));
        // Turned on so the first offer load shows progress; onFinish of the offer callback turns
        // it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reruns the whole load, so the login state is checked again on each
                // refresh.
                afterInit();
            }
        });

        // 初始化recyclerView
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts empty so the list has an adapter before data arrives; setPoints fills it later.
        adapter = new PointsAdapter(this, new ArrayList<Point>());
        recyclerView.setAdapter(adapter);
        adapter.setListener(new PointsAdapter.OnPointBuyListener() {
            @Override
            public void onPointBuy(final Point point) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确定用 " + point.getPointValue() + "积分 兑换 " + point.getTrafficValue() +
                        "M 流量吗？");
                // 取消按钮
                builder.setNegativeButton(android.R.string.cancel, null);
                // 确定按钮
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The offer's point value, traffic value and pay code are sent exactly as
                        // parsed from the offer list.
                        ApiService.exchangeScore(point.getPointValue(), point.getTrafficValue(), point.getPayCode(), new ApiCallback() {
                            @Override
                            public void onStart() {
                                showLoading("请稍等...");
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                showToast("兑换成功");
                                // The profile reload starts before the score is parsed, so the
                                // label shows the score at once and the stored user is refreshed
                                // afterwards.
                                loadUserInfo();
                                try {
                                    // The new score is read from element 0 of "data" and saved
                                    // under "user.point", so storage matches the label even if the
                                    // profile reload fails.
                                    String score = jsonObject.getJSONArray("data").getJSONObject(0).getString("score");
                                    pointText.setText(score);
                                    App.getInstance().saveValue("user.point", score);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Pairs with showLoading in onStart, so the dialog closes on both
                                // success and error.
                                dismissLoading();
                            }

                            @Override
                            protected void onError() {
                                showToast(errorMessage);
                            }
                        });
                        // Closes the dialog as soon as the request is issued, not when it
                        // completes.
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

    }

    @Override
    protected void afterInit() {
        // Signed-out users get offers from disableScoreMall and signed-in users from
        // enableScoreMall; both callbacks parse the same way.
        if (!App.getInstance().isLoggedIn()) {
            ApiService.disableScoreMall(new ApiCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A new list is built on each load, so setPoints replaces the offers. A parse
                    // error midway leaves the adapter unchanged, because setPoints runs only after
                    // the loop.
                    List<Point> points = new ArrayList<>();
                    try {
                        JSONArray jsonArr = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject json = jsonArr.getJSONObject(i);
                            Point point = new Point();
                            point.setFlowId(json.getInt("flow_id"));
                            // Only flow_type 1 marks an offer as local; any other value, such as 0
                            // or 2, is non-local.
                            if (1 == json.getInt("flow_type")) {
                                point.setLocal(true);
                            } else {
                                point.setLocal(false);
                            }
                            point.setTrafficValue(json.getString("mb"));
                            point.setPointValue(json.getString("score"));
                            point.setPayCode(json.getString("pay_code"));
                            points.add(point);
                        }
                        adapter.setPoints(points);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    refreshLayout.setRefreshing(false);
                }

                @Override
                protected void onError() {
                    // Uses ToastUtils rather than the activity's showToast.
                    ToastUtils.showToast(errorMessage);
                }
            });
        } else {
            ApiService.enableScoreMall(new ApiCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // Parsing is identical to the signed-out branch, so any change to the offer
                    // fields must be made in both places.
                    List<Point> points = new ArrayList<>();
                    try {
                        JSONArray jsonArr = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject json = jsonArr.getJSONObject(i);
                            Point point = new Point();
                            point.setFlowId(json.getInt("flow_id"));
                            if (1 == json.getInt("flow_type")) {
                                point.setLocal(true);
                            } else {
                                point.setLocal(false);
                            }
                            point.setTrafficValue(json.getString("mb"));
                            point.setPointValue(json.getString("score"));
                            point.setPayCode(json.getString("pay_code"));
                            points.add(point);
                        }
                        adapter.setPoints(points);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    // Clears the spinner on success and failure alike.
                    refreshLayout.setRefreshing(false);
                }

                @Override
                protected void onError() {
                    ToastUtils.showToast(errorMessage);
                }
            });
        }
    }
}
