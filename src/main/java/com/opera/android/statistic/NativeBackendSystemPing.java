/*
 * System-scope ping with a one-day period that builds no payload; since it skips the base
 * buildPayload, its records never switch to pending mode.
 */
package com.opera.android.statistic;

class NativeBackendSystemPing extends NativeBackendPing {

    public NativeBackendSystemPing() {
        super(1000 * 60 * 60 * 24); // 1 day
    }

    @Override
    protected String getPingName() {
        return "system";
    }

    @Override
    public synchronized void buildPayload() {
        payload = null;
    }
}
