/*
 * Stand-in for the Alipay secure-pay client, which hands an order to the installed Alipay app's
 * payment service and reports its answer. Payment is not rebuilt: every order is answered unpaid
 * (status 6001, cancelled), in the client's "key={value};..." result form, as the message "what"
 * on the caller's handler.
 */
package com.opera.android.pay.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

    public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
        handler.obtainMessage(what, "resultStatus={6001};memo={unpaid};result={}").sendToTarget();
        return true;
    }
}
