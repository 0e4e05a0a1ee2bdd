package com.opera.android.utilities;

import android.content.SharedPreferences;

public class EditorUtils {

    /**
     * Writes the editor's changes in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
