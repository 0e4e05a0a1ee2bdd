package com.opera.android.adfilter;

import com.opera.android.OpThemedToast;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

/**
 * Shows the one-time ad filter toast; showFirstTimeBlockToast posts it to the UI thread.
 */
class AdFilterManager$1 implements Runnable {
    final AdFilterManager manager;

    AdFilterManager$1(AdFilterManager adFilterManager) {
        this.manager = adFilterManager;
    }

    @Override
    public void run() {
        OpThemedToast.makeText(SystemUtil.getActivity(), R.string.ad_filter_toast, 0).show();
    }
}
