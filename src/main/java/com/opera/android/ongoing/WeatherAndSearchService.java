package com.opera.android.ongoing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.ClipboardSearchBar;

/**
 * The ongoing service of the clipboard search bar. Started with the extras "startClipboardSearch"
 * and "startWeatherSearch" (true turns the feature on, false off), it keeps a ClipboardSearchBar
 * while clipboard search is on, and stops itself once neither feature is on.
 */
public class WeatherAndSearchService extends Service {
    private ClipboardSearchBar clipboardSearchBar;
    private boolean weatherSearch;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("startWeatherSearch")) {
                weatherSearch = intent.getBooleanExtra("startWeatherSearch", false);
            }
            if (intent.hasExtra("startClipboardSearch")) {
                if (intent.getBooleanExtra("startClipboardSearch", false)) {
                    if (clipboardSearchBar == null) {
                        clipboardSearchBar = new ClipboardSearchBar(this);
                    }
                } else {
                    disableClipboardSearch();
                }
            }
        }
        stopSelfIfIdle();
        return START_STICKY;
    }

    /** Takes the clipboard search bar down; clipboard changes no longer open it. */
    public void disableClipboardSearch() {
        if (clipboardSearchBar != null) {
            clipboardSearchBar.reset();
            clipboardSearchBar = null;
        }
    }

    public void stopSelfIfIdle() {
        if (clipboardSearchBar == null && !weatherSearch) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        disableClipboardSearch();
        super.onDestroy();
    }
}
