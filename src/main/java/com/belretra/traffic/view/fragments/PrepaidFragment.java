/*
 * Shows the recharge packages of RechargeActivity in a three-column grid and sends the chosen one
 * to payment. The fragment registers mHandler with the host in onAttach. The host then posts 1022
 * or 1023, and setData rebuilds the adapter from the shared prepaidList, either preselecting the
 * first package and showing the pay controls or hiding them. Picking a row stores it in prepaidPay
 * and updates the amount text. The pay button checks the host's phone number, then login, then a
 * bound account before it opens PayActivity with the package.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belretra.traffic.App;
import com.belretra.traffic.view.activities.RechargeActivity;
import com.belretra.traffic.adapter.PrepaidAdapter;
import com.belretra.traffic.bean.Prepaid;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.PayResult;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.activities.BindTelActivity;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.PayActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * 套餐界面
 */
public class PrepaidFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private PrepaidAdapter adapter;
    /**
     * The package that the pay button sends to PayActivity. It is set by preselection or by
     * tapping a row, and stays null until one of these happens.
     */
    public Prepaid prepaidPay;
    private TextView tv_actually_paying;
    private Button btn_pay;
    private RechargeActivity mActivity;
    private String price = "";
    private boolean isAvailable;

    /**
     * 支付结果
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * RechargeActivity receives this handler in onAttach. 1022 rebuilds the list with purchasing
     * enabled, and 1023 rebuilds it with purchasing disabled.
     */
    public Handler mHandler = new Handler() {
        // Overriding dispatchMessage handles every message here directly. The no-argument Handler
        // is bound to the looper of the thread that creates the fragment.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1022:
                    setData(true);

                    break;
                case 1023:
                    setData(false);
                    break;
                case SDK_PAY_FLAG: {
                    // msg.obj must be a Map<String, String> of result fields; any other object
                    // throws ClassCastException at this cast.
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    payResult.parseResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                    }


                    break;
                }
            }
        }
    };

    public static PrepaidFragment newInstance() {
        return new PrepaidFragment();
    }

    /**
     * Builds a new adapter on every call, so any earlier selection is lost. Rows come from
     * RechargeActivity.prepaidList, which is shared with the activity.
     */
    private void setData(boolean isAvailable) {
        // A new adapter starts with no selection, but prepaidPay keeps its old value until a
        // preselection or a tap replaces it.
        adapter = new PrepaidAdapter(getActivity(), new ArrayList<>(), isAvailable);
        mRecyclerView.setAdapter(adapter);
        adapter.setListener(new PrepaidAdapter.OnPrepaidSelectListener() {
            @Override
            public void onPrepaidSelect(Prepaid prepaid) {
                prepaidPay = prepaid;
                String text = String.format(getString(R.string.actually_paying), prepaid.getDiscountMoney());
                tv_actually_paying.setText(text);
                price = prepaid.getDiscountMoney();
                btn_pay.setEnabled(true);
            }
        });
        adapter.setPrepaids(RechargeActivity.prepaidList);
        if(isAvailable) {
            // Preselects the first package, so prepaidList must hold at least one entry when 1022
            // arrives; get(0) on an empty list throws IndexOutOfBoundsException.
            setDefaultCheckedBill(0);
            tv_actually_paying.setVisibility(View.VISIBLE);
            btn_pay.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the amount and the button but keeps their space in the layout.
            tv_actually_paying.setVisibility(View.INVISIBLE);
            btn_pay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * position is an index into RechargeActivity.prepaidList and must be in range.
     */
    private void setDefaultCheckedBill(int position) {
        // Sets the same fields as a tap, and also passes position to the adapter so that the
        // preset row is marked as selected.
        prepaidPay = RechargeActivity.prepaidList.get(position);
        String text = String.format(getActivity().getResources().getString(R.string.actually_paying), prepaidPay.getDiscountMoney());
        tv_actually_paying.setText(text);
        price = prepaidPay.getDiscountMoney();
        btn_pay.setEnabled(true);
        adapter.setSelectedPosition(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be RechargeActivity. Any other activity throws ClassCastException here.
        mActivity = (RechargeActivity)context;

        // setData uses views bound in onViewCreated, so the host must post 1022 or 1023 only after
        // the view exists; an earlier message would reach a null mRecyclerView.
        mActivity.setPrepaidHandler(mHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prepaid, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // Three packages per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        tv_actually_paying = view.findViewById(R.id.tv_actually_paying);
        btn_pay = view.findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: a valid phone number from the host, then login, then a
                // bound account. The first one that fails decides which screen opens, or shows
                // only a toast.
                if(!StringUtils.isMobileNumber(mActivity.phoneNumber)) {
                    ToastUtils.showToast(getString(R.string.phone_num_error));
                }
                else {
                    Intent intent = new Intent();
                    if(!App.getInstance().isLoggedIn()) {

                        intent.setClass(getActivity(), LoginActivity.class);
                        getActivity().startActivity(intent);
                    } else {

                        String userAccount = App.getInstance().getLoginUser().getUserAccount();
                        // A null or empty account opens BindTelActivity with a toast instead of
                        // payment.
                        if(userAccount == null || "".equals(userAccount) ) {

                            intent.setClass(getActivity(), BindTelActivity.class);
                            ToastUtils.showToast("充值功能需要先绑定手机号");
                        } else {
                            intent.setClass(getActivity(), PayActivity.class);
                            Bundle bundle = new Bundle();
                            // PayActivity receives the phone number, the selected package as a
                            // Serializable, and pay_type 1.
                            bundle.putString("phone_num", mActivity.phoneNumber);
                            bundle.putSerializable("prepaid", prepaidPay);
                            bundle.putInt("pay_type", 1);
                            intent.putExtras(bundle);
                        }


                        // Starts whichever screen was chosen above, either binding or payment.
                        getActivity().startActivity(intent);

                    }

                }
            }
        });
    }
}
