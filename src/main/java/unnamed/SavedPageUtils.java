/*
 * Helpers shared by the saved page code: base64 decoding of archive fields, byte-to-string
 * conversion, and URL checks for documents and for saved pages outside internal storage.
 * ARCHIVE_EXTENSION is chosen once from the running Android version.
 */
package unnamed;

import android.os.Build;
import android.util.Base64;

import com.opera.android.savedpages.SavedPageManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class SavedPageUtils {

    /**
     * Below KitKat pages are saved as web archive XML, and from KitKat on as MHTML.
     */
    public static final String ARCHIVE_EXTENSION = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? ".webarchivexml" : ".mht";

    private final static String[] IMAGE_EXTENSIONS = new String[]{
            ".png", ".jpg", ".gif", ".jpeg",    // common web image formats
            ".tiff", ".svg",    // other web image formats
            ".webp", ".jfif", ".pjp", ".pjpeg", ".xpm"
    };

    public static String decodeToString(String base64) {
        // The decoded bytes become a string in the platform default charset; invalid base64 throws
        // IllegalArgumentException.
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    public static byte[] decodeBase64(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static String bytesToString(byte[] data) {
        // Null gives null, and a non-null array is decoded with the platform default charset.
        if (data == null) {
            return null;
        }
        return new String(data);
    }

    /**
     * Check whether the url references a document saved
     *
     * @return true if url references a document, false for images, local files or invalid urls
     */
    public static boolean isDocumentUrl(String url) {
        // Local file URLs never count as documents, whatever their extension.
        if (url == null || url.startsWith("file://")) {
            return false;
        }

        try {
            URL u = new URL(url);
            if (u.getPath() == null) {
                return false;
            }

            String path = u.getPath().toLowerCase(Locale.US);
            for (String ext : IMAGE_EXTENSIONS) {
                if (path.endsWith(ext)) {
                    return false;
                }
            }

            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static boolean isExternalSavedPage(String url) {
        // True only when the URL has a saved page extension and is not in internal storage.
        return SavedPageManager.getInstance().hasSavedPageExt(url)
                && !SavedPageManager.getInstance().isInternalStorageSavedPage(url);
    }


}
