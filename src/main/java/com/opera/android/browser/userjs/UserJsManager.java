/*
 * Collects user scripts from asset directories and injects those whose filters accept a page URL
 * through a JsLoader, as a javascript: URL. initialize schedules a delayed task that loads the
 * scripts on a low-priority thread and then posts message 1 to the handler. Until that message is
 * handled, injectScript queues loaders in pendingLoaders; the handler runs the queue and sets
 * started. One instance is shared through setInstance and getInstance. Subclasses override
 * buildScript and loadScripts to add scripts from other sources.
 */
package com.opera.android.browser.userjs;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import com.opera.android.DelayedInitializationManager;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so the
     * queued loaders run on that thread.
     */
    final Handler handler = new PendingLoaderHandler(this);

    // ------------------------------------
    // ------ static methods --------------
    // ------------------------------------

    public static UserJsManager getInstance() {
        // Returns null until setInstance has been called.
        return instance;
    }

    public static void setInstance(UserJsManager instance) {
        UserJsManager.instance = instance;
    }

    /**
     * Rejects null, empty and internal URLs, but a file URL is accepted even if it counts as
     * internal.
     */
    private boolean isValidUrl(String url) {
        return null != url && 0 != url.length()
                && (URLUtil.isFileUrl(url) || !UrlUtils.isInternalUrl(url));
    }

    public UserJsManager initialize(Context context) {
        DelayedInitializationManager.getInstance().addTask(
                new ScriptLoadTask(this, DelayedInitializationManager.TaskType.WebViewLoadUserJs, context));
        return this;
    }

    /**
     * Joins each script's output for the URL, where a script whose filter rejects the URL adds an
     * empty string; with no loaded scripts it returns null, which runScript treats as nothing to
     * run and which overriding subclasses must handle.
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
            // The prefix turns the joined code into a URL the loader evaluates; if no script
            // matched, the loader still gets a bare javascript: string.
            sb.insert(0, "javascript:");
            loader.evaluate(sb.toString());
        }
    }

    // ================================= callbacks =============================== //

    protected void loadScripts(Context context) {
        // Runs on ScriptLoadThread; each file directly under an asset directory that loads becomes
        // a script, and an exception from listing ends the whole scan but keeps the scripts
        // already added.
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

    /**
     * Before loading finishes, the URL is queued under its loader, and a second call with the same
     * loader replaces the earlier URL, so only the latest page gets scripts.
     */
    public void injectScript(JsLoader loader, String url) {
        assert null != loader;
        if (!isValidUrl(url)) {
            return;
        }
        if (started) {
            runScript(loader, url);
        } else {
            pendingLoaders.put(loader, url);
        }
    }

    static class PendingLoaderHandler extends Handler {

        final UserJsManager manager;

        PendingLoaderHandler(UserJsManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Sent by ScriptLoadThread after loadScripts returns; queued loaders run first,
                // then started makes injectScript run scripts directly.
                case 1:
                    for (Iterator iterator = manager.pendingLoaders
                            .entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        manager.runScript((JsLoader) entry.getKey(), (String) entry.getValue());
                    }

                    manager.pendingLoaders.clear();
                    manager.started = true;
                    break;
            }
        }
    }

    static class ScriptLoadTask extends DelayedInitializationManager.Task {

        final UserJsManager manager;
        final Context context;

        ScriptLoadTask(UserJsManager manager,
                        DelayedInitializationManager.TaskType tasktype,
                        Context context1) {
            super(tasktype);
            this.manager = manager;
            context = context1;
        }

        @Override
        public void run() {
            final Thread t = new ScriptLoadThread(this);
            // Priority 1 equals Thread.MIN_PRIORITY, keeping file reading behind other work.
            t.setPriority(1);
            t.start();
        }

        static class ScriptLoadThread extends Thread {

            final ScriptLoadTask task;

            ScriptLoadThread(ScriptLoadTask task) {
                super();
                this.task = task;
            }

            @Override
            public void run() {
                task.manager.loadScripts(task.context);
                // The time is an absolute uptime of 500 ms, which has already passed, so the
                // message is queued for delivery at once rather than delayed.
                task.manager.handler.sendEmptyMessageAtTime(1, 500L);
            }
        }
    }
}
