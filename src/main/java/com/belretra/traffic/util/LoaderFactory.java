package com.belretra.traffic.util;

import android.content.Context;

import com.belretra.traffic.client.BaseDialog;

/**
 * Makes the loading dialog that BaseActivity.showLoading and showProgress show.
 */
public class LoaderFactory {

    public static BaseDialog getLoader(Context context) {
        return new BaseDialog.ProcessDialog(context);
    }
}
