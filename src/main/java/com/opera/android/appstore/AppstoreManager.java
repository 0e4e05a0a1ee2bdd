package com.opera.android.appstore;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.autocomplete.AppstoreSuggestionProvider;
import com.opera.android.autocomplete.Suggestion.Origin;

public class AppstoreManager
{
    private static AppstoreManager instance = new AppstoreManager();

    Context context;
    volatile String query;

    final Handler handler = new Handler(Looper.getMainLooper());

    protected AppstoreManager()
    {
    }

    public static AppstoreManager getInstance()
    {
        return instance;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void search(AppstoreSuggestionProvider provider, String query, Suggestion.Origin origin)
    {
        this.query = query;

        AppstoreManager$AppstoreHandler handler = new AppstoreManager$AppstoreHandler(this, provider);

        handler.request(origin);
    }
}
