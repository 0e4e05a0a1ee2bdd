package com.opera.android.browser;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that a page asks for: the host creates it when it can be shown, and cancels it when the
 * page goes away first.
 */
public interface DialogRequest {
    Dialog createDialog(Context context);

    void cancel();
}
