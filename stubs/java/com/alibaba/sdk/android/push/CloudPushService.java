/*
 * Stand-in for the Alibaba cloud push service: it registers this device under a device id made
 * here and answers through the callback. No push message ever arrives.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.UUID;

public class CloudPushService {

    private String deviceId;
    private String account;

    public void register(Context context, CommonCallback callback) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(deviceId);
    }

    /** Binds this device to the app's account, so that pushes to it arrive here. */
    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        account = null;
        callback.onSuccess(deviceId);
    }

    /** The account bound to this device, or null. */
    public String getAccount() {
        return account;
    }
}
