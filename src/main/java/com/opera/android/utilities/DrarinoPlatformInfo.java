/*
 * Answers platform queries by string key, using the context it was built with. String keys map to
 * DeviceInfoUtils, UserAgent or DrarinoUtils lookups, and one long key reads a value from the
 * Bream VM. Boolean and int queries always answer false and 0. Unknown keys give null for strings
 * and 0 for longs.
 */
package com.opera.android.utilities;

import android.content.Context;

import com.opera.android.bream.Bream;
import com.opera.android.browser.obml.Platform$PlatformInfoImpl;
import com.opera.android.browser.obml.UserAgent;

public class DrarinoPlatformInfo implements Platform$PlatformInfoImpl {
    private final Context context;

    public DrarinoPlatformInfo(Context context) {
        this.context = context;
    }

    @Override
    public String a(String key) {
        String value = null;
        // Keys match exactly and case-sensitively; a null key throws NullPointerException from
        // equals.
        if (key.equals("Campaign")) {
            value = DeviceInfoUtils.f(this.context);
        } else if (key.equals("IMEI")) {
            value = DeviceInfoUtils.h(this.context);
        } else if (key.equals("IMSI")) {
            value = DeviceInfoUtils.k(this.context);
        } else if (key.equals("MAC")) {
            value = DeviceInfoUtils.n(this.context);
        } else if (key.equals("ChannelId")) {
            value = DeviceInfoUtils.e(this.context);
        } else if (key.equals("DrarinoID")) {
            value = DeviceInfoUtils.b(this.context);
        } else if (key.equals("NativeIdentifier")) {
            // The concatenation of the DrarinoID and IMEI values.
            value = DeviceInfoUtils.b(this.context) + DeviceInfoUtils.h(this.context);
        } else if (key.equals("ExtraUA")) {
            value = UserAgent.a();
        } else if (key.equals("NativeSignature")) {
            value = DrarinoUtils.b();
        }
        return value;
    }

    @Override
    public long d(String key) {
        if (key.equals("webpageMobileDataCount")) {
            // Only this key reaches the Bream VM, so Bream.instance and its vmEntry must already
            // be set when it is asked for.
            return Bream.instance.vmEntry.X(3);
        }
        return 0;
    }

    @Override
    public boolean c(String key) {
        return false;
    }

    @Override
    public int b(String key) {
        return 0;
    }
}
