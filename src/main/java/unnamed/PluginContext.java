/*
 * Context given to a plugin's init: a PluginContextWrapper whose application context is a
 * PluginApplication built on the host's application context with the same resources and class
 * loader. Both the context and its application therefore resolve the plugin's resources and
 * classes.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.opera.android.plugin.UnableToBindContextException;

public class PluginContext extends PluginContextWrapper {
    private PluginApplication application;

    protected PluginContext(Context base, Resources resources, ClassLoader classLoader) throws UnableToBindContextException {
        super(base, resources, classLoader);
        application = new PluginApplication(base.getApplicationContext(), resources, classLoader);
    }

    @Override
    public Context getApplicationContext() {
        return application;
    }

    @Override
    public AssetManager getAssets() {
        // Assets come from the plugin's resources, not the host's.
        return super.getResources().getAssets();
    }
}
