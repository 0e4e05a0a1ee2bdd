package unnamed;

import com.opera.android.compressionstats.CompressionStatsUpdateEvent;
import com.opera.android.favorites.FavoriteStatView;

/**
 * Redraws the attached favorite stat views when the compression stats change.
 */
public class StatsEventHandler {

    public void onCompressionStatsUpdate(CompressionStatsUpdateEvent event) {
        for (FavoriteStatView view : FavoriteStatView.attachedViews) {
            view.refreshStats();
        }
    }
}
