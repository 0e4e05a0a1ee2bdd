/*
 * Reports whether the build's distribution_source string resource equals the literal
 * "androidmarket".
 */
package com.opera.android;

import android.content.Context;

import com.drarino.browser.R;

public class OperaBuildConfig {
    public static boolean isAndroidMarketBuild(Context context) {
        return context.getResources().getString(R.string.distribution_source).equals("androidmarket");
    }
}
