/*
 * Main-thread half of removeSpeedDial: removes by URL through FavoriteManager, then shows the
 * title with the removed toast; the toast appears even if nothing matched.
 */
package com.opera.android;

import com.opera.android.favorites.FavoriteManager;

class SpeedDialFarmPage$SpeedDialFarmJsInterface$3 implements Runnable {
    final SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface;
    final String url;
    final String title;

    SpeedDialFarmPage$SpeedDialFarmJsInterface$3(SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface, String url, String title) {
        this.jsInterface = jsInterface;
        this.url = url; this.title = title;
    }

    @Override
    public void run() {
        FavoriteManager.getInstance().removeByUrl(url);
        jsInterface.page.showToast(title + " " + jsInterface.page.context.getString(com.drarino.browser.R.string.tooltip_removed_from_speed_dial));
    }
}
