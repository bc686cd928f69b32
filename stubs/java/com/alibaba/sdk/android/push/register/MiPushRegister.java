/*
 * Stand-in for the Xiaomi push channel of the Alibaba push SDK: there is no Xiaomi channel here,
 * so registering does nothing.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {

    public static void register(Context context, String appId, String appKey) {
    }
}
