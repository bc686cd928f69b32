package com.alipay.sdk.app;

/** Test-only access to the PayTask stand-in: makes it answer paid, and reads the order it got. */
public class PaySwitch {

    public static void answerPaid(boolean paid) {
        PayTask.answerPaid = paid;
    }

    public static String lastOrder() {
        return PayTask.lastOrder;
    }
}
