/*
 * Static helpers for archive files: base64 conversion for parsing, the folder beside an archive
 * that holds its copied files, and checks on URLs against saved pages and image extensions.
 * archiveExtension sets the file suffix by SDK level and governs both writing and folder lookup.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.os.Build;
import android.util.Base64;

import com.opera.android.savedpages.SavedPageManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WebViewArchiveUtils {

	public static final String archiveExtension = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? ".webarchivexml" : ".mht";

    private static final String[] imageExtensions = {
            ".png",
            ".jpg",
            ".gif",
            ".jpeg",
            ".tiff",
            ".svg",
            ".webp",
            ".jfif",
            ".pjp",
            ".pjpeg",
            ".xpm"
        };
   
    public static String decodeBase64(String text) {
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);
        return new String(bytes);
    }

    public static String bytesToString(byte[] data) {
        return data == null ? null : new String(data);
    }

    public static byte[] base64ToBytes(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encodeBase64(String text) {
        byte[] bytes = text.getBytes();
        // Base64.DEFAULT breaks the encoded output into lines of 76 characters.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static File getArchiveDir(String archiveFile) {
        String path = getArchiveDirPath(new File(archiveFile).getAbsolutePath());
        if (path == null)
            return null;

        File dir = new File(path);
        // Creates the folder when possible; callers still check exists().
        dir.mkdir();

        return dir;
    }

	public static String getArchiveDirPath(String file) {
        if (file != null && file.endsWith(archiveExtension)) {
            int i = archiveExtension.length();
            // For example, with ".mht", pages/X.mht becomes pages/X_dir. A name without the
            // current extension gives null.
            return file.substring(0, file.length() - i) + "_dir";
        }

        return null;
	}
	
	public static boolean isNotImageUrl(String url) {
		// Returns true only for a parseable URL that is not a file URL and whose path ends in none
		// of the image extensions. For example, a path of /a/photo.JPG lowercases to match .jpg
		// and gives false. The query is not part of getPath, so x.png?v=1 still counts as an
		// image.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && url != null && !url.startsWith("file://")) {
            try {
				URL u = new URL(url);
                if (u.getPath() != null) {
                    String path = u.getPath().toLowerCase(Locale.US);
                	for (String imageExt : imageExtensions)
                		if (path.endsWith(imageExt))
                			return false;
                    return true;
                }
			} catch (MalformedURLException e) {}
		}
		return false;
	}
	
	public static boolean canLoadOffline(String url) {
        // Offline loading needs API 11 or later and a saved page that is not marked unavailable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && SavedPageManager.getInstance().hasSavedPage(url) &&
                !SavedPageManager.getInstance().isUnavailable(url);
	}

}
