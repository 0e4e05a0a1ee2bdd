/*
 * Main-thread half of addSpeedDial. An invalid URL only shows the title with the invalid-URL
 * toast. A valid URL that is not yet a favorite is added to FavoriteManager and to the speed dial
 * API under the root folder's index. The added toast appears whether or not the entry was new.
 */
package com.opera.android;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.bream.Bream;
import com.opera.android.favorites.FavoriteManager;

class SpeedDialFarmPage$SpeedDialFarmJsInterface$2 implements Runnable {
    final SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface;
    final String url;
    final String title;

    SpeedDialFarmPage$SpeedDialFarmJsInterface$2(SpeedDialFarmPage$SpeedDialFarmJsInterface jsInterface, String url, String title) {
        this.jsInterface = jsInterface;
        this.url = url; this.title = title;
    }

    @Override
    public void run() {
        if (!jsInterface.isValidUrl(this.url)) {
            jsInterface.page.showToast(title + " " + jsInterface.page.context.getString(com.drarino.browser.R.string.tooltip_invalid_url));
        } else { 
            if (!jsInterface.hasFavorite(this.url)) {
                String name = title;
                if (TextUtils.isEmpty(title)) {
                    String host = Uri.parse(this.url).getHost();
                    if (host != null) name = host.startsWith("www.") ? host.substring(4) : host;
                }
                FavoriteManager.getInstance()
                        .addFavorite(name, this.url, null);

                // The speed dial API identifies folders by its own index, which is looked up from
                // the root favorite's id.
                int breamId = Bream.instance.speedDialApi.getFolderIndex(
                        FavoriteManager.getInstance().getRoot().getId());
                Bream.instance.speedDialApi.addUrl(breamId, this.url);
            }
            jsInterface.page.showToast(title + " " + jsInterface.page.context.getString(com.drarino.browser.R.string.tooltip_added_to_speed_dial));
        }
    }
}
