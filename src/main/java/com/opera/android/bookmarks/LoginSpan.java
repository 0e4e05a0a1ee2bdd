/*
 * Clickable span over the login word in the empty-list text. A tap opens sync settings, and the
 * text is drawn in the given colour.
 */
package com.opera.android.bookmarks;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class LoginSpan extends ClickableSpan {

    final BookmarkResourceProvider provider;
    final int color;

    LoginSpan(BookmarkResourceProvider provider, int color) {
        this.provider = provider;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        provider.openSyncSettings();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base drawing is not called, so only the colour is applied.
        ds.setColor(color);
    }
}
