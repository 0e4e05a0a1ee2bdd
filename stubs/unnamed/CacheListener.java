package unnamed;

import java.io.File;

/**
 * Stand-in for the video cache library's listener, as the app names it: told how much of a
 * video's cache file is there (100 once it is complete).
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
