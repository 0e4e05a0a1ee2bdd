/*
 * A WebView that removes the legacy search-box JavaScript bridge on API levels below 17 the first
 * time it is attached to a window, before normal attachment proceeds.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.opera.android.utilities.OpLog;

public class ScriptWebView extends WebView {
    private boolean injected = false;
    
    public ScriptWebView(Context context) {
        super(context);
    }

    public ScriptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScriptWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        // The flag makes the removal run once per view, even if the view is detached and attached
        // again.
        if (!injected) {
            removeLegacyBridge(this);
            injected = true;
        }
        super.onAttachedToWindow();
    }

    // Older WebViews expose this bridge to page scripts; drop it.
    private static void removeLegacyBridge(WebView view) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.removeJavascriptInterface("searchBoxJavaBridge_");
            }
        } catch (Exception ex) {
            // A failed removal is only logged, so attaching the view still goes ahead.
            OpLog.logException(ex);
        }
    }

    @Override
    public void addJavascriptInterface(Object object, final String interfaceName) {
        super.addJavascriptInterface(object, interfaceName);
    }
}
