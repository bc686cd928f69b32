/*
 * Coupon screen with three segmented tabs (unused, used and expired) that swap fragments in one
 * container. initData takes the fragment manager, and initView checks the first tab and shows the
 * unused-coupon fragment. Each tab change hides the current fragment and shows or adds the chosen
 * one, tracking the visible fragment in mCurrentFragment.
 */
package com.belretra.traffic.view.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.DensityUtil;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.segmented.SegmentedGroup;
import com.belretra.traffic.view.fragments.CouponExpiredFragment;
import com.belretra.traffic.view.fragments.CouponUnusedFragment;
import com.belretra.traffic.view.fragments.CouponUsedFragment;

public class CouponActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private Fragment mCurrentFragment;
    private FragmentManager mFragmentManager;

    /**
     * isAdded decides between showing the fragment again and adding it to the container, so an
     * instance that is already attached is not added twice. The current fragment is hidden either
     * way, and mCurrentFragment is updated last so the next switch hides this one.
     */
    private void switchFragment(Class<?> pClass) {
        Fragment fragment = DensityUtil.createFragment(pClass);
        if (fragment.isAdded()) {
            Log.i(className, "Added");
            // commitAllowingStateLoss lets a switch commit even after state has been saved, at the
            // cost of that change not being restored.
            mFragmentManager.beginTransaction().hide(mCurrentFragment).show(fragment).commitAllowingStateLoss();
        } else {
            Log.i(className, "Not Added");
            mFragmentManager.beginTransaction().hide(mCurrentFragment).add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
        mCurrentFragment = fragment;
    }

    private void initDefaultFragment() {
        Log.i(className, "initDefaultFragment");
        mCurrentFragment = DensityUtil.createFragment(CouponUnusedFragment.class);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // A recreated screen gets back the tabs it showed; they go, as the tabs switched here are
        // DensityUtil's, so that one tab shows.
        for (Fragment restored : mFragmentManager.getFragments()) {
            transaction.remove(restored);
        }
        transaction.add(R.id.fragment_container, mCurrentFragment).commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_coupon;
    }

    @Override
    protected void initData() {
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("优惠券");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RadioButton radioButton1 = (RadioButton) findViewById(R.id.button1);
        // The first tab is checked before the listener is attached, so this does not trigger
        // switchFragment; initDefaultFragment then shows the matching fragment.
        radioButton1.setChecked(true);

        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented);
        segmented.setOnCheckedChangeListener(this);
        initDefaultFragment();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Fires only when the checked button changes, so tapping the tab already shown does
        // nothing; unknown ids are ignored.
        switch (checkedId) {
            case R.id.button1:
                switchFragment(CouponUnusedFragment.class);
                break;
            case R.id.button2:
                switchFragment(CouponUsedFragment.class);
                break;
            case R.id.button3:
                switchFragment(CouponExpiredFragment.class);
                break;
        }
    }
}
