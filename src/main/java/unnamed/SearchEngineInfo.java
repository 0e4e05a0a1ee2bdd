package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.opera.android.search.Location;

/**
 * A search engine as the search engine manager of unnamed/SearchEngineManager lists it: its
 * name and icons, where it can be used, the URL of a search and its suggestions.
 */
public interface SearchEngineInfo {

    /**
     * Gets the suggestions for a query, on the main thread; none when there are none.
     */
    interface ResultCallback {
        void onResult(String[] suggestions);
    }

    String getId();

    String getName();

    Drawable getIcon(Resources resources);

    Drawable getSelectedIcon(Resources resources);

    String getSearchUrl(String query, boolean record);

    boolean isDefault();

    boolean isAvailable();

    boolean supports(Location location);

    void addListener(String query, ResultCallback listener);
}
