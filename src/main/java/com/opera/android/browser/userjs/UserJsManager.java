package com.opera.android.browser.userjs;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.webkit.URLUtil;

import com.opera.android.DelayedInitializationManager;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads asset scripts off the calling thread and injects them. Requests that arrive before loading
 * completes are queued.
 */
public class UserJsManager {

    /**
     * Instance of the singleton, set through {@link #setInstance}.
     */
    private static UserJsManager instance;

    private static final String[] assetDirs = new String[] { "userjs", };
    /** ArrayList cointaining the loaded scripts ready to be run */
    private final List scripts = new ArrayList();

    /**
     * indicates whether the scripts have been loaded
     */
    boolean started = false;

    /**
     * loaders waiting for the scripts to be loaded, mapped to their urls
     */
    final Map pendingLoaders = new HashMap();

    final Handler handler = new UserJsManager$1(this);

    // ------------------------------------
    // ------ static methods --------------
    // ------------------------------------

    public static UserJsManager getInstance() {
        // Null until setInstance is called.
        return instance;
    }

    public static void setInstance(UserJsManager instance) {
        UserJsManager.instance = instance;
    }

    private boolean isValidUrl(String url) {
        // Rejects null, empty and internal URLs. File URLs pass even when internal.
        return null != url && 0 != url.length()
                && (URLUtil.isFileUrl(url) || !UrlUtils.isInternalUrl(url));
    }

    public UserJsManager initialize(Context context) {
        // Loading is deferred to the WebViewLoadUserJs task rather than done here.
        DelayedInitializationManager.getInstance().addTask(
                new UserJsManager$2(this, DelayedInitializationManager.TaskType.WebViewLoadUserJs, context));
        return this;
    }

    /**
     * Returns null when there are no scripts, which makes runScript skip evaluation. Otherwise the
     * scripts are joined in load order.
     */
    protected StringBuilder buildScript(String url) {
        StringBuilder result = null;
        if (scripts.size() > 0) {
            result = new StringBuilder(4 * 1024);

            for (Iterator i = scripts.iterator(); i.hasNext(); ) {
                UserJs u = (UserJs) i.next();
                result.append(u.getScriptFor(url));
            }
        }

        return result;
    }

    protected void runScript(JsLoader loader, String url) {
        assert null != loader && null != url;
        final StringBuilder sb = buildScript(url);

        if (null != sb) {
            // The loader receives a javascript: URL, that is, "javascript:" followed by the joined
            // code.
            sb.insert(0, "javascript:");
            loader.evaluate(sb.toString());
        }
    }

    // ================================= callbacks =============================== //

    protected void loadScripts(Context context) {
        // Any exception stops the whole scan, and scripts loaded before it are kept. Only files
        // that load successfully are added.
        try {
            final AssetManager am = context.getAssets();

            for (int i = 0, n = assetDirs.length; i < n; ++i) {
                final String dir = assetDirs[i];
                for (String file : am.list(dir)) {
                    UserJs js = new UserJs();
                    if (js.loadAsset(context, dir + "/" + file))
                        scripts.add(js);
                }
            }
        } catch (Exception e) {
            // nothing to do, carry on..
        }
    }

    public void injectScript(JsLoader loader, String url) {
        assert null != loader;
        if (!isValidUrl(url)) {
            return;
        }
        if (started) {
            runScript(loader, url);
        } else {
            // Keyed by loader, so a loader queued twice keeps only its latest URL.
            pendingLoaders.put(loader, url);
        }
    }

}
