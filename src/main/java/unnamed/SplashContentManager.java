/*
 * Receives pushed splash-screen configuration, stores it in preferences, and answers whether a
 * splash is currently due. register hands SplashPreprocessor and this listener to the
 * pushed-content manager; the preprocessor appends screen-size folders to the resource base path.
 * onNewPushedContent parses the XML into a SplashConfig, checks it and applies it. Applying saves
 * the time range, interval and click URL to the "pushed_splash" preferences and posts a
 * main-thread task that stores the splash file path in settings. The static getters read those
 * preferences back.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.pushedcontent.ConfigPreprocessResult;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SplashContentManager implements DrarinoPushedContentManager.Listener {

    private static SplashContentManager instance;

    public static synchronized SplashContentManager getInstance() {
        if (null == instance) {
            instance = new SplashContentManager();
        }
        return instance;
    }

    private SplashContentManager()
    {
    }

    public void register() {
        DrarinoPushedContentManager.getInstance()
                .registerPushedContent(DrarinoPushedContentManager.PushedContentType.SPLASH, this, new SplashPreprocessor());
    }

    @Override
    public boolean onNewPushedContent(byte[] rawData) {
        // The && order means a config that failed to parse or is invalid is never applied;
        // applyConfig itself returns true unconditionally.
        SplashConfig splashConfig = parseConfig(new ByteArrayInputStream(rawData));
        return splashConfig != null && splashConfig.isValid() && applyConfig(splashConfig);
    }

    /*
    config.xml example
    <?xml version="1.0" encoding="utf-8"?>
    <SplashScreen
	        resourcePath="240/320/v8/"
	        startTime="2013-01-01 00:00:00"
	        endTime="2030-01-01 00:00:00"
	        intervalInMs="10000">

	    <Resource
        fileName="a.png">
	    </Resource>
    </SplashScreen>
    */
    private static SplashConfig parseConfig(InputStream xmlData) {
        try {
            // Fields stay null for attributes or tags that are absent; isValid later rejects a
            // config with no resourcePath.
            SplashConfig splashConfig = new SplashConfig();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(xmlData, "UTF-8");

            int eventType = parser.getEventType();
            // Visits every start tag in document order, so a later SplashScreen or Resource tag
            // overwrites values read from an earlier one.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    readTag(parser, splashConfig);
                }
                eventType = parser.next();
            }

            return splashConfig;

        } catch (XmlPullParserException e) {
            // caught not well-formed exception
            return null;
        } catch (IOException e) {
            // bad IO situation
            return null;
        }
    }

    private static void readTag(XmlPullParser parser, SplashConfig splashConfig) {
        // Tags other than SplashScreen and Resource are ignored.
        String tag = parser.getName();
        if ("SplashScreen".equals(tag)) {
            splashConfig.resourcePath = parser.getAttributeValue(null, "resourcePath");
            splashConfig.startTime = parser.getAttributeValue(null, "startTime");
            splashConfig.endTime = parser.getAttributeValue(null, "endTime");
            splashConfig.intervalInMs = parser.getAttributeValue(null, "intervalInMs");
            splashConfig.clickUrl = parser.getAttributeValue(null, "clickUrl");
        } else if ("Resource".equals(tag)) {
            splashConfig.resource = parseResource(parser);
        }
    }

    /*
    <Resource
        fileName="a.png">
    </Resource>
    */
    private static SplashResource parseResource(XmlPullParser parser) {
        String fileName = parser.getAttributeValue(null, "fileName");
        return new SplashResource(fileName);
    }

    private boolean applyConfig(SplashConfig splashConfig) {
        saveTimeRange(splashConfig.startTime, splashConfig.endTime);
        saveIntervalMs(splashConfig.intervalInMs);
        saveClickUrl(splashConfig.clickUrl);

        // A config with no Resource tag stores an empty splash path, clearing any earlier one.
        String splashFileName = splashConfig.hasNoResource() ? null : splashConfig.resource.fileName;

        // The path is written on the main looper, so the setting changes after this method has
        // already returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String splashPath;
                if (TextUtils.isEmpty(splashFileName)) {
                    splashPath = "";
                } else {
                    File splashBasePath = DrarinoPushedContentManager.getInstance().getPushedContentTypeResBase(DrarinoPushedContentManager.PushedContentType.SPLASH);
                    // For example, a base directory /res/splash and file a.png give
                    // /res/splash/a.png.
                    splashPath = String.format("%s/%s", splashBasePath, splashFileName);
                }

                SettingsManager.getInstance().putString("pushed_splash_path", splashPath);
            }
        });

        return true;
    }

    private static String appendScreenSize(String basePath) {
        Context context = SystemUtil.getContext();
        int screenWidth = DeviceInfoUtils.getScreenWidth(context);
        int screenHeight = DeviceInfoUtils.getScreenHeight(context);

        // Smaller dimension first so orientation doesn't matter: a 1080x1920 and a 1920x1080
        // screen both append "1080/1920/". Locale.US keeps the digits ASCII.
        return basePath + String
                .format(Locale.US, "%d/%d/", Math.min(screenWidth, screenHeight), Math.max(screenWidth, screenHeight));
    }

    private void saveTimeRange(String startTime, String endTime) {
        PreferenceManager manager = new PreferenceManager("pushed_splash");
        // Both ends are stored as the raw strings from the XML; they are parsed only in
        // isSplashActive.
        manager.putString("splash_start_time", startTime, false);
        manager.putString("splash_end_time", endTime, false);
        manager.commit();
    }

    private void saveIntervalMs(String intervalMs) {
        PreferenceManager manager = new PreferenceManager("pushed_splash");
        manager.putString("splash_interval_ms", intervalMs, false);
        manager.commit();
    }

    public static long getIntervalMs() {
        PreferenceManager manager = new PreferenceManager("pushed_splash");
        // Returns 0 when no interval was saved; a non-numeric stored value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(manager.getString("splash_interval_ms", "0"));
    }

    private void saveClickUrl(String clickUrl) {
        PreferenceManager manager = new PreferenceManager("pushed_splash");
        manager.putString("splash_click_url", clickUrl, false);
        manager.commit();
    }

    public static String getClickUrl() {
        PreferenceManager manager = new PreferenceManager("pushed_splash");
        return manager.getString("splash_click_url", (String) null);
    }

    public static boolean isSplashActive() {
        PreferenceManager manager = new PreferenceManager("pushed_splash");
        String startTimeString = manager.getString("splash_start_time", (String) null);
        String endTimeString = manager.getString("splash_end_time", (String) null);
        // With no saved range the splash is not active.
        if (startTimeString == null || endTimeString == null) {
            return false;
        }

        try {
            // Parsed in the default time zone; with start "2013-01-01 00:00:00" and end
            // "2030-01-01 00:00:00", only moments strictly between them count as active.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startTime = parser.parse(startTimeString);
            Date endTime = parser.parse(endTimeString);
            Date now = new Date();
            return now.after(startTime) && now.before(endTime);
        } catch (Exception e) {
            return false; // parsing error, splash is not active
        }
    }

    static class SplashConfig {
        public String resourcePath;
        public SplashResource resource;
        public String startTime;
        public String endTime;
        public String intervalInMs;
        public String clickUrl;

        private SplashConfig() {
        }

        public boolean isValid() {
            // A Resource tag, if present, must carry a non-empty fileName; a config without any
            // Resource tag is still valid.
            return !TextUtils.isEmpty(resourcePath) &&
                    (hasNoResource() || !TextUtils.isEmpty(resource.fileName));
        }

        public boolean hasNoResource() {
            return resource == null;
        }
    }

    static class SplashResource {
        public final String fileName;

        public SplashResource(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Adjusts the base path computed by the parent preprocessor unless no result came back or the
     * update was aborted.
     */
    static class SplashPreprocessor extends DrarinoPushedContentManager.XMLPreprocessor {

        private SplashPreprocessor() {
        }

        @Override
        public ConfigPreprocessResult preprocess(DrarinoPushedContentManager.PushedContentType contentType, InputStream xmlFile) {
            ConfigPreprocessResult result = super.preprocess(contentType, xmlFile);

            if (null != result && !result.isAbortedUpdate()) {
                // A base path "splash/" becomes "splash/720/1280/" on a 720x1280 screen, so the
                // base needs a trailing separator to join cleanly.
                result.setResourceBasePath(appendScreenSize(result.getResourceBasePath()));
            }

            return result;
        }
    }
}
