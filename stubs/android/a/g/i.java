/*
 * Stand-in: the network utility of an outside library, named by its obfuscated name: whether the
 * device has a connected network.
 */
package android.a.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class i {
    private i() {
    }

    public static boolean a(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
