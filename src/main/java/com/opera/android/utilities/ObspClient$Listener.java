package com.opera.android.utilities;

/**
 * Exactly one of these is called for each fetch, depending on the result callback.
 */
public interface ObspClient$Listener {
    void onError(int i, String str);

    void onSuccess(String str);
}
