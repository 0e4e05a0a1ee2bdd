package com.opera.android.utilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells the kind of a file (audio, video, image, text, APK) and its MIME type from the
 * extension of its name.
 */
public final class FileTypeChecker {

    /**
     * A known kind of file: its type number, in the band of its kind, and its MIME type.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    private static final int AUDIO = 100;
    private static final int VIDEO = 200;
    private static final int IMAGE = 300;
    private static final int TEXT = 400;
    private static final int APK = 500;
    private static final int BAND = 100;

    private static final Map<String, MediaFileType> TYPES = new HashMap<String, MediaFileType>();

    static {
        add(AUDIO, "audio/mpeg", "mp3");
        add(AUDIO + 1, "audio/mp4", "m4a");
        add(AUDIO + 2, "audio/x-wav", "wav");
        add(AUDIO + 3, "audio/amr", "amr");
        add(AUDIO + 4, "audio/x-ms-wma", "wma");
        add(AUDIO + 5, "audio/ogg", "ogg");
        add(AUDIO + 6, "audio/aac", "aac");
        add(AUDIO + 7, "audio/flac", "flac");
        add(AUDIO + 8, "audio/midi", "mid", "midi");
        add(VIDEO, "video/mp4", "mp4", "m4v");
        add(VIDEO + 1, "video/3gpp", "3gp", "3gpp");
        add(VIDEO + 2, "video/webm", "webm");
        add(VIDEO + 3, "video/x-matroska", "mkv");
        add(VIDEO + 4, "video/x-msvideo", "avi");
        add(VIDEO + 5, "video/x-flv", "flv");
        add(VIDEO + 6, "video/x-ms-wmv", "wmv");
        add(VIDEO + 7, "video/quicktime", "mov");
        add(VIDEO + 8, "application/vnd.rn-realmedia", "rm", "rmvb");
        add(IMAGE, "image/jpeg", "jpg", "jpeg");
        add(IMAGE + 1, "image/gif", "gif");
        add(IMAGE + 2, "image/png", "png");
        add(IMAGE + 3, "image/bmp", "bmp");
        add(IMAGE + 4, "image/webp", "webp");
        add(TEXT, "text/plain", "txt");
        add(TEXT + 1, "text/html", "html", "htm");
        add(TEXT + 2, "text/xml", "xml");
        add(APK, "application/vnd.android.package-archive", "apk");
    }

    private static void add(int type, String mimeType, String... extensions) {
        MediaFileType fileType = new MediaFileType(type, mimeType);
        for (String extension : extensions) {
            TYPES.put(extension, fileType);
        }
    }

    private FileTypeChecker() {
    }

    /**
     * The kind of the file named path (a path, name or URL), or null when its extension is not
     * known.
     */
    public static MediaFileType getFileType(String path) {
        if (path == null) {
            return null;
        }
        return TYPES.get(FileUtils.getExtension(path).toLowerCase(Locale.US));
    }

    public static String getMimeType(String path) {
        MediaFileType type = getFileType(path);
        return type == null ? null : type.mimeType;
    }

    public static boolean isKnownFileType(String path) {
        return getFileType(path) != null;
    }

    public static boolean isAudio(int fileType) {
        return fileType >= AUDIO && fileType < AUDIO + BAND;
    }

    public static boolean isVideo(int fileType) {
        return fileType >= VIDEO && fileType < VIDEO + BAND;
    }

    public static boolean isImage(int fileType) {
        return fileType >= IMAGE && fileType < IMAGE + BAND;
    }

    public static boolean isText(int fileType) {
        return fileType >= TEXT && fileType < TEXT + BAND;
    }

    public static boolean isApk(int fileType) {
        return fileType >= APK && fileType < APK + BAND;
    }
}
