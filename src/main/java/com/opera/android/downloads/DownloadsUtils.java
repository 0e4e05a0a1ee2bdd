package com.opera.android.downloads;

import android.annotation.TargetApi;
import android.content.Context;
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

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.RequestDialogOperation;
import com.opera.android.browser.ChromiumBrowserProxy;
import com.opera.android.browser.dialog.MessageDialog;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileTypeChecker;
import com.opera.android.utilities.FileTypeChecker.MediaFileType;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.StatFsUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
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
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpHost;

public final class DownloadsUtils {
	
	/**
	 * Shared by all showToast calls.
	 */
	private static Toast toast;
	
	private static final Pattern FILENAME_PATTERN = Pattern.compile("\\s*filename(\\*?)\\s*=\\s*(\"?)([^\"]*)\\2\\s*$", Pattern.CASE_INSENSITIVE);
	
    /**
     * Matches =?charset?encoding?text?=, where encoding B is Base64 and Q is quoted-printable. Any
     * other encoding letter returns the text undecoded.
     */
    private static final Pattern ENCODED_WORD_PATTERN = Pattern.compile("=\\?(\\S*)\\?(\\S*)\\?(\\S*)\\?=", Pattern.CASE_INSENSITIVE);
    
    /**
     * Matches charset'language'text. The language group is ignored, and any value holding two
     * apostrophes is treated this way.
     */
    private static final Pattern RFC5987_PATTERN = Pattern.compile("(\\S*)'(\\S*)'(\\S*)", Pattern.CASE_INSENSITIVE);
    
    private static Hashtable sourceMap = new Hashtable();

	private DownloadsUtils() {
		
	}
	
	public static File getDownloadDirectory() {
	    File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    
	    // The /mnt scan is used only when storage is removable and not mounted. A null result
	    // makes the caller treat downloads as unavailable.
	    if (canUseRemovable() && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        //Maybe there is a more elegant way to check whether sdcard is mounted or not here 
	        publicDir = findExternalMountDirectory();
	        if (publicDir == null) {
	            return null;
	        }
	    }
	    
        return FileUtils.getWritableDirectory(publicDir);
    }

	private static boolean canUseRemovable() {
	    // Environment.isExternalStorageRemovable exists only from API 9. Older devices are treated
	    // as removable, and the nested class keeps the call out of code loaded on them.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        return true;
	    } else {
	        return GingerBreadCompatLayer.isRemovable();
	    }
	}
	
	@TargetApi(9)
	static class GingerBreadCompatLayer {
	    
	    private GingerBreadCompatLayer() {
	    }
	    
	    public static boolean isRemovable() {
	        return Environment.isExternalStorageRemovable();
	    }
	}
	
	public static File findExternalMountDirectory() {
	    final File[] dirs = new File[1];
	    dirs[0] = new File("/mnt");
        File[] files = dirs[0].listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden()
                   && file.canWrite() && file.canRead();
            }
        });
        // listFiles order is unspecified, so the first accepted entry is arbitrary. A null or
        // empty listing gives null.
        return (files == null || files.length <= 0) ? null : new File(files[0], Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Any dot counts as an extension, so "v1.2" stays unchanged. filename must not be null.
	 */
	public static String appendExtension(String filename, String mimetype) {
        if (filename.lastIndexOf('.') == -1) {
            if (mimetype != null) {
                MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                String extension = mimeTypes.getExtensionFromMimeType(mimetype);
                if (extension != null) {
                    filename += "." + extension;
                }
            }
        }
        
        return filename;
    }
	
	public static String getProxyHost(Context context) {
        HttpHost httpHost = ProxyUtils.getDefaultProxyHost(context);
        if (httpHost == null) {
            return null;
        }
		
	    return httpHost.getHostName();
    }
	
	/**
	 * A malformed URL gives NO_PROXY rather than an exception.
	 */
	public static Proxy getProxy(Context context, String url) {
	    Proxy proxy = Proxy.NO_PROXY;
        try {
            URI url1 = new URI(url);
            proxy = ProxyUtils.selectProxy(context, url1);
        } catch (URISyntaxException e) {
        }
        return proxy;
	}
	
	/**
	 * Inserts -1, -2, ... before the last dot until no file exists. For example, "a.tar.gz"
	 * becomes "a.tar-1.gz", and ".bashrc" (dot at index 0) becomes "-1.bashrc". An empty or
	 * stripped-away name becomes "unknown".
	 */
	public static File uniqueFile(String directory, String filename) {
        filename = stripPathComponents(filename);
        if (TextUtils.isEmpty(filename)) {
            filename = "unknown";
        }
        File target = new File(directory, filename);
        
        String extension;
        String title;
        final int splitIndex = filename.lastIndexOf('.');
        if (splitIndex != -1) {
            extension = filename.substring(splitIndex);
            title = filename.substring(0, splitIndex);
        } else {
            extension = "";
            title = filename;
        }

        int number = 1;
        while(target.exists()) {
            final String fullName = title + "-" + number + extension;
            target = new File(directory, fullName);
            number++;
        }
        
        return target;
	}
	
	/**
	 * Content-Disposition wins over the URL. Null means neither gave a usable name.
	 */
	public static String getFileName(String contentDisposition, String url, String mime) {
	    String filename = stripPathComponents(parseContentDisposition(contentDisposition));
        if (TextUtils.isEmpty(filename)) {
            filename = stripPathComponents(getNameFromUrl(url));
        }
        
        if (TextUtils.isEmpty(filename)) {
            return null;
        }

        return appendExtension(filename, mime);
	}
	
	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing. Negative
	 * ids are ignored. Creating a Toast needs a Looper thread, normally the UI thread.
	 */
	public static void showToast(int textId) {
	    if (textId >= 0) {
	        if (null == toast) {
	            toast = OpThemedToast.makeText(SystemUtil.getActivity(), textId, Toast.LENGTH_LONG);
	        } else {
	            toast.setText(textId);
	        }
	        toast.show();
	    }
	}
	
	public static boolean isCmwap(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && "cmwap".equalsIgnoreCase(info.getExtraInfo());
    }
	
	/**
	 * The Chromium side is updated only once its library is loaded. The setting is always saved.
	 */
	public static void setDownloadPath(String path) {
	    if (LibraryManager.getInstance().isLoaded()) {
	        ChromiumBrowserProxy.getInstance().setDownloadPath(path);
	    }
	    
	    SettingsManager.getInstance().setDownloadPath(path);
	}
	
	/**
	 * Entries with any empty field are ignored, and a repeated key replaces the earlier entry.
	 */
	public static void registerSource(String key, String type, String note) {
	    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(note)) {
	        sourceMap.put(key, new String[] {type, note});
	    }
	}
	
	/**
	 * When no path resolves, the setting is reset to the "/" default marker, a dialog is posted to
	 * the UI thread, and false is returned. A resolved path that differs from the setting is
	 * saved.
	 */
	public static boolean checkFreeSpace(long minimumSize) {
	    String downloadPath = resolveDownloadPath();
	    if (downloadPath == null) {
	        DownloadsUtils.setDownloadPath("/");
	        
	        SystemUtil.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    EventDispatcher.post(new RequestDialogOperation(new MessageDialog(-1, R.string.download_not_avaliable_dialog_message), null));
                }
	            
	        });
	        
            return false;
	    }
	    
	    final String currentDownloadPath = SettingsManager.getInstance().getDownloadPath();
	    if (!downloadPath.equals(currentDownloadPath)) {
	        setDownloadPath(downloadPath);
	    }
        
	    StatFs stat = new StatFs(downloadPath);
	    long availableStorageSize = StatFsUtils.getAvailableBytes(stat, 0L);
        // Free space must strictly exceed minimumSize, so equal sizes fail.
        if (minimumSize >= availableStorageSize) {
            showToast(R.string.download_no_free_space);
    	    return false;
    	}
	    
	    return true;
	}
	
    // Only APK files are checked; every entry of the archive must be readable.
    public static boolean isValidZip(File file) throws IOException {
        if (!isApk(file)) {
            return true;
        }
        boolean isValid = true;
        ZipFile zipFile = null;
        ZipInputStream zipInput = null;
        try {
            zipFile = new ZipFile(file);
            zipInput = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry = zipInput.getNextEntry();
            if (zipEntry == null) {
                return false;
            }
            while (zipEntry != null) {
                Closeable closeable = zipFile.getInputStream(zipEntry);
                IOUtils.closeQuietly(closeable);
                zipEntry = zipInput.getNextEntry();
            }
        } finally {
            IOUtils.closeQuietly(zipFile);
            Closeable[] closeables = new Closeable[] {zipInput};
            IOUtils.closeAllQuietly(closeables);
        }
        return isValid;
    }
    
    private static boolean isApk(File file) {
        return "apk".equalsIgnoreCase(FileUtils.getExtension(file));
    }
    
    /**
     * Keeps only the text after the last '/' or platform separator, so a header or URL value names
     * a file, not a path. "." and ".." become empty so callers fall back to another name.
     */
    private static String stripPathComponents(String filename) {
        if (filename == null) {
            return null;
        }
        int index = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
        String name = filename.substring(index + 1);
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }
    
    /**
     * Returns null for an unknown key. Hashtable throws NullPointerException for a null key.
     */
    public static String[] getSourceInfo(String key) {
        return (String[]) sourceMap.get(key);
    }

    public static String getNameFromUrl(String url) {
        String filename = Uri.decode(url);
        if (filename != null) {
            int queryIndex = filename.indexOf('?');
            if (queryIndex > 0) {
                filename = filename.substring(0, queryIndex);
            }
            if (!filename.endsWith("/")) {
                int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                    return filename;
                }
            }
        }
        return null;
    }
    
    public static File getFileForName(String name) {
        String downloadPath = SettingsManager.getInstance().getDownloadPath();
        File target = uniqueFile(downloadPath, name);
        return target;
    }
    
    private static String resolveDownloadPath() {
        boolean isDefaultDownloadPath = true;
        String currentDownloadPath = SettingsManager.getInstance().getDownloadPath();
        File currentDownloadDir = new File(currentDownloadPath);
        // "/" in settings marks the default location, not the filesystem root.
        if (!"/".equals(currentDownloadPath)) {
            isDefaultDownloadPath = false;
        }
        
        if (isDefaultDownloadPath) {
            final File downloadDirFile = getDownloadDirectory();
            if (downloadDirFile == null) {
                currentDownloadPath = null;
            } else {
                currentDownloadPath = downloadDirFile.getAbsolutePath();
            }
        } else {
            // True whenever the path is not an existing directory. An existing directory is used
            // as is.
            if (currentDownloadDir.exists() && !currentDownloadDir.isDirectory() || !currentDownloadDir.exists()) {
                File writeDir = FileUtils.getWritableDirectory(currentDownloadDir);
                if (writeDir == null) {
                    writeDir = getDownloadDirectory();
                    if (writeDir == null) {
                        return null;
                    }
                }
                currentDownloadPath = writeDir.getAbsolutePath();
            }
        }
        return currentDownloadPath;
    }
	
    private static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    
    //black magic goes here
    private static String parseContentDisposition(String contentDisposition) {
        String filename = null;
        if (!TextUtils.isEmpty(contentDisposition)) {
            String[] contentDispositionParts = SEMICOLON_PATTERN.split(contentDisposition);

            for (String part : contentDispositionParts) {
  
                Matcher m = FILENAME_PATTERN.matcher(part);
                if (m.find()) {
                    String filenameWithQuotes;
                    try {
                        // Group 3 is the value without quotes, and the \2 back-reference makes a
                        // closing quote required only when an opening one is present. Both
                        // filename= and filename*= match, and the break below keeps whichever part
                        // comes first in the header.
                        filenameWithQuotes = m.group(3); // "filename" and "filename*"
                    } catch (IllegalStateException ex) {
                        continue;
                    }
                    filename = parseEncodedWord(filenameWithQuotes);
                    
                    if (TextUtils.isEmpty(filename)) {
                        filename = parseRfc5987(filenameWithQuotes);
                    }
                    
                    if (TextUtils.isEmpty(filename)) {
                        filename = fixCharset(filenameWithQuotes);
                    }
               
                    // Plain ASCII passes fixCharset unchanged, so an unchanged result means
                    // nothing was decoded yet and the value is percent-decoded as UTF-8. For
                    // example, "report%20q1.pdf" becomes "report q1.pdf"; URLDecoder also turns
                    // '+' into a space.
                    if (!TextUtils.isEmpty(filename) && filename.equals(filenameWithQuotes)) {
                        filename = null;
                        try {
                            filename = URLDecoder.decode(filenameWithQuotes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    
                    // If every decoder gave nothing, the raw value is kept so a name is still
                    // returned.
                    if (TextUtils.isEmpty(filename)) {
                        filename = filenameWithQuotes;
                    }
                    
                    break;
                }
            }
        }
        return filename;
    }
    
    private static String parseEncodedWord(String encodedWord) {
        String decoded = null;
        Matcher m = ENCODED_WORD_PATTERN.matcher(encodedWord);
        String charset = null;
        String encoding = null;
        String text = null;
        try {
            if (m.find()) {
                charset = m.group(1);
                encoding = m.group(2);
                text = m.group(3);
                if (encoding.equalsIgnoreCase("b")) {
                    decoded = new String(Base64.decode(text.getBytes(), Base64.DEFAULT), charset);
                } else if (encoding.equalsIgnoreCase("q")) {
                    byte[] bytes = decodeQuotedPrintable(text.getBytes());
                    if (bytes != null) {
                        decoded = new String(bytes, charset);
                    }
                } else {
                    decoded = text;
                }
            }
        } catch (IllegalStateException ex) {
        } catch (UnsupportedEncodingException ex) {
        } catch (IllegalArgumentException ex) {
        }
        
        return decoded;
    }
    
    /**
     * "=" followed by two hex digits becomes one byte, so "=E4" gives 0xE4. A non-hex pair makes
     * the whole result null, so the caller decodes nothing.
     */
    private static final byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] result = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i];
                // The bound ensures two chars follow the '='. An '=' in the last two positions is
                // copied as is.
                if (b == '=' && i <= bytes.length - 3) {
                    String sub = new String(bytes, i + 1, 2);
                    int v = Integer.parseInt(sub, 16);
                    buffer.write(v);
                    i += 2;
                } else {
                    buffer.write(b);
                }
            }
            result = buffer.toByteArray();
        } catch (NumberFormatException ex) {
            result = null;
        } finally {
            IOUtils.closeQuietly(buffer);
        }
        return result;
    }
    
    private static String parseRfc5987(String encodedFilename) {
        String decoded = null;
        Matcher m = RFC5987_PATTERN.matcher(encodedFilename);
        try {
            if (m.find()) {
                String charset = m.group(1);
                String text = m.group(3);
                decoded = URLDecoder.decode(text, charset);
            }
        } catch (IllegalStateException ex) {
        } catch (UnsupportedEncodingException ex) {
        } catch (IllegalArgumentException ex) {
        }
        return decoded;
    }
    
    //VERY VERY BLACK MAGIC...
    private static String fixCharset(String encodedFilename) {
        String decoded = null;
        try {
            // Header text arrives as one char per byte, so encoding it back as ISO-8859-1 recovers
            // the raw bytes, which are then read as UTF-8. For example, "Ã©" (U+00C3 U+00A9)
            // becomes bytes C3 A9 and decodes to "é". A char above U+00FF or an invalid UTF-8
            // sequence throws CharacterCodingException and leaves null.
            ByteBuffer attackerEncoded = Charset.forName("ISO-8859-1").newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(encodedFilename.toCharArray()));
            CharBuffer decodedFilename = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(attackerEncoded);
            decoded = decodedFilename.toString();
        } catch (IllegalStateException ex) {
        } catch (CharacterCodingException ex) {
        } catch (IllegalArgumentException ex) {
        }
        return decoded;
    }
    
    public static boolean shouldUseFirst(String filename) {
        boolean needDownloadInThread = false;
        if (DeviceInfoUtils.isFirstDownloaderUnsupported(SystemUtil.getContext())) {
            needDownloadInThread = true;
        }
        
        boolean needUseExternalDownloader = false;
        boolean isDual = SettingsManager.getInstance().isFirstDownloaderEnabled();
        // Image names never go to this downloader.
        if (isDual && !needDownloadInThread && !isImageExtension(filename)) {
            needUseExternalDownloader = true; 
        }
        return needUseExternalDownloader;
    }
    
    public static boolean shouldUseSecond(String filename) {
        boolean isDual = SettingsManager.getInstance().isSecondDownloaderEnabled();
        boolean needDownloadInThread = !DeviceInfoUtils.isSecondDownloaderSupported(SystemUtil.getContext());
        boolean needUseExternalDownloader = false;
        // Image names never go to this downloader.
        if (isDual && !needDownloadInThread && !isImageExtension(filename)) {
            needUseExternalDownloader = true; 
        }
        return needUseExternalDownloader;
    }
    
    /**
     * Only the last extension is compared, lowercased with Locale.US so locale-specific case rules
     * do not change the match.
     */
    private static boolean isImageExtension(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        String[] imageExtensions = { ".png", ".jpg", ".gif", ".jpeg", ".tiff", ".svg", ".webp", ".jfif", ".pjp", ".pjpeg", ".xpm"};
        boolean isImage = false;
        final int splitIndex = filename.lastIndexOf('.');
        if (splitIndex >= 0) {
            final String extension = filename.substring(splitIndex).toLowerCase(Locale.US);
            for (String imageExtension : imageExtensions) {
                if (imageExtension.equals(extension)) {
                    isImage = true;
                    break;
                }
            }
        }
        return isImage;
    }
    
    public static String getSubdomain(String url){
        String subdomain = null;
        String hostPattern =  "http(s)?://(.+?)\\.browser-vendor\\.example";
        Pattern pattern = Pattern.compile(hostPattern);
        Matcher m = pattern.matcher(url);
        if (m.find()) {
            subdomain = m.group(2);
        }
        if(TextUtils.isEmpty(subdomain)){
            subdomain = "other";
        }
        return subdomain;
    }
    
    /**
     * The first matching category wins. An unknown or null type keeps the generic icon.
     */
    public static int getIconForFile(String fileName){
        int resId = R.drawable.download_item_other;
        MediaFileType mediaFileType = FileTypeChecker.getFileType(fileName);
        if (mediaFileType != null) {
            int type = mediaFileType.fileType;
            if (FileTypeChecker.isAudio(type)) {
                resId = R.drawable.download_item_music;
            } else if (FileTypeChecker.isVideo(type)) {
                resId = R.drawable.download_item_video;
            } else if (FileTypeChecker.isImage(type)) {
                resId = R.drawable.download_item_image;
            } else if (FileTypeChecker.isText(type)) {
                resId = R.drawable.download_item_txt;
            } else if (FileTypeChecker.isApk(type)) {
                resId = R.drawable.download_item_apk;
            }
        }
        return resId;
    }

    /**
     * The confirm dialog flies into the downloads list only while that list is showing.
     */
    public static boolean skipsAnimation(String filename) {
        return SystemUtil.getMainActivity().getDownloadsFragment() == null;
    }

    /**
     * Images are saved without the fly-in animation.
     */
    public static boolean skipsAnimationForType(String filename) {
        return filename != null && isImageExtension(filename);
    }

    /**
     * A confirm dialog closes at once where it would not fly into the downloads list.
     */
    public static boolean shouldDismissDirectly(String filename) {
        return skipsAnimation(filename) || skipsAnimationForType(filename);
    }

    /**
     * The MIME type of a Content-Type header, without its parameters: "text/html; charset=gbk"
     * gives "text/html".
     */
    public static String getMimeType(String contentType) {
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
    }

    /**
     * The user name and password written in a URL ("http://user:pass@host/"), or null when it holds
     * none.
     */
    public static String[] getCredentials(String url) {
        String userInfo = Uri.parse(url).getUserInfo();
        if (userInfo == null) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return colon < 0 ? new String[] { userInfo, "" }
                : new String[] { userInfo.substring(0, colon), userInfo.substring(colon + 1) };
    }

    /**
     * The kind of file a download holds, as the statistics name it: apk, audio, video, image, text
     * or other.
     */
    public static String getStatisticType(String fileName) {
        MediaFileType mediaFileType = FileTypeChecker.getFileType(fileName);
        if (mediaFileType != null) {
            int type = mediaFileType.fileType;
            if (FileTypeChecker.isApk(type)) {
                return "apk";
            } else if (FileTypeChecker.isAudio(type)) {
                return "audio";
            } else if (FileTypeChecker.isVideo(type)) {
                return "video";
            } else if (FileTypeChecker.isImage(type)) {
                return "image";
            } else if (FileTypeChecker.isText(type)) {
                return "text";
            }
        }
        return "other";
    }
}
