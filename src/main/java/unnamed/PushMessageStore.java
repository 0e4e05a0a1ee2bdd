/*
 * Keeps the latest parsed push config and acts on it in two phases. On the fetch thread it parses
 * the reply and downloads images for notification messages into a private directory, sized by
 * layout. Later, applyConfig passes the messages to the dispatcher and records the strategy and
 * next ping in the settings. config is volatile because the worker thread writes it and
 * applyConfig reads it on the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

public class PushMessageStore {

    private volatile PushConfig config;

    private File dir;

    private PushSettings settings = PushSettings.getInstance();

    private PushMessageDispatcher dispatcher;

    private float density;

    public PushMessageStore(Context context, String imageDir) {
        // getDir creates the directory if needed; the dispatcher gets the same path so both
        // confine files to it.
        dir = context.getDir(imageDir, Context.MODE_PRIVATE);
        dispatcher = new PushMessageDispatcher(context, dir.getPath());
        density = context.getResources().getDisplayMetrics().density;
    }

    public void updateConfig(String jsonString) {
        config = PushConfig.parse(jsonString);
    }

    public void showNotifications() {

        // A null config, as after any failed parse, downloads nothing.
        if (config == null) {
            return;
        }

        String imagePrefix = config.getImagePrefix();
        for (InAppMessage msg : config.getMessages()) {
            if ("notification".equals(msg.getType())) {
                downloadImage(imagePrefix, msg.getImagePath(), msg.getLayout());
            }
        }
    }

    /**
     * Notify push message to application and store the result into settings
     */
    public boolean applyConfig() {
        if (config == null) {
            return false;
        }
        String strategy = config.getStrategy();

        dispatcher.dispatch(config.getMessages());

        settings.setPendingMessageId(0);
        settings.setStrategyName(strategy);
        // Seconds become milliseconds: a next_ping of 120 is stored as 120000.
        settings.setPingInterval(config.getNextPingSeconds() * 1000);
        return true;
    }

    public int getPingInterval() {
        return settings.getPendingMessageId();
    }

    public boolean isBeijingServer() {
        return settings.isUserTestServer();
    }

    private int dp(int pixel) {
        // Scales by screen density and rounds to nearest: at density 1.5, 64 becomes 96.5 and
        // truncates to 96.
        return (int) (pixel * density + 0.5);
    }

    private boolean downloadImage(String imagePrefix, String imagePath, String layout) {
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        }
        final File output = new File(dir, imagePath);
        // Paths escaping the directory, such as ../x, are refused before any file is touched.
        if (!isInsideDir(dir, output)) {
            return false;
        }
        // An existing file is kept and counts as success, so each image is fetched once.
        if (output.exists()) {
            return true;
        }
        Point size = imageSize(layout);
        // For example, the tiny layout at density 2.0 with path a.png gives <prefix>720/128/a.png.
        final String url = imagePrefix + size.x + "/" + size.y + "/" + imagePath;
        final boolean[] success = new boolean[1];
        success[0] = false;
        PluginHttpClient.get(url, new FileAsyncHttpResponseHandler(output) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.e("MessageParser", "download message image fail: " + url + " : " + throwable);
                success[0] = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.e("MessageParser", "download message image ok" + url);
                success[0] = true;
            }
        });
        // The shared client is synchronous, so the handler has already set the flag when this line
        // reads it.
        return success[0];
    }

    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private Point imageSize(String layout) {
        if ("tiny".equals(layout)) {
            return new Point(dp(360), dp(64));
        }
        if ("profile".equals(layout)) {
            return new Point(dp(63), dp(47));
        }
        if ("poster".equals(layout)) {
            return new Point(dp(342), dp(132));
        }
        // Unknown layouts yield 0/0 in the image URL.
        return new Point(0, 0);
    }
}
