/*
 * Builds the SMS intent that shareBySms uses from API 19 on: a plain-text SEND intent with the
 * body as its text extra, limited to the default SMS app's package.
 */
package com.opera.android.onekeyshare;

import android.annotation.TargetApi;
import android.content.Intent;
import android.provider.Telephony;

import com.opera.android.utilities.SystemUtil;

@TargetApi(19)
class ShareProxy$SendShareText
{
    final Intent intent;

    ShareProxy$SendShareText(String s)
    {
        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s);
        intent.setPackage(Telephony.Sms.getDefaultSmsPackage(SystemUtil.getContext()));
    }
}
