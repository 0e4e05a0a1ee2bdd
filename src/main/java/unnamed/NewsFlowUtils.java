/*
 * Static helpers for the feed: network checks through the app context, file and stream copying
 * through a 4096-byte buffer, and formatting of a publish time relative to the current clock.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.newsflow.NewsFlowManager;
import com.tencent.mtt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsFlowUtils {
    private static byte[] words = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) NewsFlowManager
                .getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result stays false when there is no active network or any exception is thrown,
        // including a null manager, which fails inside the try.
        boolean isAvailable = false;
        try {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isAvailable()) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
            }
        } catch (Exception e) {
            isAvailable = false;
        }

        return isAvailable;
    }

    public static boolean hasNetwork() {
        return DeviceInfo.isNetworkConnected(NewsFlowManager.getContext());
    }

    /**
     * Copy a file. The target file may even be on another file system.
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        // Only the input stream is closed here. copyStreamToFile closes the output.
        InputStream source = null;

        try {
            source = new FileInputStream(srcFile);
            copyStreamToFile(source, destFile);
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Copy stream to file. The target file may even be on another file system.
     */
    public static void copyStreamToFile(InputStream source, File destFile) throws IOException {
        OutputStream out = new FileOutputStream(destFile);

        try {
            copyStream(source, out);
        } finally {
            if (source != null) {
                out.close();
            }
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte buffer[] = new byte[4096];
        int no = 0;

        // Reads until -1 and writes each chunk with its real length, which may be shorter than the
        // buffer.
        while ((no = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, no);

        outputStream.flush();
    }

    public static String formatPublishTime(Context context, long time) {
        StringBuffer result = new StringBuffer();
        long currentTime = System.currentTimeMillis();
        // distance is in milliseconds. For example, 2.5 hours ago gives 150 minutes and 2 hours,
        // so the text is "2" followed by the hours-ago string.
        long distance = currentTime - time;
        long minutes = distance / 60000;
        long hours = distance / 3600000;

        // Future times, and times 19 or more hours ago, show an absolute month-day hour:minute
        // with a fixed locale.
        if (distance < 0 || hours >= 19) {
            Date date = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            result.append(format.format(date));
        } else if (hours >= 1) {
            result.append(hours + context.getString(R.string.publish_hour_ago));
        } else if (minutes >= 1) {
            result.append(minutes + context.getString(R.string.publish_minute_ago));
        } else {
            // Anything under one minute shows the just-now string.
            result.append(context.getString(R.string.publish_just_now));
        }
        return result.toString();
    }
}
