package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.StatFs;
import android.view.View;
import android.widget.Toast;

/**
 * Small helpers for views, resources looked up by name, sizes and numbers. Stream helpers are
 * in com.opera.android.utilities.IOUtils.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getAlpha(View view) {
        return view.getAlpha();
    }

    public static float getX(View view) {
        return view.getX();
    }

    public static void setY(View view, float y) {
        view.setY(y);
    }

    public static void setPivotX(View view, float pivotX) {
        view.setPivotX(pivotX);
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }

    public static void setScaleX(View view, float scaleX) {
        view.setScaleX(scaleX);
    }

    public static void setScaleY(View view, float scaleY) {
        view.setScaleY(scaleY);
    }

    /**
     * The value ratio of the way from start to end.
     */
    public static int interpolate(int start, int end, float ratio) {
        return Math.round(start + (end - start) * ratio);
    }

    public static int compare(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    /**
     * A copy of drawable drawn at factor of its opacity (0 to 1).
     */
    public static Drawable createFadedDrawable(Resources res, Drawable drawable, float factor) {
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = (state != null ? state.newDrawable(res) : drawable).mutate();
        copy.setAlpha(Math.round(255 * factor));
        return copy;
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static String getString(Context context, String name) {
        return context.getString(getResourceId(context, "string", name));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static StatFs getStatFs(String path) {
        return new StatFs(path);
    }

    public static long getBlockSize(StatFs stats) {
        return stats.getBlockSizeLong();
    }

    public static long getAvailableBytes(StatFs stats) {
        return stats.getAvailableBytes();
    }

    /**
     * A byte count for people: bytes up to 900, then KB, MB, GB or TB (units of 1024) with one
     * decimal below 100 and none from there, e.g. "900 B", "1.5 MB", "120 GB".
     */
    public static String formatFileSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) > 900 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " B";
        }
        String format = Math.abs(value) < 100 ? "%.1f %s" : "%.0f %s";
        return String.format(java.util.Locale.US, format, value, units[unit]);
    }

    public static String formatSize(long bytes) {
        return formatFileSize(bytes);
    }

    public static String formatBytes(long bytes) {
        return formatFileSize(bytes);
    }

    /**
     * base with params, read as name and value pairs, added as its URL-encoded query.
     */
    public static String buildUrl(String base, String[] params) {
        StringBuilder url = new StringBuilder(base);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(i == 0 && base.indexOf('?') < 0 ? '?' : '&');
            url.append(android.net.Uri.encode(params[i])).append('=').append(android.net.Uri.encode(params[i + 1]));
        }
        return url.toString();
    }
}
