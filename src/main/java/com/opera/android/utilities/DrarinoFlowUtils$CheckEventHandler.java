/*
 * Receives application, connectivity and tab-loading events for DrarinoFlowUtils and drives its
 * reminders through that class's static flags and accessor methods. Readiness is recorded first. A
 * connectivity change updates onWifi and may show reminder type 3 once per month. Each counted
 * load raises the shared loadCount that the monthly and threshold checks test.
 */
package com.opera.android.utilities;

import com.opera.android.ApplicationReadyEvent;
import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.browser.TabLoadingStateChangedEvent;

class DrarinoFlowUtils$CheckEventHandler {
    final DrarinoFlowUtils outerInstance;

    DrarinoFlowUtils$CheckEventHandler(DrarinoFlowUtils drarinoFlowUtils) {
        this.outerInstance = drarinoFlowUtils;
    }

    public void onApplicationReady(ApplicationReadyEvent event) {
        DrarinoFlowUtils.appReady = true;
    }

    public void onConnectivityChanged(ConnectivityChangedEvent event) {
        if (event.c) {
            boolean nowOnWifi = DeviceInfoUtils.G(SystemUtil.b());
            // Shows the reminder only when onWifi was true and the new value is false, the app is
            // ready, compression is off and the wifi key is due this month; marking the key then
            // blocks repeats until the month key changes.
            if (DrarinoFlowUtils.appReady && DrarinoFlowUtils.onWifi && !nowOnWifi && !DrarinoFlowUtils.isCompressionEnabled() && DrarinoFlowUtils.access$1300(this.outerInstance, "remind_month_wifi")) {
                DrarinoFlowViewHelper.a(3);
                DrarinoFlowUtils.access$1800(this.outerInstance, "remind_month_wifi");
            }
            // Updated whether or not a reminder fired, so the next change compares against the
            // latest value.
            DrarinoFlowUtils.onWifi = nowOnWifi;
        }
    }

    public void onTabLoadingStateChanged(TabLoadingStateChangedEvent event) {
        // A load counts only when event.b is false and UrlUtils.j is false for the tab; the checks
        // that follow act only when the count is exactly 5 or 10.
        if (!UrlUtils.j(event.a.L()) && !event.b) {
            DrarinoFlowUtils.loadCount = DrarinoFlowUtils.loadCount + 1;
            this.outerInstance.checkMonthlyReminder();
            this.outerInstance.checkThresholdReminder();
        }
    }
}
