/*
 * Looks up strings through a Resources built from the wrapped object's assets, display metrics and
 * configuration. When an id is not found there, it repeats the same call, format arguments
 * included, on the application context's resources.
 */
package unnamed;

import android.content.res.Resources;

import com.opera.android.utilities.SystemUtil;

/**
 * Resources that fall back to the application's resources when a string
 * is not found in the wrapped ones.
 */
class FallbackResources extends Resources {
    private Resources appResources = SystemUtil.getAppContext().getResources();

    public FallbackResources(Resources original) {
        super(original.getAssets(), original.getDisplayMetrics(),
                original.getConfiguration());
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        try {
            return super.getString(id, formatArgs);
        } catch (NotFoundException e) {
            // If the app resources lack the id too, their NotFoundException reaches the caller.
            return appResources.getString(id, formatArgs);
        }
    }

    @Override
    public String getString(int id) throws NotFoundException {
        try {
            return super.getString(id);
        } catch (NotFoundException e) {
            return appResources.getString(id);
        }
    }
}
