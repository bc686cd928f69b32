/*
 * Each fragment supplies a layout id and an initView(); onCreateView inflates it into rootView and
 * then runs init(), initView() and loadData() in that order, so all three can use bindView. The
 * visibility hint can arrive before onCreateView, so lazyLoad() may run while rootView is still
 * null.
 */
package com.belretra.traffic.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belretra.traffic.util.ToastUtils;

/**
 * Base of the app's fragments: it inflates loadViewLayout(), then runs init(), initView() and
 * loadData(), keeps isVisible and calls lazyLoad() each time the fragment is shown to the user.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected boolean isVisible;

    protected abstract int loadViewLayout();

    protected abstract void initView();

    protected void init() {
    }

    protected void loadData() {
    }

    protected void lazyLoad() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(loadViewLayout(), container, false);
        init();
        initView();
        loadData();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    /**
     * This works only after onCreateView has set rootView; an earlier call fails because rootView
     * is still null.
     */
    protected View bindView(int id) {
        return rootView.findViewById(id);
    }

    public Context getMContext() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity();
    }

    protected void showMsg(String msg) {
        ToastUtils.showToast(msg);
    }
}
