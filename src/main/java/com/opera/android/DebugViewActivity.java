/*
 * Activity whose onCreate sets its layout from a numeric resource id and looks up one view by id
 * without keeping the result.
 */
package com.opera.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DebugViewActivity extends Activity {
    /**
     * Static, so every instance shares one list, and it outlives activity recreation.
     */
    private static List<String> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903098);
        findViewById(2131558710);
    }
}
