package com.opera.android.browser;

import android.net.Uri;

/**
 * Makes the app's own page (OperaPage) for an operaui:// URL; registered with the TabManager
 * under the page's name.
 */
public interface OperaPageFactory {
    OperaPage createPage(Uri url);
}
