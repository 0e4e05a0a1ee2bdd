/*
 * Crash statistics event that adds four counters (native and Java crash counts, native and Java
 * report counts) to the base event's JSON.
 */
package com.opera.android.statistics;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StatsEvent;

public class EventCrash extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private int nativeNum;
    private int  javaNum;
    private int  javaReportNum;
    private int  nativeReportNum;

    /**
     * The report counts come in native-then-Java order, unlike the field declarations.
     */
    public EventCrash(int nativeNum, int javaNum, int nativeReportNum, int javaReportNum) {
        super("crash");
        this.nativeNum = nativeNum;
        this.javaNum = javaNum;
        this.javaReportNum = javaReportNum;
        this.nativeReportNum = nativeReportNum;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject result = super.toJson();
            result.put("native_num", nativeNum);
            result.put("java_num", javaNum);
            result.put("java_report_num", javaReportNum);
            result.put("native_report_num", nativeReportNum);
            return result;
        } catch (JSONException ignored) {
            // A null result makes DrarinoStatsReporter drop the event.
            return null;
        }
    }

    @Override
    public boolean isTimeless() {
        return true;
    }
}
