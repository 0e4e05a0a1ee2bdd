package com.opera.android.browser.obml;

/**
 * Hook set through SystemInfo.setSpecialProtocolHandler. Returning true stops link handling there.
 */
public interface SystemInfo$SpecialProtocolHandler {

    /**
     * @param view    obml view
     * @param address url to handle
     * @return {@code true} for successful handling (will not continue), else
     *         {@code false}
     */
    boolean canHandle(OBMLView view, String address);
}
