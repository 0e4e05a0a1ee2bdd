package com.opera.android.statistic;

/**
 * Base for pings on a fixed one-day period. lastSendTime starts at 0, so the first check passes.
 */
public abstract class PeriodJSONPing extends Ping {
    protected long lastSendTime;
    protected int failCount;

    @Override
    public void onFailure() {
        // Only onSuccess resets the count, so after six failures in a row shouldSend stays false.
        failCount++;
    }

    @Override
    public void onSuccess() {
        lastSendTime = System.currentTimeMillis();
        failCount = 0;
    }

    // Sends at most once a day and gives up after too many failures
    @Override
    public boolean shouldSend() {
        return System.currentTimeMillis() - lastSendTime >= 86400000L && failCount <= 5;
    }
}
