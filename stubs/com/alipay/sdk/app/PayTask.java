// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask: the real SDK is not served by any
// registry. Every payment answers unpaid, as the SDK does when the user leaves without paying.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Answers in the SDK's result format with status 6001 (not paid, left by the user) and no
     * result section.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={not paid};result={}";
    }
}
