/*
 * Shows a purchase-records screen whose segmented control switches among three record fragments in
 * one container. initData must run before initView, because initView ends by adding the first tab
 * through the fragment manager that initData fetches. currentFragment holds the visible tab. Each
 * switch hides that tab in the same transaction that shows or adds the next one, then makes the
 * next one current, so only one tab is visible at a time.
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
import com.belretra.traffic.view.fragments.Records1Fragment;
import com.belretra.traffic.view.fragments.Records2Fragment;
import com.belretra.traffic.view.fragments.Records3Fragment;

/**
 * 消费记录
 */
public class PurchaseHistoryActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private FragmentManager fragmentManager;
    private Fragment currentFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase_history;
    }

    @Override
    protected void initData() {
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("消费记录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //选择器
        RadioButton radioButton = ((RadioButton) findViewById(R.id.button1));
        // The first button is checked before the group listener is attached at the next lines, so
        // no onCheckedChanged fires here. The first tab is then added once, by
        // initDefaultFragment, rather than a second time by showFragment.
        radioButton.setChecked(true);
        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented);
        segmented.setOnCheckedChangeListener(this);

        initDefaultFragment();
    }

    /**
     * Expects currentFragment set, which initDefaultFragment ensures. If the fragment returned for
     * the class is already in the manager, it is only unhidden, which keeps its views and state.
     * Otherwise it is added to the container. Either way the old tab is hidden rather than
     * removed.
     */
    private void showFragment(Class<?> c) {
        Fragment fragment = DensityUtil.createFragment(c);
        if (fragment.isAdded()) {
            Log.i(className, "Added");
            fragmentManager.beginTransaction().hide(currentFragment).show(fragment).commitAllowingStateLoss();
        } else {
            Log.i(className, "Not Added");
            fragmentManager.beginTransaction().hide(currentFragment).add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
        currentFragment = fragment;
    }

    private void initDefaultFragment() {
        Log.i(className, "initDefaultFragment");
        currentFragment = DensityUtil.createFragment(Records1Fragment.class);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A recreated screen gets back the tabs it showed; they go, as the tabs switched here are
        // DensityUtil's, so that one tab shows.
        for (Fragment restored : fragmentManager.getFragments()) {
            transaction.remove(restored);
        }
        transaction.add(R.id.fragment_container, currentFragment).commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Ids other than the three buttons are ignored and the current tab stays.
        switch (checkedId) {
            case R.id.button1:
                showFragment(Records1Fragment.class);
                break;
            case R.id.button2:
                showFragment(Records2Fragment.class);
                break;
            case R.id.button3:
                showFragment(Records3Fragment.class);
                break;
        }
    }
}
