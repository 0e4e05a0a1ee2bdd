package com.opera.android.turbo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Takes the log lines that the turbo service sends ("<TAG> <name> [values...]", separated by
 * spaces) and hands each to the first processor that accepts its tag.
 */
class TurboProbeLogger {
    private final TurboProbeLogProcessor[] processors = new TurboProbeLogProcessor[] {
            new TurboProbeInfoLogProcessor(), new TurboProbeErrorLogProcessor() };

    /**
     * Returns false when the line is empty or no processor takes it.
     */
    public boolean log(String message) {
        if (message == null || message.trim().length() == 0) {
            return false;
        }
        String[] segments = message.trim().split(" +");
        for (TurboProbeLogProcessor processor : processors) {
            if (processor.process(segments)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The network the probe ran on: its type, with the subtype for mobile networks, such as
     * "WIFI" or "MOBILE/LTE"; "NONE" without a connection.
     */
    public static String getProbeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return subtype == null || subtype.length() == 0 ? info.getTypeName() : info.getTypeName() + "/" + subtype;
    }
}
