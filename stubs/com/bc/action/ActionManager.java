/*
 * Stand-in for the report service of the bc ad library (absent from the sources), which sends
 * user actions on ads to the ad server. There is no ad server here, so nothing is sent.
 */
package com.bc.action;

import android.content.Context;

import com.bc.track.AdTrackEventInput;

import java.util.HashMap;

public class ActionManager {
    private static final ActionManager instance = new ActionManager();

    public static ActionManager getInstance() {
        return instance;
    }

    public void report(Context context, int eventCode, HashMap params) {
    }

    public void reportAction(Context context, int eventCode, AdTrackEventInput input) {
    }
}
