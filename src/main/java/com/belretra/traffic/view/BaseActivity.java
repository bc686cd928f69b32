/*
 * Base for the app's screens. onCreate sets the subclass's layout, records the activity with
 * AppManager, locks the screen to portrait, builds a spinner dialog and registers this screen's
 * message handler in the shared list. It then runs the hooks initData, initView and afterInit in
 * that order. Subclasses supply getLayoutId and initView, and may override the other hooks and
 * handleUiMessage to receive messages. onDestroy undoes the registrations, and showLoading,
 * showProgress and dismissLoading work on one loader dialog held in progressDialog.
 */
package com.belretra.traffic.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.belretra.traffic.App;
import com.belretra.traffic.AppManager;
import com.belretra.traffic.client.BaseDialog;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.LoaderFactory;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.ToastUtils;

public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected App app;
    protected String className;

    private ImageView loadingImageView;
    private Animation loadingAnimation;
    protected Dialog loadingDialog;

    protected BaseDialog progressDialog = null;


    /**
     * dispatchMessage is overridden rather than handleMessage, so every message delivered to this
     * handler goes straight to handleUiMessage, and a Message callback or Handler.Callback is not
     * run.
     */
    protected UiMessageHandler messageHandler = new UiMessageHandler() {

        @Override
        public void dispatchMessage(Message msg) {
            handleUiMessage(msg);
        }
    };

    /**
     * The cast is unchecked: if the view has a different type, ClassCastException is thrown where
     * the result is assigned, not here.
     */
    protected <T extends View> T findView(int id) {
        return (T) super.findViewById(id);
    }

    protected void handleUiMessage(Message msg) {

    }

    protected void openActivity(Class<?> pClass) {
        startActivity(new Intent(this, pClass));
    }

    protected void openActivityWithExtras(Class<?> pClass, Bundle extras) {
        Intent intent = new Intent(this, pClass);
        intent.putExtras(extras);
        startActivity(intent);
    }

    protected abstract int getLayoutId();

    /**
     * A non-null message must be a String, because the cast throws ClassCastException for any
     * other type; null shows nothing.
     */
    protected void showToast(Object msg) {
        if (msg != null) {
            ToastUtils.showToast((String) msg);
        }
    }


    /**
     * Each call gets a new loader and overwrites progressDialog, so dismissLoading only reaches
     * the most recent one.
     */
    public void showLoading(String msg) {
        progressDialog = LoaderFactory.getLoader(this);
        progressDialog.setTitle(msg);
        progressDialog.show();

    }

    public void showProgress(String msg, int timeout, boolean cancelable) {
        progressDialog = LoaderFactory.getLoader(this);
        progressDialog.setTitle(msg);
        progressDialog.setTimeoutSeconds(timeout);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    protected void initData() {
    }

    protected abstract void initView();

    protected void afterInit() {

    }

    public void dismissLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Adds this activity's handler to the static list in UiMessageHandler, so broadcast and
     * dispatch from any screen reach it until unregisterMessageHandler runs.
     */
    protected void registerMessageHandler() {
        messageHandler.addHandler(messageHandler);
    }

    protected void unregisterMessageHandler() {
        // Pending messages are dropped before the handler leaves the list, so nothing already
        // queued reaches handleUiMessage after destruction.
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler.removeHandler(messageHandler);
    }

    public void initLoadingDialog() {
        View rootView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
        loadingImageView = (ImageView) rootView.findViewById(R.id.img_loading_dialog_content);
        loadingAnimation = AnimationUtils.loadAnimation(this,
                R.anim.load_animation);
        loadingDialog = new Dialog(this, R.style.MyDialog);
        loadingDialog.setContentView(rootView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so the hooks called at the end of onCreate can look up views.
        setContentView(getLayoutId());
        className = getClass().getSimpleName();
        app = (App) this.getApplication();
        context = this;
        AppManager.getInstance().addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initLoadingDialog();
        registerMessageHandler();
        // initData runs before initView, so a subclass can prepare fields, such as a fragment
        // manager, that its views then use.
        initData();
        initView();
        afterInit();
    }

    @Override
    protected void onDestroy() {
        // The loader is dismissed while the window still exists, because a dialog still showing
        // when the activity is destroyed leaks its window.
        dismissLoading();
        super.onDestroy();
        unregisterMessageHandler();
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, so ReLoginDialog is handed the activity
        // that is currently visible.
        ReLoginDialog.init(this);
    }

}
