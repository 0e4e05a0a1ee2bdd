/*
 * Delivers user scripts to callers per page URL, and holds back requests that arrive before
 * loading finishes. load queues a WebViewLoadUserJs startup task. That task starts a
 * minimum-priority thread to run onPrepare, then, after a 500 ms delay, flushes every queued
 * request and sets loaded. requestScript either delivers at once or parks the callback in pending
 * until that flush. Subclasses hook in through onPrepare to gather scripts and through buildScript
 * to assemble the text for a URL.
 */
package unnamed;

import android.content.Context;
import android.webkit.URLUtil;

import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptLoader {

    private boolean loaded = false;
    private final List<UserScript> scripts = new ArrayList<UserScript>();
    /**
     * Keyed by callback, so a second request from the same callback before loading replaces the
     * first URL, and only the last one is delivered.
     */
    private final Map<ScriptCallback,String> pending = new HashMap<ScriptCallback, String>();

    private static ScriptLoader instance;
    public static ScriptLoader getInstance() { return instance; }
    public static void setInstance(ScriptLoader l) { instance = l; }

    private static final String[] SUPPORTED_TYPES = new String[] { "userjs" };

    public ScriptLoader() {
    }

    public ScriptLoader load(final Context context) {
        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.WebViewLoadUserJs) {
            @Override
            public void run() {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        onPrepare(context);
                        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (Map.Entry<ScriptCallback,String> e : pending.entrySet()) {
                                    deliverScript(e.getKey(), e.getValue());
                                }
                                pending.clear();
                                loaded = true;
                            }
                        }, 500L);
                    }
                };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        });

        return this;
    }

    protected void onPrepare(Context context) {
    }

    protected void deliverScript(ScriptCallback callback, String url) {
        StringBuilder builder = buildScript(url);
        if (builder != null) {
            callback.executeScript(builder.toString());
        }
    }

    /**
     * Returns null when the list is empty, which makes deliverScript skip the callback. Otherwise
     * it concatenates each script's text for url, and a script whose rules exclude the URL adds an
     * empty string.
     */
    protected StringBuilder buildScript(String url) {
        if (scripts.size() > 0) {
            StringBuilder builder = new StringBuilder(4096);
            for (UserScript s : scripts) {
                builder.append(s.getScriptFor(url));
            }
            return builder;
        }
        return null;
    }

    public void requestScript(ScriptCallback callback, String url) {
        if (!isValidUrl(url)) return;
        if (loaded) {
            deliverScript(callback, url);
        } else {
            pending.put(callback, url);
        }
    }

    /**
     * Null or empty URLs are refused. File URLs are accepted before the Opera UI check, so that
     * check cannot reject them. Opera UI URLs are refused.
     */
    private boolean isValidUrl(String url) {
        if (url == null || url.length() == 0) return false;
        if (URLUtil.isFileUrl(url)) return true;
        if (UrlUtils.isOperaUiUrl(url)) return false;
        return true;
    }
}
