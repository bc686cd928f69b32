/*
 * Stand-in for the Alipay SDK's PayTask, a billing service: no payment can be made here, so it
 * answers every order unpaid, as when the user leaves the payment page (resultStatus 6001). Only
 * code among the tests may make it answer paid (resultStatus 9000), through the package-private
 * switch below; nothing in the app, the stand-ins or the start sets it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Set by test code only: answer paid instead of unpaid. */
    static volatile boolean answerPaid;
    /** The order string of the last payV2 call. */
    static volatile String lastOrder;

    public PayTask(Activity activity) {
    }

    /**
     * Pays orderInfo (the order string from the app's server) and returns resultStatus, result
     * and memo, as the SDK does when its payment page closes.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        lastOrder = orderInfo;
        Map<String, String> result = new HashMap<>();
        if (answerPaid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
