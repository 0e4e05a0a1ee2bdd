package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.utilities.CommandLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Asks the update server (the "upgrade-server-url" switch of the command line file) what it
 * offers to this app version. The callback gets the offer on a worker thread, or null when the server has nothing
 * (any answer but 200), can't be reached, or no server is set.
 */
public class UpgradeChecker {

    public interface Callback {
        void onCheckResult(UpgradeInfo info);
    }

    private final boolean manual;
    private final String abi;
    private final String libraryId;
    private Callback callback;

    public UpgradeChecker(boolean manual, String abi, String libraryId) {
        this.manual = manual;
        this.abi = abi;
        this.libraryId = libraryId;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradeInfo info = null;
                try {
                    info = check(context);
                } catch (IOException e) {
                    // no answer: nothing to offer
                } catch (JSONException e) {
                    // unreadable answer: nothing to offer
                }
                if (callback != null) {
                    callback.onCheckResult(info);
                }
            }
        }, "UpgradeChecker").start();
    }

    UpgradeInfo check(Context context) throws IOException, JSONException {
        String server = CommandLine.getInstance().getString("upgrade-server-url", null);
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        PackageInfo pkg;
        try {
            pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String url = Uri.parse(server).buildUpon()
                .appendQueryParameter("manual", manual ? "1" : "0")
                .appendQueryParameter("version", pkg.versionName)
                .appendQueryParameter("versionCode", String.valueOf(pkg.versionCode))
                .appendQueryParameter("abi", abi == null ? "" : abi)
                .appendQueryParameter("core", libraryId == null ? "" : libraryId)
                .build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return UpgradeInfo.fromJson(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
