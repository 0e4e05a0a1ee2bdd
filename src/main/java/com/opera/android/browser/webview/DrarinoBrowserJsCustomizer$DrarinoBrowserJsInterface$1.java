/*
 * Runnable posted to the main thread when page script calls enableTurbo; when run, it passes the
 * requested flag to WebPassManager's setOffRoadMode with null as the second argument.
 */
package com.opera.android.browser.webview;

import com.opera.android.webpass.WebPassManager;

class DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$1 implements Runnable {
    final DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface;
    final boolean enabled;

    DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface$1(
        DrarinoBrowserJsCustomizer$DrarinoBrowserJsInterface jsInterface,
        boolean enabled) {
        this.jsInterface = jsInterface;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        WebPassManager.getInstance().setOffRoadMode(enabled, null);
    }
}
