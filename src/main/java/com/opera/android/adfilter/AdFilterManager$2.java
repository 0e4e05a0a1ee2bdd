package com.opera.android.adfilter;

import com.opera.android.utilities.SystemUtil;

/**
 * Reads blockCount when it runs, not when it was posted.
 */
class AdFilterManager$2 implements Runnable {
    final AdFilterManager manager;

    AdFilterManager$2(AdFilterManager adFilterManager) {
        this.manager = adFilterManager;
    }

    @Override
    public void run() {
        SystemUtil.getActivity().showAdFilterNotice(this.manager.blockCount);
    }
}
