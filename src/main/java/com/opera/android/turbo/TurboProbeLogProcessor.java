package com.opera.android.turbo;

/** For processing log message specified by identifier in first segment of that message. **/
interface TurboProbeLogProcessor {
    /**
     * Returns true only when the first segment matched this processor's tag and the message was
     * handled.
     */
    public boolean process(String[] segments);
}
