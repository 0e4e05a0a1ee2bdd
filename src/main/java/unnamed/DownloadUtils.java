/*
 * Static helpers for the download flow. They pick and check the download directory, check free
 * space, choose a proxy, derive a file name from a Content-Disposition header or a URL, make a
 * file name that does not clash, and save an image to the gallery. The directory helpers read and
 * write the download path held by the settings singleton. Filename parsing runs a fixed chain:
 * MIME encoded word, then RFC 5987, then mojibake repair, then plain URL decoding, and finally it
 * strips any directory part. The file-info cache and the shared toast are process-wide static
 * state.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.opera.android.EventDispatcher;
import com.opera.android.browser.ChromiumBrowserProxy;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileTypeChecker;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.StatFsUtils;
import com.opera.android.utilities.StorageUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.PathUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;

public final class DownloadUtils {

    /**
     * Applied to each semicolon-separated field. Group 1 is the optional '*' of filename*, group 2
     * an optional opening quote that \2 requires to close the value, and group 3 the value itself.
     * For example, ` filename="a b.txt"` gives group 3 as `a b.txt`.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
            "\\s*filename(\\*?)\\s*=\\s*(\"?)([^\"]*)\\2\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an encoded word of the form =?charset?encoding?text?=, where groups 1, 2 and 3 are
     * the charset, the encoding letter and the encoded text.
     */
    private static final Pattern MIME_ENCODED_PATTERN = Pattern.compile("=\\?(\\S*)\\?(\\S*)\\?(\\S*)\\?=", Pattern.CASE_INSENSITIVE);
    /**
     * Matches charset'language'value. Group 1 is the charset and group 3 the percent-encoded
     * value; group 2, the language, is never read.
     */
    private static final Pattern RFC5987_PATTERN = Pattern.compile("(\\S*)'(\\S*)'(\\S*)", Pattern.CASE_INSENSITIVE);


    /**
     * Maps a URL to {fileName, mimeType}. Entries are only ever added or overwritten by this
     * class, never removed.
     */
    private static Hashtable<String, String[]> cache = new Hashtable<>();

    private static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    /**
     * One toast is reused, so a new message replaces the visible one instead of stacking.
     */
    private static Toast toast;

    /**
     * Starts from the public Downloads directory. On KitKat and later, a path outside the primary
     * storage root is rebuilt under that root. If storage is removable and unmounted, it falls
     * back to the app downloads directory (KitKat and later) or to the first writable /mnt entry.
     * An external SD card path is swapped for the default path. Any failed step returns null;
     * otherwise the directory is ensured to exist.
     */
    public static File getDownloadDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage == null) {
                return null;
            }
            if (!dir.getPath().startsWith(externalStorage.getPath())) {
                dir = new File(externalStorage, Environment.DIRECTORY_DOWNLOADS);
                // The settings check runs later on the UI thread, so this method returns without
                // waiting for it.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!SettingsManager.getInstance().getDownloadPath()
                                .startsWith(externalStorage.getPath())) {
                            // Clears a saved path that lies outside the primary storage root.
                            SettingsManager.getInstance().setDownloadPath(null);
                        }
                    }
                });
            }
        }
        // Removable storage that is not mounted cannot hold the download, so another directory is
        // chosen.
        if (isExternalStorageRemovable()
                && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    new File(PathUtils.getDownloadsDirectory(SystemUtil.getApplicationContext())) : getFallbackDownloadDir();
            if (dir == null) {
                return null;
            }
        }
        // SD card paths are never returned; the default download path takes their place.
        if (StorageUtils.isExtSdCardPath(dir.getPath())) {
            final String fallback = StorageUtils.getDefaultDownloadPath();
            dir = new File(fallback);
        }
        return FileUtils.ensureDirectory(dir);
    }

    /**
     * @return The path of the directory that user chosen to download files.
     */
    public static String getDownloadPath() {
        final String downloadPath = SettingsManager.getInstance().getDownloadPath();
        // When the saved path is on an SD card that is currently unavailable, the default path is
        // saved in its place, so later calls see the fallback directly.
        if (StorageUtils.isExtSdCardPath(downloadPath) && !StorageUtils.isStorageAvailable(downloadPath)) {
            String fallback = StorageUtils.getDefaultDownloadPath();
            SettingsManager.getInstance().setDownloadPath(fallback);
            return fallback;
        }
        return downloadPath;
    }

    private static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * Returns the "Download" child of the first visible, readable and writable directory under
     * /mnt, without creating it. Which entry counts as first depends on the order listFiles
     * returns. Null when /mnt cannot be listed or has no match.
     */
    public static File getFallbackDownloadDir() {
        File[] mnts = new File("/mnt").listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && !pathname.isHidden() && pathname.canWrite()
                        && pathname.canRead();
            }
        });
        if (mnts != null && mnts.length > 0) {
            return new File(mnts[0], "Download");
        }
        return null;
    }

    public static boolean hasFreeSpace(long requireSize) {
        return checkFreeSpace(requireSize, true /* show dialog */);
    }

    /**
     * Returns true only when the required size is strictly below the free bytes of the resolved
     * directory. For example, 100 MB required with exactly 100 MB free gives false and the
     * no-space toast. A newly resolved directory is saved as the download path. With no usable
     * directory the path is reset and the user is told, by a dialog on the activity's UI thread or
     * by a toast.
     */
    public static boolean checkFreeSpace(long requireSize, boolean showDialog) {
        File dir = getValidDownloadDir();
        if (dir == null) {
            // "/" is the marker that getValidDownloadDir maps to getDownloadDirectory on the next
            // call.
            setDownloadPath("/");
            if (showDialog) {
                SystemUtil.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventDispatcher.post(new ItemPair2(new MessageDialogFactory(
                                -1, R.string.download_not_avaliable_dialog_message), null));
                    }
                });
            } else {
                showToast(R.string.download_not_avaliable_dialog_message);
            }
        } else {
            String path = dir.getAbsolutePath();
            if (!path.equals(SettingsManager.getInstance().getDownloadPath())) {
                setDownloadPath(path);
            }
            StatFs statFs = new StatFs(path);
            if (requireSize < StatFsUtils.getAvailableBytes(statFs, 0L)) {
                return true;
            }
            showToast(R.string.download_no_free_space);
        }
        return false;
    }

    /**
     * Tries the saved path first, creating it when needed. A saved path of "/" or a failed
     * creation falls back to getDownloadDirectory. Returns null when no directory results or the
     * directory reports zero free bytes.
     */
    private static File getValidDownloadDir() {
        File dir = new File(SettingsManager.getInstance().getDownloadPath());
        final String downloadPath = dir.getAbsolutePath();
        // True whenever the path is not an existing directory, so a missing path or one taken by a
        // plain file goes to ensureDirectory; the root marker is left alone.
        if (!"/".equals(downloadPath) && ((dir.exists() && !dir.isDirectory()) || !dir.exists())) {
            dir = FileUtils.ensureDirectory(dir);
        }
        if ("/".equals(downloadPath) || dir == null) {
            dir = getDownloadDirectory();
        }
        if (dir != null && StatFsUtils.getAvailableBytes(new StatFs(dir.getAbsolutePath()), 0L) <= 0) {
            return null;
        }
        return dir;
    }

    /**
     * The browser proxy is updated only once its library has loaded, while the setting is always
     * written.
     */
    public static void setDownloadPath(String path) {
        if (LibraryManager.getInstance().isLoaded()) {
            ChromiumBrowserProxy.getInstance().setDownloadPath(path);
        }
        SettingsManager.getInstance().setDownloadPath(path);
    }

    /**
     * Returns the host name of the default proxy, or null when there is none.
     */
    public static String getProxyHost(Context ctx) {
        HttpHost proxy = ProxyUtils.getDefaultProxyHost(ctx);
        return (proxy != null) ? proxy.getHostName() : null;
    }

    /**
     * Resolves the proxy for the parsed target URL; a URL that does not parse as a URI gets a
     * direct connection.
     */
    public static Proxy getProxy(Context ctx, String targetUrl) {
        Proxy proxy = null;
        try {
            URI uri = new URI(targetUrl);
            proxy = ProxyUtils.selectProxy(ctx, uri);
        } catch (URISyntaxException e) {
            // No proxy is the fallback choice.
            proxy = Proxy.NO_PROXY;
        }

        return proxy;
    }

    /**
     * True only on an active mobile connection whose extra info equals the APN name in the
     * literal, ignoring case; no network info or any non-mobile type gives false.
     */
    public static boolean isCmwap(Context ctx) {
        NetworkInfo mNetworkInfo = DeviceInfoUtils.getActiveNetworkInfo2(ctx);
        if (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String apn = mNetworkInfo.getExtraInfo();
            if ("cmwap".equalsIgnoreCase(apn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative resource ids are ignored. The toast is built against the activity current at its
     * first use, and later calls only swap its text.
     */
    public static void showToast(int textResId) {
        if (textResId < 0) {
            return;
        }
        if (toast == null) {
            toast = OpThemedToast.makeText(SystemUtil.getActivity(), textResId, Toast.LENGTH_LONG);
        } else {
            toast.setText(textResId);
        }
        toast.show();
    }

    /**
     * Stores an entry only when all three values are non-empty; a later call for the same URL
     * overwrites the earlier entry.
     */
    public static void cacheFileInfo(String url, String fileName, String mimeType) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(mimeType)) {
            cache.put(url, new String[]{fileName, mimeType});
        }
    }

    /**
     * Returns {fileName, mimeType}, or null when the URL was never cached.
     */
    public static String[] getCachedFileInfo(String url) {
        return cache.get(url);
    }

    /**
     * Parses filename from Content-Disposition header's filename attribute.
     *
     * @param contentDisposition Content-Disposition header
     * @return the attribute value or null
     */
    public static String parseContentDispositionFileName(String contentDisposition) {
        if (!TextUtils.isEmpty(contentDisposition)) {
            // The first field that matches returns at once, so later filename fields are ignored.
            // For attachment; filename="a.txt"; filename*=UTF-8''b.txt the result is "a.txt".
            String[] fields = SEMICOLON_PATTERN.split(contentDisposition);
            for (String field : fields) {
                Matcher matcher = CONTENT_DISPOSITION_PATTERN.matcher(field);
                if (matcher.find()) {
                    String rawFilename;
                    try {
                        rawFilename = matcher.group(3);
                    } catch (IllegalStateException e) {
                        // This should never happen
                        continue;
                    }

                    String filename;
                    // The if bodies are empty on purpose, because each step assigns filename
                    // inside its condition.
                    if (!TextUtils.isEmpty(filename = decodeMimeEncodedWord(rawFilename))) {
                        // 1, try parse MIME encoded string
                    } else if (!TextUtils.isEmpty(filename = decodeRfc5987(rawFilename))) {
                        // 2, try parse RFC5987 encoded string
                    } else {
                        // 3, If cannot parse as above, try fix mojibake, if it cannot be fixed, then 3 will produce the same filename
                        // as 4, in this case its real purpose is to check if 4 is needed.
                        filename = fixMojibake(rawFilename);
                    }
                    // Step 4 runs only when the earlier step handed back the raw text unchanged.
                    // For example, "a%20b.txt" passes through fixMojibake untouched and then
                    // decodes to "a b.txt"; URLDecoder also turns '+' into a space.
                    if (!TextUtils.isEmpty(filename) && filename.equals(rawFilename)) {
                        try {
                            // 4, just decode the raw filename.
                            filename = URLDecoder.decode(rawFilename, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // This should never happen
                        } catch (IllegalArgumentException e) {
                            // Malformed URL
                            filename = null;
                        }
                    }
                    // An empty decode result falls back to the raw value. Either way the directory
                    // part is dropped, and "." or ".." becomes "".
                    if (!TextUtils.isEmpty(filename)) {
                        return lastPathSegment(filename);
                    } else {
                        return lastPathSegment(rawFilename);
                    }
                }
            }
        }
        // No filename found
        return null;
    }

    /**
     * Takes the file name from the given URL.
     *
     * The returned name has no directory separators.
     *
     * @param url the URL to parse
     * @return the parsed file name or null
     */
    public static String getFileNameFromUrl(String url) {
        String decoded = Uri.decode(url);
        if (decoded != null) {
            int paramsIndex = decoded.indexOf('?');
            if (paramsIndex > 0) {
                decoded = decoded.substring(0, paramsIndex);
            }
            if (!decoded.endsWith("/")) {
                int lastSlash = decoded.lastIndexOf('/') + 1;
                if (lastSlash > 0) {
                    return decoded.substring(lastSlash);
                }
            }
        }
        return null;
    }

    /**
     * Adds an extension to the file name if it lacks one.
     *
     * @param filename the file name
     * @param mimeType the mime type to use to assign the extension
     * @return the file name with an extension with a best effort
     */
    public static String addExtensionIfMissing(String filename, String mimeType) {
        // Only a name with no dot at all is extended; for example, "report" with application/pdf
        // becomes "report.pdf", but "v1.2" is left as is.
        if (filename.lastIndexOf('.') == -1 && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                filename = filename + "." + extension;
            }
        }
        return filename;
    }

    /**
     * Resolves the file name to use for downloading a file where all the three methods of
     * getting the name are available.
     *
     * @param contentDisposition the Content-Disposition header or null
     * @param contentLocation the Content-Location header or null
     * @param mimeType the mime type
     * @return the file name or null
     */
    public static String resolveFileName(String contentDisposition,
          String contentLocation, String mimeType) {
        // The header name wins, and the Content-Location URL is used only when the header yields
        // nothing.
        String filename = parseContentDispositionFileName(contentDisposition);
        if (TextUtils.isEmpty(filename)) {
            filename = getFileNameFromUrl(contentLocation);
        }
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        return addExtensionIfMissing(filename, mimeType);
    }

    /**
     * Decodes a byte array which has been encoded with the quoted-printable algorithm.
     *
     * @param in The byte array to be decoded. If {@code null}, then {@code null} will be returned.
     * @return a byte array with the decoded data. {@code null} will be returned, iff {@code in} is {@code null} or
     * if the input contains an illegal escape sequence (e.g. "=2H").
     */
    private final static byte[] decodeQuotedPrintable(byte[] in) {
        int n = 0;
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < in.length; i++) {
                byte b = in[i];
                // '=' is decoded only when two more bytes follow it, so an '=' in the last two
                // positions is copied as-is. For example, "a=41" becomes "aA"; non-hex digits make
                // parseInt throw, and the whole result is then null.
                if (b == '=' && i <= in.length - 3) {
                    n = Integer.parseInt(new String(in, i + 1, 2), 16); // interprete the next two bytes as hexadecimal number
                    i += 2; // consume the two further bytes
                    out.write(n);
                } else {
                    out.write(b);
                }
            }
            byte data[] = out.toByteArray();
            return data;
        } catch (NumberFormatException e) {
            // headerData contains "=XX" where XX are no hex digits
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * check string by MIME_ENCODED_PATTERN, if match, then parse it accroding to MIME encoding rule
     * @param string either raw filename obtained from header or result of previous step
     * @return Filename or null if string pattern is not matched
     */
    private static String decodeMimeEncodedWord(String string) {
        // find() lets the encoded word sit inside other text, but only the first one is decoded
        // and the surrounding text is dropped. B is Base64 and Q is quoted-printable; any other
        // encoding letter returns the text undecoded. An unknown charset or bad input ends in a
        // caught exception and null.
        Matcher m = MIME_ENCODED_PATTERN.matcher(string);
        if (m.find()) {
            try {
                String charSet = m.group(1);
                String contentType = m.group(2);
                String rawFilename = m.group(3);
                if (contentType.equalsIgnoreCase("b")) {
                    return new String(Base64.decode(rawFilename.getBytes(), Base64.DEFAULT), charSet);
                } else if (contentType.equalsIgnoreCase("q")) {
                    final byte[] decodedBytes = decodeQuotedPrintable(rawFilename.getBytes());
                    if (decodedBytes != null) {
                        return new String(decodedBytes, charSet);
                    }
                } else {
                    return rawFilename;
                }
            } catch (IllegalStateException ise) {

            } catch (UnsupportedEncodingException e) {

            } catch (IllegalArgumentException e) {

            }
        }
        return null;
    }

    private static String decodeRfc5987(String string) {
        // Percent-decodes the value with the charset named in the string; for example,
        // UTF-8''a%20b.txt gives "a b.txt". An unsupported charset or a malformed escape gives
        // null.
        Matcher m = RFC5987_PATTERN.matcher(string);
        if (m.find()) {
            try {
                String charSet = m.group(1);
                String rawFilename = m.group(3);

                return URLDecoder.decode(rawFilename, charSet);
            } catch (IllegalStateException ise) {

            } catch (UnsupportedEncodingException e) {

            } catch (IllegalArgumentException e) {

            }
        }
        return null;
    }

    /**
     * if raw filename contains any char that does not belong to ISO-8859-1 charset, or was encoded by
     * other encoding(as UTF-8), then not found method to Mojibake, hence return null
     * @param string either raw filename obtained from header or result of previous step
     * @return Filename or null if fix Mojibake failed
     */
    private static String fixMojibake(String string) {
        // Reads each char as one ISO-8859-1 byte, then reads those bytes back as UTF-8. This
        // repairs UTF-8 that was read as Latin-1, for example "Ã©" becomes "é". Plain ASCII comes
        // back unchanged, which sends the caller to step 4. Any char above U+00FF or any invalid
        // UTF-8 sequence gives null.
        try {
            CharsetEncoder asciiEncoder = Charset.forName("ISO-8859-1").newEncoder();
            asciiEncoder.onMalformedInput(CodingErrorAction.REPORT);
            asciiEncoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            ByteBuffer bb = asciiEncoder.encode(CharBuffer.wrap(string.toCharArray()));

            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            return decoder.decode(bb).toString();

        } catch (IllegalStateException ise) {

        } catch (CharacterCodingException e) {

        } catch (IllegalArgumentException e) {

        }
        return null;
    }

    /**
     * Returns the part of the given name after its last directory separator, or an empty
     * string if that part refers to the current or parent directory.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no '/', so the whole name is kept; "a/b/c.txt" gives
        // "c.txt". Only '/' counts as a separator.
        String segment = name.substring(name.lastIndexOf('/') + 1);
        if (".".equals(segment) || "..".equals(segment)) {
            return "";
        }
        return segment;
    }

    /**
     * Splits at the last dot and probes name.ext, then name-1.ext, name-2.ext and so on. For
     * example, with a.txt and a-1.txt present the result is a-2.txt. An empty name becomes
     * "unknown", and ".cfg" has an empty base, so its next candidate is "-1.cfg".
     */
    public static File getUniqueFile(String directory, String name) {
        name = lastPathSegment(name);
        if (TextUtils.isEmpty(name)) {
            name = "unknown";
        }
        String suffix = "";
        int ext = name.lastIndexOf('.');
        if (ext != -1) {
            suffix = name.substring(ext);
            name = name.substring(0, ext);
        }
        int count = 1;
        File file = new File(directory, name + suffix);
        while (file.exists()) {
            file = new File(directory, name + "-" + count + suffix);
            count++;
        }
        return file;
    }

    /**
     * Returns the token of the string before the first semicolon.
     */
    public static String getFirstToken(String content) {
        String[] parts = SEMICOLON_PATTERN.split(content);
        // "text/html; charset=utf-8" gives "text/html". A string made only of semicolons splits
        // into no parts and is returned unchanged.
        return parts.length >= 1 ? parts[0].trim() : content;
    }

    public static boolean isApkFile(File file) {
        // Decided by the extension alone, ignoring case.
        return "apk".equalsIgnoreCase(FileUtils.getExtension(file));
    }

    public static boolean shouldPromptForSave(String fileName) {
        final Context context = SystemUtil.getApplicationContext();
        // Prompts only off Wi-Fi, with the setting on, for a file that is not an image by
        // extension.
        return !DeviceInfoUtils.isWifiConnected(context)
                && SettingsManager.getInstance().isMobileDownloadPromptEnabled()
                && !isImageFile(fileName);
    }

    private static boolean isImageFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        final String[] imageSuffix = { ".png", ".jpg", ".gif", ".jpeg", ".tiff", ".svg", ".webp",
                ".jfif", ".pjp", ".pjpeg", ".xpm" };

        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            // Lowercased with Locale.US, so "PHOTO.JPG" matches ".jpg"; a name without a dot is
            // never an image.
            String extension = fileName.substring(dot).toLowerCase(Locale.US);
            for (String suffix : imageSuffix) {
                if (suffix.equals(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param url The url to calculate
     * @return the subdomain of this url, or "other" if there is none
     */
    public static String getSubdomain(String url) {
        final Pattern pattern = Pattern.compile("http(s)?://(.+?)\\.vendor\\.example");
        final Matcher matcher = pattern.matcher(url);
        String subdomain = matcher.find() ? matcher.group(2) : null;
        if (TextUtils.isEmpty(subdomain)) {
            subdomain = "other";
        }
        return subdomain;
    }

    public static int getFileIconRes(String fileName) {
        final FileTypeChecker.MediaFileType fileType = FileTypeChecker.getFileType(fileName);
        if (fileType != null) {
            final int type = fileType.fileType;
            // Types are checked in this order, and a type that is none of them, or a file type of
            // null, gets the generic icon.
            if (FileTypeChecker.isAudio(type)) {
                return R.drawable.download_item_music;
            } else if (FileTypeChecker.isVideo(type)) {
                return R.drawable.download_item_video;
            } else if (FileTypeChecker.isImage(type)) {
                return R.drawable.download_item_image;
            } else if (FileTypeChecker.isText(type)) {
                return R.drawable.download_item_txt;
            } else if (FileTypeChecker.isApk(type)) {
                return R.drawable.download_item_apk;
            }
        }
        return R.drawable.download_item_other;
    }

    /**
     * The download runs on a background thread, and the callback is invoked on the UI thread.
     */
    public static void downloadImage(String imageUrl, DownloadCallback cb) {
        ThreadUtils.runInBackground(
                new ImageDownloadTask(SystemUtil.getApplicationContext(), imageUrl, cb));
    }

    /**
     * Copies the downloaded file into the download directory under a unique name, scans it and
     * shows a toast with the outcome. The caller must connect the scanner beforehand, or the file
     * is saved without being scanned.
     */
    public static void saveImageToGallery(final String imageUrl, final MediaScannerConnection mediaScan) {
        downloadImage(imageUrl, new DownloadCallback() {
            @Override
            public void onSuccess(File downloadFile) {
                if (downloadFile != null && downloadFile.exists()) {
                    final File downloadDir = new File(SettingsManager.getInstance().getDownloadPath());
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }
                    File newFile = null;
                    String fileName = DownloadUtils.getFileNameFromUrl(imageUrl);
                    if (TextUtils.isEmpty(fileName)) {
                        // When the URL has no file name, its MD5 is used as the name, with no
                        // extension.
                        fileName = StringUtils.md5(imageUrl);
                    }
                    newFile = DownloadUtils.getUniqueFile(downloadDir.getAbsolutePath(), fileName);
                    try {
                        NewsFlowUtils.copyFile(downloadFile, newFile);
                    } catch (IOException e) {
                        OpThemedToast.makeText(SystemUtil.getApplicationContext(), R.string.news_photo_download_failed, Toast.LENGTH_SHORT).show();
                        return;
                    } catch (RuntimeException e1) {
                        OpThemedToast.makeText(SystemUtil.getApplicationContext(), R.string.news_photo_download_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (mediaScan.isConnected()) {
                        mediaScan.scanFile(newFile.getAbsolutePath(), null);
                    }
                    OpThemedToast.makeText(SystemUtil.getApplicationContext(), R.string.news_photo_download_success, Toast.LENGTH_SHORT).show();
                } else {
                    OpThemedToast.makeText(SystemUtil.getApplicationContext(), R.string.news_photo_download_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {
                OpThemedToast.makeText(SystemUtil.getApplicationContext(), R.string.news_photo_download_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called on the UI thread by ImageDownloadTask; onSuccess always gets a non-null file.
     */
    public interface DownloadCallback {
        void onSuccess(File file);

        void onFailure();
    }

    /**
     * Blocks on Glide's get(), so it must run off the UI thread. Any exception counts as failure,
     * and the finally block posts exactly one callback per run.
     */
    static class ImageDownloadTask implements Runnable {

        private String imageUrl;
        private DownloadCallback callback;
        private Context context;

        public ImageDownloadTask(Context context, String imageUrl, DownloadCallback cb) {
            this.imageUrl = imageUrl;
            this.callback = cb;
            this.context = context;
        }

        @Override
        public void run() {
            File downloadFile = null;
            try{
                // Integer.MIN_VALUE requests the original image size
                downloadFile = Glide.with(context).load(imageUrl).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // A final copy is needed for the anonymous Runnable to capture the result.
                final File file= downloadFile;
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            callback.onSuccess(file);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
        }
    }
}
