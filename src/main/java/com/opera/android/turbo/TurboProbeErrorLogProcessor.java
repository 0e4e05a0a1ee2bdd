/*
 * Handles probe log lines whose first segment is ERROR. It sends segments[1] as the TURBO event
 * name to EventLogger, with a JSON string of context and device info as the value. shouldLog
 * decides which names are actually sent.
 */
package com.opera.android.turbo;

import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboProbeErrorLogProcessor implements TurboProbeLogProcessor {

    private static final String[] errorNames = new String[] { "turboParseFail", "turboSeriviceCrash" };

    private JSONObject buildDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put(DeviceInfoUtils.getContextInfoKey(), DeviceInfoUtils.getContextInfo(SystemUtil.getContext()));
            info.put(DeviceInfoUtils.getDeviceInfoKey(), DeviceInfoUtils.getDeviceInfo());
        } catch (JSONException e) {
        }
        return info;
    }

    /**
     * Returns false for any name in errorNames and true otherwise; shouldLog negates the result.
     */
    private boolean isReportable(String name) {
        for (String errorName : errorNames) {
            if (errorName.equals(name))
                return false;
        }
        return true;
    }

    private void logError(String[] segments) {
        if (shouldLog(segments)) { // listed errors are always logged, others only with full logging enabled
            Map<String, String> info = new HashMap<String, String>();
            info.put(DeviceInfoUtils.getEventKey(SystemUtil.getContext()), buildDeviceInfo().toString());
            EventLogger.logEventWithValue(EventLogger.Scope.TURBO, segments[1], info);
        }
    }

    private boolean shouldLog(String[] segments) {
        return DeviceInfoUtils.isFullLoggingEnabled(SystemUtil.getContext()) || !isReportable(segments[1]);
    }

    public boolean process(String[] segments) {
        // At least two segments are required so that segments[1] exists; true means the line was
        // handled, even when shouldLog drops it.
        if (segments.length >= 2 && segments[0].equals("ERROR")) {
            logError(segments);
            return true;
        }
        return false;
    }
}
