package com.opera.android.downloads;

import android.view.View;

/**
 * One tab of the confirm dialog. Subclasses build the page, the tab view and the title, and
 * release registrations in onDestroy.
 */
public abstract class DownloadConfirmDialogPagerAdapter$IndicatorPageProvider implements View.OnClickListener {
    final DownloadConfirmDialogPagerAdapter adapter;

    public DownloadConfirmDialogPagerAdapter$IndicatorPageProvider(DownloadConfirmDialogPagerAdapter adapter) {
        this.adapter = adapter;
    }

    abstract View createPage();

    abstract View getIndicatorView();

    abstract String getTitle();

    abstract void onDestroy();
}
