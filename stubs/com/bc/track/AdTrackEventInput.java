/*
 * Stand-in for the report service of the bc ad library (absent from the sources): what a report
 * of a user action is about.
 */
package com.bc.track;

import com.bc.loader.AdInfo;

public class AdTrackEventInput {
    public AdInfo adInfo;
}
