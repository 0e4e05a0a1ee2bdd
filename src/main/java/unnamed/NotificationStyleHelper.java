/*
 * Learns the system's default notification text colors and root layout id. It builds a probe
 * notification with a marker title and content, inflates its content view into a throwaway
 * LinearLayout and scans the views for the marker strings. Results live in one static cache,
 * returned straight away once both colors are known; until then each obtainStyle call probes
 * again. createBuilder supplies the builder, registering a channel on API 26 and later.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NotificationStyleHelper {

    /**
     * Shared by all callers and never reset. A probe can set layoutId even when it fails to find
     * both colors.
     */
    private static NotificationStyleCache cache = new NotificationStyleCache();

    public static NotificationStyleCache obtainStyle(Context context) {
        if (cache.titleColor != null && cache.contentColor != null) {
            return cache;
        }
        boolean find = false;
        try {
            NotificationCompat.Builder builder = createBuilder(context);

            builder.setContentTitle("SOME_TEST_TITLE");
            builder.setContentText("SOME_TEST_CONTENT");
            Notification notification = builder.build();
            LinearLayout parent = new LinearLayout(context);
            // Any exception here, such as an absent content view or a root that is not a
            // ViewGroup, is swallowed, and obtainStyle returns null.
            ViewGroup layout = (ViewGroup) notification.contentView.apply(context, parent);
            if (layout.getId() > 0) {
                cache.layoutId = layout.getId();
            }
            find = findColors(layout);
            parent.removeAllViews();
        } catch (Exception ignore) {
        }

        if (find) {
            return cache;
        }
        return null;
    }

    /**
     * Depth-first search that returns true once both cached colors are set. Colors found in
     * earlier calls count, and the check runs only after a TextView is visited.
     */
    private static boolean findColors(ViewGroup layout) {
        int count = layout.getChildCount();

        for (int i = 0; i < count; i++) {

            if (layout.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) layout.getChildAt(i);
                String text = textView.getText().toString();
                if ("SOME_TEST_TITLE".equals(text)) {
                    cache.titleColor = textView.getTextColors().getDefaultColor();
                } else if ("SOME_TEST_CONTENT".equals(text)) {
                    cache.contentColor = textView.getTextColors().getDefaultColor();
                }
                if (cache.titleColor != null && cache.contentColor != null) {
                    return true;
                }
            } else if (layout.getChildAt(i) instanceof ViewGroup) {
                if (findColors((ViewGroup) layout.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static NotificationCompat.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getPackageName();
            NotificationChannel notificationChannel = new NotificationChannel(id, "通知", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            nm.createNotificationChannel(notificationChannel);
            return new NotificationCompat.Builder(context, id);
        } else {
            return new NotificationCompat.Builder(context);
        }
    }

    public static class NotificationStyleCache {
        public Integer titleColor;
        public Integer contentColor;
        /**
         * 0 means no positive id was found, and NightNotificationBuilder then skips splicing.
         */
        public int layoutId;
    }
}
