/*
 * Context wrapper that puts in place a plugin's resources, wrapped in FallbackResources, and its
 * class loader, and hands out a PluginLayoutInflater for layout inflation; every other request
 * goes to the base context.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.opera.android.utilities.Check;

class PluginContextWrapper extends ContextThemeWrapper {
    private Resources resources;
    private ClassLoader classLoader;

    protected PluginContextWrapper(Context base, Resources resources, ClassLoader classLoader) {
        // A theme resource of 0 leaves the choice of theme to ContextThemeWrapper's default.
        super(base, 0);
        Check.assertTrue(resources != null && classLoader != null);
        this.resources = new FallbackResources(resources);
        this.classLoader = classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Object getSystemService(String key) {
        if (key.equals(Context.LAYOUT_INFLATER_SERVICE)) {
            // Each request gets a new inflater bound to this context, so inflated views pick up
            // the plugin's resources.
            return new PluginLayoutInflater(this);
        }
        return super.getSystemService(key);
    }
}
