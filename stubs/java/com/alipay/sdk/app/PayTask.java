// Stand-in for the Alipay SDK's PayTask: no Alipay here, so pay() answers "user cancelled" (6001, not paid).
// Only a test may make it answer paid (9000), through answerPaidForTest.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean answerPaid = false;

    public PayTask(Activity activity) {
    }

    /** Test-only: makes pay() answer paid (true) or cancelled (false, the default). Nothing in the app calls it. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Answers in the form resultStatus={...};memo={...};result={...}. */
    public String pay(String payInfo) {
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
