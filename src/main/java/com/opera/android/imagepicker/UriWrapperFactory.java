/*
 * Picks the FileProvider wrapper from API 16 on, except for the manufacturer excluded in
 * supportsNormalUri, which gets the external storage wrapper.
 */
package com.opera.android.imagepicker;

import android.os.Build;
import android.text.TextUtils;

class UriWrapperFactory {
    static UriWrapper create(String name) {
        return supportsNormalUri() ? new NormalUriWrapper(name) : new SdcardUriWrapper(name);
    }

    private static boolean supportsNormalUri() {
        return ImagePicker.sdkAtLeast16 && !TextUtils.equals(Build.MANUFACTURER, "HTC");
    }
}
