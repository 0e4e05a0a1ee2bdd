package com.opera.android.bookmarkhistory;

import android.content.Context;
import android.view.View;

import unnamed.BasePage;

/**
 * A page of the bookmarks and history pager under the names its pages use: the content view is
 * the page view, keys go through handleKeyCode, and dismiss is the back action.
 */
public abstract class IndicatorProviderResource extends BasePage {

    public IndicatorProviderResource(Context context, int layoutId, int titleId, int iconId) {
        super(context, layoutId, titleId, iconId);
    }

    public View getContentView() {
        return super.createPageView();
    }

    @Override
    public View createPageView() {
        return getContentView();
    }

    public View getContextMenuView() {
        return getPageContextMenu();
    }

    public boolean handleKeyCode(int keyCode) {
        return super.onKeyUp(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        return handleKeyCode(keyCode);
    }

    protected void dismiss() {
        super.handleBack();
    }

    @Override
    protected void handleBack() {
        dismiss();
    }

    protected abstract View createContextMenuView();

    @Override
    protected View createContextMenu() {
        return createContextMenuView();
    }

    public void onPageSelected() {
    }
}
