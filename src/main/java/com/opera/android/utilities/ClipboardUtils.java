/*
 * Wraps the system clipboard through one static ClipboardManager that init must set first. Each
 * accessor catches every exception, so a missing manager or empty clip yields false, an empty
 * string or no change rather than a crash.
 */
package com.opera.android.utilities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    private static ClipboardManager manager;

    public static void init(Context context) {
        // Only the first context is used; later init calls keep the existing manager.
        if (manager == null) {
            manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }

    public static boolean hasText() {
        try {
            return manager.hasPrimaryClip();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getText() {
        CharSequence sql = null;
        try {
            // Having no clip throws here and a non-text item gives null text; both end as the
            // empty string below.
            sql = manager.getPrimaryClip().getItemAt(0).getText();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sql != null ? sql.toString() : "";
    }
    public static void setText(String text) {
        try {
            manager.setPrimaryClip(ClipData.newPlainText(null, text));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
