/*
 * Looks up resource ids by name and type in the calling app's own package through
 * Resources.getIdentifier, which returns 0 when no such resource exists, so callers must check for
 * 0 before use.
 */
package unnamed;

import android.content.Context;

public class ResourceUtils {
    public static int findIdRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int findStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int findDrawableRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int findLayoutRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
