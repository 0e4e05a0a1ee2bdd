package com.opera.android.downloads;

import com.c.a.a_2;
import com.c.a.d;

/**
 * Listener added to the animation group; b dismisses the dialog.
 */
class PCSDownloadConfirmDialog$1 extends d {
    final PCSDownloadConfirmDialog dialog;

    PCSDownloadConfirmDialog$1(PCSDownloadConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void b(a_2 animator) {
        this.dialog.dismiss();
    }
}
