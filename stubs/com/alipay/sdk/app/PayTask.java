// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask: the real SDK is not served by any
// registry. Every payment answers unpaid, as the SDK does when the user leaves without paying,
// unless a test sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String UNPAID = "resultStatus={6001};memo={not paid};result={}";

    private static volatile String sAnswer = UNPAID;
    private static volatile String sLastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** For tests only: the SDK's answer to the following payments; null brings back unpaid. */
    public static void setAnswerForTest(String answer) {
        sAnswer = answer != null ? answer : UNPAID;
    }

    /** The order info that the last payment was asked for. */
    public static String getLastOrderInfo() {
        return sLastOrderInfo;
    }

    /**
     * Answers in the SDK's result format, by default with status 6001 (not paid, left by the user)
     * and no result section.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        // The real PayTask.pay shows the Alipay payment screen and blocks until it closes; this
        // stub shows nothing and returns at once.
        sLastOrderInfo = orderInfo;
        return sAnswer;
    }
}
