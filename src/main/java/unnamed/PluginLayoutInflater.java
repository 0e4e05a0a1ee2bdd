/*
 * LayoutInflater for plugin contexts that resolves bare view tag names by trying the
 * android.widget and android.webkit packages in turn before falling back to the base class;
 * cloneInContext keeps this lookup for cloned inflaters.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class PluginLayoutInflater extends LayoutInflater {
    private static final String[] viewPackages = {
            "android.widget.",
            "android.webkit.",
    };

    public PluginLayoutInflater(Context context) {
        super(context);
    }

    protected PluginLayoutInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String packageName : viewPackages) {
            try {
                View view = createView(name, packageName, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // Intentionally ignore. This is the expected path
                // most of the time.
            }
        }
        return super.onCreateView(name, attrs);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new PluginLayoutInflater(this, newContext);
    }
}
