package com.opera.android.browser;

import android.view.View;

/**
 * A page of the app's own (start page, speed dial) shown in a tab in place of a web page.
 */
public interface OperaPage {

    interface Listener {
        void onTitleChanged(String title);
    }

    View getView();

    String getTitle();

    void setListener(Listener listener);

    void checkUrl(String url);

    void attach();

    void detach();

    void activate();

    void deactivate();

    void requestBitmap(Browser.BitmapRequester requester, int thumbType);

    void cancelBitmap(Browser.BitmapRequester requester, int thumbType);

    void onPause();

    void onResume();

    void onDestroy();
}
