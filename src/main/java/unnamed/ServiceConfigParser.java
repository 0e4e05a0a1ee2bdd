/*
 * Applies server-pushed service configuration to local settings. The singleton registers itself
 * with the pushed-content manager for service-config content. Each delivery is parsed as UTF-8
 * XML, and every start tag with a recognised name has its attributes read on the parsing thread
 * and turned into a settings write posted to the UI thread. Any exception stops parsing and
 * reports the content as not handled, but writes already posted for earlier tags still run.
 */
package unnamed;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.base.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceConfigParser implements DrarinoPushedContentManager.Listener {

    private static ServiceConfigParser INSTANCE = new ServiceConfigParser();

    public static ServiceConfigParser getInstance() {
        return INSTANCE;
    }

    private ServiceConfigParser() {}

    public void register() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(
                DrarinoPushedContentManager.PushedContentType.SERVICE_CONFIG, this);
    }

    @Override
    public boolean onNewPushedContent(byte[] data) {
        try {
            // Returns true once the whole document has been walked, whether or not any tag was
            // recognised. Parse errors, including a missing or non-numeric threshold or a
            // non-numeric timeout attribute, yield false.
            return parse(new ByteArrayInputStream(data));
        } catch(Exception e) {
            return false;
        }
    }


    private static boolean parse(InputStream is) throws Exception {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(is, "UTF-8");
        // Only start tags matter; text, end tags and other events are skipped until the document
        // ends.
        for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                        eventType = parser.next()) {
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    processElement(parser);
                default:
                    break;
            }
        }
        return true;
    }

    private static void processElement(final XmlPullParser parser) {
        String tag = parser.getName();
        // The root element carries no settings of its own; its children arrive as their own start
        // tags.
        if("ServiceConfig".equals(tag)) {
            return;
        }
        if("WICP".equals(tag)) {
            getInstance().handleWicp(parser);
        } else if("TurboUnderWifi".equals(tag)) {
            applyTurboUnderWifi(parser);
        } else if("ProgressOpt".equals(tag)) {
            applyProgressOpt(parser);
        } else if("UDFavoriteThres".equals(tag)) {
            applyUDFavoriteThreshold(parser);
        } else if("StartPagePolicy".equals(tag)) {
            applyStartPagePolicy(parser);
        } else if("TurboConnExpiration".equals(tag)) {
            applyTurboConnExpiration(parser);
        }
    }

    private synchronized void handleWicp(final XmlPullParser parser) {
    }

    private static void applyTurboUnderWifi(final XmlPullParser parser) {
        // Boolean.parseBoolean yields false for a missing attribute or for any text other than
        // "true" (ignoring case).
        boolean enabled = Boolean.parseBoolean(parser.getAttributeValue(null, "enabled"));
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().setTurboUnderWifi(enabled);
            }
        });
    }

    private static void applyProgressOpt(final XmlPullParser parser) {
        final boolean enableNoImageTrick =
                Boolean.parseBoolean(parser.getAttributeValue(null, "enableNoImageTrick"));
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().setBoolean("progress_no_image_trick_enabled",
                        enableNoImageTrick);
            }
        });
    }

    private static void applyUDFavoriteThreshold(final XmlPullParser parser) {
        int threshold = Integer.parseInt(parser.getAttributeValue(null, "threshold"));
        // Only positive thresholds are stored; zero or a negative value leaves the setting
        // unchanged.
        if(threshold > 0) {
            final int threshold_ = threshold;
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsManager.getInstance().setInt(
                            "user_defined_favorite_activation_threshold", threshold_);
                }
            });
        }
    }

    private static void applyStartPagePolicy(final XmlPullParser parser) {
        String startPage = parser.getAttributeValue(null, "default");
        // Stays -1 when the attribute is missing, when it matches neither recognised value, or
        // when isPrimaryPage rejects the page; -1 is then written.
        int startPageId = -1;
        if("leftscreen".equalsIgnoreCase(startPage) && StartPageAdapter.isPrimaryPage(4)) {
            startPageId = 4;
        } else if("favorite".equalsIgnoreCase(startPage) && StartPageAdapter.isPrimaryPage(1)) {
            startPageId = 1;
        }
        final int startPageId_ = startPageId;
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().setInt("server_start_page_id", startPageId_);
            }
        });
    }

    private static void applyTurboConnExpiration(final XmlPullParser parser) {
        String enableStr = parser.getAttributeValue(null, "enabled");
        final boolean enabled = Boolean.parseBoolean(enableStr);
        String inBackgroundStr = parser.getAttributeValue(null, "inBackground");
        // A disabled entry, or an enabled one without the attribute, gives Integer.MAX_VALUE. For
        // example, enabled="true" with inBackground="300" stores 300, while enabled="false" stores
        // MAX_VALUE for both timeouts.
        int inBackground = (enabled && inBackgroundStr != null)
                ? Integer.parseInt(inBackgroundStr) : Integer.MAX_VALUE;
        final int inBackground_ = inBackground;
        String onScreenOffStr = parser.getAttributeValue(null, "onScreenOff");
        int onScreenOff = (enabled && onScreenOffStr != null)
                ? Integer.parseInt(onScreenOffStr) : Integer.MAX_VALUE;
        final int onScreenOff_ = onScreenOff;
        // Both timeouts are written in one UI-thread task, so they change together.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance()
                        .setInt("turbo_connection_expired_in_background", inBackground_);
                SettingsManager.getInstance()
                        .setInt("turbo_connection_expired_on_screen_off", onScreenOff_);
            }
        });
    }
}
