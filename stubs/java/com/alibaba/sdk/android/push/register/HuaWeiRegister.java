/*
 * Stand-in for the Huawei push channel of the Alibaba push SDK: there is no Huawei channel here,
 * so registering does nothing.
 */
package com.alibaba.sdk.android.push.register;

import android.app.Application;

public class HuaWeiRegister {

    public static void register(Application application) {
    }
}
