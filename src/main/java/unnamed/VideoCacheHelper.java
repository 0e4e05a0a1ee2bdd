/*
 * Keeps one lazily built VideoCacheServer that stores its data in the video-cache folder of the
 * app cache. It turns original video URLs into the server's proxy URLs, optionally registering a
 * listener for the URL first.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class VideoCacheHelper {

    private static VideoCacheServer cacheServer;

    /**
     * 获取代理过得URL, 带缓存
     */
    public static String getProxyUrl(Context context, String oriUrl, CacheListener listener) {
        VideoCacheServer vcs = getServer(context);
        if (listener != null) {
            vcs.registerCacheListener(listener, oriUrl);
        }
        return vcs.getProxyUrl(oriUrl);
    }


    private static VideoCacheServer getServer(Context context) {
        // The server is created on first use with the first caller's context and reused
        // afterwards.
        if (cacheServer == null) {
            cacheServer = createServer(context);
        }
        return cacheServer;
    }

    private static VideoCacheServer createServer(Context c) {
        return new VideoCacheServer.Builder(c)
                .cacheDirectory(getCacheDir(c))
                .build();
    }

    public static File getCacheDir(Context c) {
        return new File(c.getCacheDir(), "video-cache");
    }
}
