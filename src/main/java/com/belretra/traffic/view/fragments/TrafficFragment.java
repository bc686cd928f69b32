/*
 * Shows the traffic packages of the host RechargeActivity in a three-column grid and starts a
 * local or national purchase of the selected one. The host calls nothing here directly; onAttach
 * hands it mHandler, and messages posted to it run setData, which rebuilds the adapter from the
 * shared RechargeActivity.trafficList. Both buy buttons check the host's phone number, then the
 * login state, then the bound account, and only then open PayActivity with the chosen package.
 * Selection state lives in trafficPay, written by setData and by taps in the grid, and read by the
 * buy buttons.
 */
package com.belretra.traffic.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.view.activities.RechargeActivity;
import com.belretra.traffic.adapter.DividerItemDecoration;
import com.belretra.traffic.adapter.TrafficAdapter;
import com.belretra.traffic.bean.Traffic;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.BindTelActivity;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.PayActivity;

import java.util.ArrayList;

/**
 * Shows traffic packages in a three-column grid and starts a local or national purchase. The data
 * arrives through mHandler, which is handed to RechargeActivity in onAttach.
 */
public class TrafficFragment extends Fragment
{

    private Button btn_local_buy, btn_national_buy;
    private LinearLayout ll_local, ll_national;
    public TextView tv_local_discount_price, tv_national_discount_price;
    private View line1;

    private RecyclerView mRecyclerView;
    public TrafficAdapter adapter;
    public Traffic trafficPay;

    /**
     * Set in onAttach; the buy buttons read its phoneNumber each time they are clicked, so they
     * always use the host's current value.
     */
    private RechargeActivity mActivity;

    public static TrafficFragment newInstance() {
        return new TrafficFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RechargeActivity, since any other context fails this cast. mHandler is a
        // field initialised at construction, so it is already set when handed over here.
        mActivity = (RechargeActivity) context;
        mActivity.setTrafficHandler(mHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_traffic, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // Three packages per row; setHasFixedSize above is valid because the grid's own size does
        // not depend on how many items the adapter holds.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        tv_local_discount_price = (TextView) rootView.findViewById(R.id.tv_local_discount_price);
        tv_national_discount_price = (TextView) rootView.findViewById(R.id.tv_national_discount_price);

        line1 = rootView.findViewById(R.id.v_line1);
        ll_local = (LinearLayout) rootView.findViewById(R.id.ll_local);
        ll_national = (LinearLayout) rootView.findViewById(R.id.ll_national);

        btn_local_buy = (Button) rootView.findViewById(R.id.btn_local_buy);
        // Checks run in a fixed order: a bad phone number stops with a toast and opens nothing, a
        // logged-out user goes to LoginActivity, a user with no account goes to BindTelActivity,
        // and only then is PayActivity opened.
        btn_local_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.isMobileNumber(mActivity.phoneNumber)) {
                    ToastUtils.showToast(getString(R.string.phone_num_error));
                    return;
                }
                Intent intent = new Intent();
                if (!App.getInstance().isLoggedIn()) {
                    intent.setClass(getActivity(), LoginActivity.class);
                } else {
                    String userAccount = App.getInstance().getLoginUser().getUserAccount();
                    // An account that is null or empty counts as no bound phone, so the user is
                    // sent to bind one before paying.
                    if ((null == userAccount) || ("".equals(userAccount))) {
                        intent.setClass(getActivity(), BindTelActivity.class);
                        ToastUtils.showToast("充值功能需要先绑定手机号");
                    } else {
                        intent.setClass(getActivity(), PayActivity.class);
                        Bundle bundle = new Bundle();
                        // The flag tells PayActivity which price applies: "1" here for local, "2"
                        // in the national handler; pay_type is 0 in both.
                        bundle.putString("traffic_flag", "1");
                        bundle.putString("phone_num", mActivity.phoneNumber);
                        // trafficPay is the package set by setData(true) or tapped last in the
                        // grid, whichever happened later.
                        bundle.putSerializable("traffic", trafficPay);
                        bundle.putInt("pay_type", 0);
                        intent.putExtras(bundle);
                    }
                }
                startActivity(intent);
            }
        });

        btn_national_buy = (Button) rootView.findViewById(R.id.btn_national_buy);
        btn_national_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.isMobileNumber(mActivity.phoneNumber)) {
                    ToastUtils.showToast(getString(R.string.phone_num_error));
                    return;
                }
                Intent intent = new Intent();
                if (!App.getInstance().isLoggedIn()) {
                    intent.setClass(getActivity(), LoginActivity.class);
                } else {
                    // An empty account opens BindTelActivity here without the toast the local
                    // button shows; a null account passes this test and is caught by the second
                    // check below.
                    if ("".equals(App.getInstance().getLoginUser().getUserAccount()))
                        intent.setClass(getActivity(), BindTelActivity.class);
                    else {
                        String userAccount = App.getInstance().getLoginUser().getUserAccount();
                        if ((null == userAccount) || ("".equals(userAccount))) {
                            intent.setClass(getActivity(), BindTelActivity.class);
                        } else {
                            intent.setClass(getActivity(), PayActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("traffic_flag", "2");
                            bundle.putString("phone_num", mActivity.phoneNumber);
                            bundle.putSerializable("traffic", trafficPay);
                            bundle.putInt("pay_type", 0);
                            intent.putExtras(bundle);
                        }
                    }
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Created with the fragment, so it is ready before onAttach hands it out. Overriding
     * dispatchMessage means every message comes here directly, whatever handleMessage or callback
     * it carries.
     */
    public Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            // 1020 builds the grid with prices shown and 1021 without; any other what value is
            // ignored.
            switch (msg.what) {
                case 1020:
                    setData(true);
                    break;
                case 1021:
                    setData(false);
                    break;
            }
        }
    };


    /**
     * Each call makes a new adapter and listener, dropping the old ones, so a second message
     * rebuilds the grid from scratch. The views bound in onViewCreated must already exist when a
     * message arrives.
     */
    public void setData(boolean isShowPrice) {
        adapter = new TrafficAdapter(getActivity(), new ArrayList<Traffic>(),
                isShowPrice);
        mRecyclerView.setAdapter(adapter);
        adapter.setListener(new TrafficAdapter.OnTrafficSelectListener() {
            @Override
            public void onTrafficSelect(Traffic traffic) {
                // A tap changes both price labels but only the local row's visibility; the
                // national row keeps whatever setData last set.
                trafficPay = traffic;
                tv_local_discount_price.setText(traffic.getDiscountPriceLocal());
                tv_national_discount_price.setText(traffic.getDiscountPriceNational());
                if ((null != traffic.getDiscountPriceLocal()) && (!"".equals(traffic.getDiscountPriceLocal()))
                        && (!"null".equals(traffic.getDiscountPriceLocal()))) {
                    ll_local.setVisibility(View.VISIBLE);
                } else {
                    ll_local.setVisibility(View.GONE);
                }
            }
        });

        // The adapter starts empty and is filled from the shared RechargeActivity.trafficList.
        adapter.setTrafficList(RechargeActivity.trafficList);
        // With prices shown, the separator and national row appear and the first package is
        // preselected, so a buy works before any tap.
        if (isShowPrice) {
            line1.setVisibility(View.VISIBLE);
            ll_national.setVisibility(View.VISIBLE);

            // This reads index 0, so RechargeActivity.trafficList must hold at least one package
            // when message 1020 is handled.
            trafficPay = RechargeActivity.trafficList.get(0);
            tv_local_discount_price.setText(trafficPay.getDiscountPriceLocal());
            tv_national_discount_price.setText(trafficPay.getDiscountPriceNational());

            // The local row shows only when the local price is non-null, non-empty and not the
            // text "null", the same rule the tap listener uses.
            if ((null != trafficPay.getDiscountPriceLocal()) && (!"".equals(trafficPay.getDiscountPriceLocal()))
                    && (!"null".equals(trafficPay.getDiscountPriceLocal()))) {
                ll_local.setVisibility(View.VISIBLE);
            } else {
                ll_local.setVisibility(View.GONE);
            }
        } else {
            // Without prices both rows and the separator are hidden, while trafficPay keeps its
            // earlier value until a package is tapped.
            line1.setVisibility(View.GONE);
            ll_national.setVisibility(View.GONE);

            ll_local.setVisibility(View.GONE);
        }
    }

}
