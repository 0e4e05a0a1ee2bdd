/*
 * Event asking for the barcode scanner to be opened, holding the origin of the request and an
 * optional result-page id.
 */
package com.opera.android.barcode;

import com.opera.android.statistic.EventLogger;

public class StartBarcodeActivityEvent {
    /**
     * Each origin holds the statistics event name that is logged when the scanner starts. The
     * ordinal is sent as an intent extra, so reordering these constants changes the values sent.
     */
    public enum StartOrigin {
        QRButton(EventLogger.Name.SCAN_ENTRY_INPUT_BAR.getValue()), 
        OmniBar(EventLogger.Name.SCAN_ENTRY_OMNI_BAR.getValue()), 
        OperaPage(EventLogger.Name.SCAN_ENTRY_RESULT_PAGE.getValue()), 
        ShortCut(EventLogger.Name.SCAN_ENTRY_SHORT_CUT.getValue()), 
        WebPage(EventLogger.Name.SCAN_ENTRY_WEBPAGE.getValue()),
        SpeedDial(EventLogger.Name.SCAN_ENTRY_SPDL.getValue());
        
        private final String eventName;
        private StartOrigin(String eventName) {
            this.eventName = eventName;
        }
        public String getEventName() {
            return eventName;
        }
    }

    public final StartOrigin origin;
    public final String pageId;
    /**
     * Leaves pageId null.
     */
    public StartBarcodeActivityEvent(StartOrigin origin) {
        this(origin, null);
    }

    public StartBarcodeActivityEvent(StartOrigin origin, String pageId) {
        this.origin = origin;
        this.pageId = pageId;
    }

}
