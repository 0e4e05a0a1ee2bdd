package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.utilities.CommandLine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Uploads the client's info (package, version, device, system, language) to the client-info
 * server when the main activity starts and each time it stops. The server may answer with
 * messages ({"messages":[{"title","text","url"}]}), which the listener given to start shows.
 * The "client-info-server-url" switch of the command line file names the server; with none set,
 * nothing is sent.
 */
public class ClientInfoUploader {
    public interface MessageListener {
        void showNotification(String title, String text, String url);
    }

    private static Context context;
    private static MessageListener listener;

    public static void start(Context context, MessageListener listener) {
        ClientInfoUploader.context = context.getApplicationContext();
        ClientInfoUploader.listener = listener;
        upload();
    }

    /** Does nothing before start. */
    public static void upload() {
        final String server = CommandLine.getInstance().getString("client-info-server-url", null);
        if (context == null || TextUtils.isEmpty(server)) {
            return;
        }
        final String info = clientInfo(context).toString();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String answer = post(server, info);
                if (answer != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessages(answer);
                        }
                    });
                }
            }
        }, "ClientInfoUploader").start();
    }

    static JSONObject clientInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("package", context.getPackageName());
            try {
                android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                info.put("versionName", pi.versionName);
                info.put("versionCode", pi.versionCode);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // Then the version is left out.
            }
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("language", Locale.getDefault().toString());
        } catch (JSONException e) {
            // Only string and number values are put.
        }
        return info;
    }

    /** The answer's body, or null when the upload failed. */
    private static String post(String server, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static void showMessages(String answer) {
        if (listener == null) {
            return;
        }
        try {
            JSONArray messages = new JSONObject(answer).optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                listener.showNotification(message.optString("title"), message.optString("text"),
                        message.optString("url"));
            }
        } catch (JSONException e) {
            // An answer that is no message list shows nothing.
        }
    }
}
