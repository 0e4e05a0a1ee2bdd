/*
 * Picks the app's external storage directory, preferring a removable SD card, and derives download
 * and saved-page folders beneath it. getStoragePath first looks through the app's external files
 * directories for one under a known SD-card prefix. If none matches, it falls back to
 * detectStorageRoot, which tries a legacy mount, then mount points read from vold.fstab, then a
 * fixed list of card paths. When no card is found, the string sdcard_not_exist is passed along in
 * place of a path, and callers compare against it. The lists of known card and primary-storage
 * paths are built lazily once and shared.
 */
package com.opera.android.utilities;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils
{
    public static String getStoragePath()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // getExternalFilesDirs exists from KitKat on, and its entries can be null for storage
            // that is not currently available, hence the null check.
            File[] files = SystemUtil.getAppContext().getExternalFilesDirs(null);
            for (File f : files)
            {
                if (f != null)
                {
                    String path = f.getPath();
                    // Only a directory under one of the known card roots wins, e.g.
                    // /storage/sdcard1/Android/data/com.example.app/files; the primary emulated
                    // storage is passed over here.
                    if (isExtSdCardPath(path))
                        return path;
                }
            }
        }
        String storageRoot = detectStorageRoot();
        if ("sdcard_not_exist".equals(storageRoot))
            return "sdcard_not_exist"; // sdcard not exist.
        String packageName = SystemUtil.getAppContext().getPackageName();
        // Builds root/Android/data/package/files by hand, e.g.
        // /storage/extSdCard/Android/data/com.example.app/files.
        return new StringBuilder()
                .append(storageRoot)
                .append(File.separator)
                .append("Android")
                .append(File.separator)
                .append("data")
                .append(File.separator)
                .append(packageName)
                .append(File.separator)
                .append("files")
                .toString();
    }

    /**
     * Creates the Download and SavedPages subfolders under the storage path when they are missing;
     * existing folders are left alone.
     */
    public static void createDirectories()
    {
        String appSdcardStorage = getStoragePath();
        if (appSdcardStorage == "sdcard_not_exist")
            return;
        ensureSubdir(appSdcardStorage, "Download");
        ensureSubdir(appSdcardStorage, "SavedPages");
    }

    public static String getSavedPagesDir()
    {
        // getStoragePath also runs inside createDirectories, so the directory and file checks
        // happen twice per call.
        createDirectories();
        String appSdcardStorage = getStoragePath();
        if ("sdcard_not_exist".equals(appSdcardStorage))
            return "sdcard_not_exist";
        return appSdcardStorage + File.separator + "SavedPages";
    }

    public static String getDownloadDir()
    {
        createDirectories();
        String appSdcardStorage = getStoragePath();
        if ("sdcard_not_exist".equals(appSdcardStorage))
            return "sdcard_not_exist";
        return appSdcardStorage + File.separator + "Download";
    }

    /**
     * The Download folder of the primary storage, where downloads go unless the user picks
     * another folder.
     */
    public static String getDefaultDownloadPath()
    {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /**
     * Whether the storage holding the path is mounted for reading and writing.
     */
    public static boolean isStorageAvailable(String path)
    {
        // getExternalStorageState(File) reports the state of the volume that holds the path. Only
        // MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(path)));
    }

    public static boolean isStoragePath(String path)
    {
        String appSdcardStorage = getStoragePath();
        if ("sdcard_not_exist".equals(appSdcardStorage))
            return false;
        // This is an exact string match: the same directory written with a trailing slash does not
        // match.
        return path.equals(appSdcardStorage);
    }

    public static boolean isInStoragePath(String path)
    {
        String appSdcardStorage = getStoragePath();
        if ("sdcard_not_exist".equals(appSdcardStorage))
            return false;
        // A plain prefix test: .../files/Download matches, and so does .../files2.
        return path.startsWith(appSdcardStorage);
    }

    /**
     * Built on first use by getExtSdCardPaths and shared afterwards.
     */
    static List<String> extSdCardPaths;

    private static String detectStorageRoot()
    {
        // Below Ice Cream Sandwich with removable primary storage, /mnt/sdcard itself is taken as
        // the card when present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Environment.isExternalStorageRemovable())
        {
            if (new File("/mnt/sdcard").exists())
                return "/mnt/sdcard";
        }
        // vold mount points are checked in file order, and only one that is also in the known card
        // list is accepted. A missing fstab goes straight to the fixed list.
        ArrayList<String> paths = readVoldMountPoints();
        if (paths != null)
        {
            for (String path : paths)
            {
                if (getExtSdCardPaths().contains(path))
                    return path;
            }
        }
        return findFirstExistingExtSdCard();
    }

    /**
     * Synchronized so that two threads cannot both build the list on first use. Callers get the
     * shared list, not a copy.
     */
    private static synchronized List<String> getExtSdCardPaths()
    {
        if (extSdCardPaths == null)
        {
            extSdCardPaths = new ArrayList<>();
            extSdCardPaths.add("/storage/extSdCard");
            extSdCardPaths.add("/storage/sdcard1");
            extSdCardPaths.add("/mnt/sdcard2");
        }
        return extSdCardPaths;
    }

    private static synchronized ArrayList<String> readVoldMountPoints()
    {
        String vold = FileUtils.readFileAsString("/system/etc/vold.fstab");
        if (vold == null)
            return null;
        ArrayList<String> paths = new ArrayList<>();

        String[] lines = vold.split("\n");
        String line;
        for (int i = 0; i < lines.length; i++)
        {
            line = lines[i];
            line = line.trim();
            if (line.startsWith("dev_mount"))
            {
                // A line such as "dev_mount sdcard /mnt/sdcard2 auto" yields /mnt/sdcard2 as its
                // third field. Splitting on single spaces means two spaces in a row produce an
                // empty field and shift that index.
                String[] fields = line.split(" ");
                // The length check keeps short dev_mount lines from indexing past the end.
                if (fields[0].contains("dev_mount") && fields.length > 2)
                {
                    if (new File(fields[2]).exists())
                    {
                        paths.add(fields[2]);
                    }
                }
            }
        }

        return paths;
    }

    private static String findFirstExistingExtSdCard()
    {
        for (String path : getExtSdCardPaths())
        {
            if (new File(path).exists())
            {
                return path;
            }
        }

        // Falls back to the sentinel string rather than null, and the callers here compare against
        // that string.
        return "sdcard_not_exist";
    }

    public static boolean isExtSdCardPath(String path)
    {
        for (String extPath : getExtSdCardPaths())
        {
            if (path.startsWith(extPath))
                return true;
        }
        return false;
    }

    /**
     * Lists the primary storage first and the detected card root second, each only when found.
     * Below Ice Cream Sandwich with removable storage, only the platform's external directory is
     * returned.
     */
    public static File[] getStorageDirs()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Environment.isExternalStorageRemovable())
        {
            return new File[] { Environment.getExternalStorageDirectory() };
        }
        ArrayList<File> dirs = new ArrayList<>();
        File primaryDir = findPrimaryStorageDir();
        if (primaryDir != null)
        {
            dirs.add(primaryDir);
        }
        String storagePath = detectStorageRoot();
        if (!"sdcard_not_exist".equals(storagePath))
        {
            dirs.add(new File(storagePath));
        }
        // With one or two entries a new array of that size comes back. With none, the given
        // one-slot array is returned holding null.
        return dirs.toArray(new File[1]);
    }

    private static File findPrimaryStorageDir()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Environment.isExternalStorageRemovable())
        {
            return null;
        }
        // The first existing path in the fixed list wins, checked in the order emulated/0,
        // sdcard0, /mnt/sdcard.
        for (String path : getPrimaryStoragePaths())
        {
            File file = new File(path);
            if (file.exists())
            {
                return file;
            }
        }
        return null;
    }

    public static boolean isStorageDir(File file)
    {
        // An exact match against the known card roots, unlike the prefix test in isExtSdCardPath.
        return isKnownExtSdCard(file.getPath()).booleanValue();
    }

    private static Boolean isKnownExtSdCard(String path)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Environment.isExternalStorageRemovable())
        {
            // When /mnt/sdcard is missing on those old releases, the check falls through to the
            // known card list.
            if (new File("/mnt/sdcard").exists())
                return "/mnt/sdcard".equals(path);
        }
        return getExtSdCardPaths().contains(path);
    }

    public static boolean isRootDir(File file)
    {
        String parent = file.getParent();
        // Only a path with no parent component gives true, such as "/" or a bare relative name
        // like "foo".
        return parent == null;
    }

    private static List<String> primaryStoragePaths;

    private static synchronized List<String> getPrimaryStoragePaths()
    {
        if (primaryStoragePaths == null)
        {
            primaryStoragePaths = new ArrayList<>();
            primaryStoragePaths.add("/storage/emulated/0");
            primaryStoragePaths.add("/storage/sdcard0");
            primaryStoragePaths.add("/mnt/sdcard");
        }
        return primaryStoragePaths;
    }

    public static boolean isPrimaryStorageDir(File file)
    {
        return isPrimaryStoragePath(file.getPath());
    }

    private static boolean isPrimaryStoragePath(String path)
    {
        // With removable primary storage no path counts as primary, so /mnt/sdcard returns false
        // here even though it is in the list.
        if (Environment.isExternalStorageRemovable())
        {
            return false;
        }
        return getPrimaryStoragePaths().contains(path);
    }

    /**
     * mkdirs also creates any missing parents, e.g. the whole Android/data/package/files chain
     * before Download.
     */
    private static synchronized void ensureSubdir(String dirName, String subdirName)
    {
        File root = new File(dirName);
        File dir = new File(root, subdirName);
        if (!dir.exists())
            dir.mkdirs();
    }
}
