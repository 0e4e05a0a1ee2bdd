/*
 * Carries out browser work for BenchmarkRunner, which runs on its own thread. The runner calls
 * these methods, and they post the actual work (loading, reloading, settings, cookies, tabs, exit)
 * to a handler on the thread that built the UrlPlayer. Results flow back to the runner through its
 * send methods: from the start-page task, from the delayed start task, and from tab loading events
 * caught by tabLoadListener.
 */
package com.opera.android.urlplayer;

import android.os.Handler;

import com.opera.android.EventDispatcher;
import com.opera.android.ExitOperation;
import com.opera.android.browser.Browser.UrlOrigin;
import com.opera.android.browser.ClearCookiesOperation;
import com.opera.android.browser.Tab;
import com.opera.android.browser.TabLoadingStateChangedEvent;
import com.opera.android.browser.TabManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CommandLine;

public class UrlPlayer {
    final TabManager tabManager;
    final BenchmarkRunner benchmarkRunner;

    /**
     * new Handler() binds to the looper of the thread that runs the constructor.
     */
    private final Handler handler;

    private final Runnable clearCookiesTask = new Runnable() {
        public void run() {
            EventDispatcher.post(new ClearCookiesOperation());
        }
    };

    private final Runnable benchmarkStartTask = new Runnable() {
        public void run() {
           benchmarkRunner.sendStart();
        }
    };

    private final Runnable exitTask = new Runnable() {
        public void run() {
           EventDispatcher.post(new ExitOperation());
        }
    };

    /**
     * The new tab is hidden and then reported with TAB_OPENED, so PreTestState can wait for it to
     * be blank.
     */
    private final Runnable openStartPageTask = new Runnable() {
        public void run() {
            Tab tab = tabManager.createTab(true, "operaui://startpage?idx=1", UrlOrigin.External);
            tabManager.hideTab(tab);
            benchmarkRunner.sendTabOpened(tab);
        }
    };

    public UrlPlayer(TabManager tabManager) {
        this.tabManager = tabManager;

        handler = new Handler();
        benchmarkRunner = new BenchmarkRunner(this);
        benchmarkRunner.start();
    }

    /**
     * Forwards each tab loading change: loading true becomes a load start and false a load end.
     */
    final Object tabLoadListener = new Object() {
        @SuppressWarnings("unused")
        public void onTabLoadingStateChanged(TabLoadingStateChangedEvent e) {
            if (benchmarkRunner != null) {
                benchmarkRunner.sendTabEvent(e.tab, e.loading);
            }
        }
    };

    private final Runnable unregisterTask = new Runnable() {
        public void run() {
           EventDispatcher.unregister(tabLoadListener);
        }
    };

    public Object getTabLoadListener() {
        return tabLoadListener;
    }

    public void reloadTab(final Tab tab) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                tab.reload();
            }
        });
    }

    public void openUrl(final String url, final Tab tab) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                tab.loadUrl(url, UrlOrigin.External);
            }
        });
    }

    /**
     * Quits the runner's looper first so it handles no more messages, then either exits the
     * browser or only unregisters the load listener.
     */
    public synchronized void shutdown(boolean exitBrowser) {
        benchmarkRunner.quit();

        handler.post(exitBrowser ? exitTask : unregisterTask);
    }

    /**
     * START reaches the runner 500 ms after the cookie clearing is posted; PreTestState waits for
     * it.
     */
    public void startBenchmark() {
        handler.post(clearCookiesTask);

        handler.postDelayed(benchmarkStartTask, 500);
    }

    public void applySettings(final boolean preloadEnabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().setEditing(true);
                SettingsManager.getInstance().setPreloadEnabled(preloadEnabled);
            }
        });
    }

    /**
     * Uses the "urlplayer" command-line value and falls back to a fixed path on the SD card.
     */
    public String getConfigPath() {
        return CommandLine.getInstance().getString("urlplayer", "/sdcard/urlplayer.json");
    }

    public void setPreloadEnabled(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().putInt("preload", enabled ? 1 : 0);
            }
        });
    }

    public void openStartPage() {
        handler.post(openStartPageTask);
    }
}
