/*
 * Holds a single process-wide ChromiumBrowserProxy implementation, loaded by class name at runtime
 * and reached through getInstance. preInitialize must run first: it creates the implementation
 * through the class loader and its no-argument constructor, stores it, and passes it the data and
 * cache paths. Until then getInstance returns null. The abstract methods are the contract that the
 * loaded class fills in.
 */
package com.opera.android.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.android.library_manager.LibraryManager;

import unnamed.BrowserTab;
import unnamed.LzmaLoader;

public abstract class ChromiumBrowserProxy {
    public static void preInitialize(Context context, String dataPath, String cachePath) {
        try {
            // Any reflective failure is wrapped in an IllegalStateException and leaves instance
            // unset. This covers a missing class, no accessible no-argument constructor, or a
            // class that is not a ChromiumBrowserProxy.
            final Class<?> cls = ChromiumBrowserProxy.class.getClassLoader().loadClass("com.opera.android.browser.chromium.ChromiumBrowserProxyImpl");
            instance = (ChromiumBrowserProxy) cls.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        instance.setDataPaths(dataPath, cachePath);
    }

    public static ChromiumBrowserProxy getInstance() {
        return instance;
    }

    private static ChromiumBrowserProxy instance;

    public interface ProxyCallback {
    }

    public abstract BrowserTab createBrowserView(Activity activity);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCreate(Activity activity, Bundle savedInstanceState);

    public abstract void setCallback(Context context, ProxyCallback callback);

    public abstract void initialize(Context context, LibraryManager libraryManager, String architecture, String[] abis);

    public abstract void setUserAgent(String ua);

    public abstract void setDownloadPath(String path);

    public abstract void setDataPaths(String path, String cachePath);

    public abstract LzmaLoader getSettings();

    public abstract void setActionBarMetrics(float translationX, float translationY, float scale);

    public abstract void destroy();
}
