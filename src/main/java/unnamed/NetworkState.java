/*
 * Immutable snapshot of the active network, built by fromContext from ConnectivityManager. With no
 * active network, hasInfo and every other flag are false. Otherwise available and connected are
 * copied from NetworkInfo, mobile is set for TYPE_MOBILE, and fastMobile is derived from the
 * mobile subtype.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.opera.android.utilities.DeviceInfoUtils;

public class NetworkState {
    public final boolean hasInfo;
    public final boolean available;
    public final boolean connected;
    public final boolean mobile;
    public final boolean fastMobile;

    /**
     * Protected, so callers outside the package or subclasses obtain instances through
     * fromContext.
     */
    protected NetworkState(boolean hasInfo, boolean available, boolean connected, boolean mobile,
                           boolean fastMobile) {
        this.hasInfo = hasInfo;
        this.available = available;
        this.connected = connected;
        this.mobile = mobile;
        this.fastMobile = fastMobile;
    }

    public static NetworkState fromContext(Context c) {
        NetworkInfo networkInfo = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean available = false;
        boolean connected = false;
        boolean mobile = false;
        boolean fastMobile = false;
        if (networkInfo != null) {
            available = networkInfo.isAvailable();
            connected = networkInfo.isConnected();
            mobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            // Subtypes not listed count as fast mobile.
            if (mobile) {
                // Only mobile networks reach this switch; Wi-Fi and other types keep fastMobile
                // false whatever their speed.
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        fastMobile = false;
                        break;
                    default:
                        fastMobile = true;
                        break;
                }
            }
        }
        return new NetworkState(networkInfo != null, available, connected, mobile, fastMobile);
    }

}
