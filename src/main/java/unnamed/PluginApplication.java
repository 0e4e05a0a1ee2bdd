/*
 * Application object handed to plugins as their application context. It is attached to the host's
 * application context by reflectively calling Application's attach, while resources, class loader
 * and system services come from a PluginContextWrapper over the plugin's Resources and
 * ClassLoader. Component, lifecycle and assist-data listener registrations are passed on to the
 * base context or the host's Application, so they take effect there.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Resources;

import com.opera.android.plugin.UnableToBindContextException;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ReflectUtils;

class PluginApplication extends Application {
    private PluginContextWrapper contextWrapper;

    /**
     * A failed reflective attach is only logged; what raises UnableToBindContextException is a
     * base context that is still null afterwards.
     */
    PluginApplication(Context base, Resources resources, ClassLoader classLoader) throws UnableToBindContextException {
        super();
        contextWrapper = new PluginContextWrapper(base, resources, classLoader);

        try {
            ReflectUtils.invokeMethod(this, "attach", new Class<?>[]{ Context.class }, base);
        } catch (Exception e) {
            OpLog.log("OpPluginApplicationContext", "This function has to exist, I have check from 4.0-5.0" +
                    "If you are working on new android version, find an equivalent to call.");
        }

        if (this.getBaseContext() == null) {
            throw new UnableToBindContextException("Your android doesn't have attach function.");
        }
    }

    @Override
    public Resources getResources() {
        return contextWrapper.getResources();
    }

    @Override
    public ClassLoader getClassLoader() {
        return contextWrapper.getClassLoader();
    }

    @Override
    public Object getSystemService(String key) {
        return contextWrapper.getSystemService(key);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        // Component callbacks are registered on the base context this object was attached to.
        this.getBaseContext().registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        this.getBaseContext().unregisterComponentCallbacks(callback);
    }

    /**
     * Passed to the host's Application, reached through the base context's application context;
     * the cast requires that context to be an Application.
     */
    @Override
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        ((Application) this.getBaseContext().getApplicationContext()).registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        ((Application) this.getBaseContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerOnProvideAssistDataListener(Application.OnProvideAssistDataListener callback) {
        ((Application) this.getBaseContext().getApplicationContext()).registerOnProvideAssistDataListener(callback);
    }

    @Override
    public void unregisterOnProvideAssistDataListener(Application.OnProvideAssistDataListener callback) {
        ((Application) this.getBaseContext().getApplicationContext()).unregisterOnProvideAssistDataListener(callback);
    }

    /**
     * Returns itself, so plugin code that asks for the application context stays on the plugin's
     * resources and class loader.
     */
    @Override
    public Context getApplicationContext() {
        return this;
    }
}
