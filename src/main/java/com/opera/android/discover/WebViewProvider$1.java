/*
 * Click listener for the error view's reload button. It calls reload, which refreshes only when no
 * load is in progress and a page has finished.
 */
package com.opera.android.discover;

import android.view.View;

class WebViewProvider$1 implements View.OnClickListener {
    final WebViewProvider provider;

    WebViewProvider$1(WebViewProvider paramWebViewProvider)
    {
        this.provider = paramWebViewProvider;
    }

    @Override
    public void onClick(View paramView)
    {
        this.provider.reload();
    }
}
