/*
 * Supplies device facts to the MopSystemInfo base: screen size and density, the tablet flag,
 * mobile country and network codes, and the install referrer with its utm keys shortened. One
 * instance is created lazily by initialize or getInstance, which also register the event handler
 * once so that later connectivity and referrer changes reach the instance. getMCC and getMNC
 * return 0 until updateConnectivity has stored the context they read. Special links go first to an
 * optional registered handler, together with the active view, and then to the external protocols
 * handler.
 */
package com.opera.android.browser.obml;

import android.content.Context;
import android.graphics.Point;
import android.telephony.TelephonyManager;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.browser.ExternalProtocolsHandler;
import com.opera.android.mop.MopSystemInfo;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.DrarinoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SystemInfo extends MopSystemInfo {

    /**
     * Read by SystemInfo$EventHandler to push a new referrer; null until initialize or getInstance
     * runs.
     */
    static SystemInfo instance = null;
    private static SystemInfo$SpecialProtocolHandler protocolHandler = null;
    private static Context appContext = null;
    private static SystemInfo$EventHandler eventHandler = null;

    static native void b(boolean success,
                         boolean available, boolean connected,
                         boolean mobile);

    /**
     * Percent-decodes the stored referrer and renames each utm_ key, e.g.
     * utm_source%3Dplay%26utm_medium%3Dbanner becomes utmcsr=play&utmcmd=banner; the renames are
     * plain substring swaps, so a matching text inside a value is renamed too, and a malformed
     * escape or a null stored value gives the empty string.
     */
    static String decodeReferrer() {
        SettingsManager sm = SettingsManager.getInstance();
        try {
            return URLDecoder.decode(sm.getInstallReferrer(), "UTF-8")
                    .replace("utm_source", "utmcsr")
                    .replace("utm_campaign", "utmccn")
                    .replace("utm_medium", "utmcmd")
                    .replace("utm_term", "utmctr")
                    .replace("utm_content", "utmcct");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            assert false;
        } catch (IllegalArgumentException e) {
            // Malformed percent escape; fall through to the empty result
        } catch (NullPointerException e) {
            // No stored referrer; fall through to the empty result
        }
        return "";
    }

    public SystemInfo() {
        super();
        // The referrer is set here, so the event handler only has to cover later changes of the
        // setting.
        SetReferrer(decodeReferrer());
    }

    /**
     * Repeated calls reuse the existing instance and handler, so the handler is registered on the
     * Main group only once.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new SystemInfo();
        }
        if (eventHandler == null) {
            eventHandler = new SystemInfo$EventHandler();
            EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);
        }
    }

    /**
     * Stores the context that getMCC and getMNC read, then passes the currently detected flags to
     * b, the same call the event handler makes on later changes.
     */
    public static void updateConnectivity(Context context) {
        SystemInfo.appContext = context;
        final ConnectivityChangedEvent event =
                ConnectivityChangedEvent.detect(context);
        b(event.success, event.available,
                event.connected, event.mobile);
    }

    public static void setSpecialProtocolHandler(SystemInfo$SpecialProtocolHandler value) {
        protocolHandler = value;
    }

    /**
     * Lazy creation goes through initialize, so the event handler is registered as well.
     */
    public static SystemInfo getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    @Override
    public int getScreenWidth() {
        final Point point = DisplayUtil.getScreenSize();
        return point.x;
    }

    @Override
    public int getScreenHeight() {
        final Point point = DisplayUtil.getScreenSize();
        return point.y;
    }

    @Override
    public int getScreenDpiX() {
        // The cast drops any fractional part, e.g. 320.9 becomes 320.
        return (int) (DisplayUtil.getDpiX());
    }

    @Override
    public int getScreenDpiY() {
        return (int) (DisplayUtil.getDpiY());
    }

    @Override
    public boolean isTablet() {
        return DrarinoUtils.isTablet();
    }

    /**
     * The operator string starts with the three-digit country code, e.g. 310260 gives 310; no
     * stored context, a string shorter than three characters or non-digits all end in the catch
     * and give 0.
     */
    @Override
    public int getMCC() {
        try {
            TelephonyManager tel = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getNetworkOperator();
            String mcc = networkOperator.substring(0, 3);
            return Integer.parseInt(mcc);
        } catch (Throwable ex) {
            return 0;
        }
    }

    /**
     * Takes everything after the first three characters, e.g. 310260 gives 260 and 23415 gives 15;
     * leading zeros are lost, so 310026 gives 26, and any failure gives 0.
     */
    @Override
    public int getMNC() {
        try {
            TelephonyManager tel = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getNetworkOperator();
            String mnc = networkOperator.substring(3);
            return Integer.parseInt(mnc);
        } catch (Throwable ex) {
            return 0;
        }
    }

    /**
     * The registered handler is asked only when an instance and an active view both exist; if it
     * declines or is absent, the external protocols handler decides.
     */
    @Override
    public boolean handleSpecialLink(final String url) {
        if (null != instance && null != protocolHandler) {
            final OBMLView view = OBMLView.getActiveView();
            if (null != view) {
                if (protocolHandler.canHandle(view, url)) {
                    return true;
                }
            }
        }
        return ExternalProtocolsHandler.handleLink(url);
    }
}
