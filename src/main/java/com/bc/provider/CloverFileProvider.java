/*
 * Serves files to other apps by mapping a content URI onto a directory on external storage and
 * opening the named file read-only. openFile lazily builds the shared URI prefix from the package
 * name, asks toDirectoryPath for the directory, then joins it with the last segment of the URI
 * path. toDirectoryPath rewrites the external_files and externalCache prefixes, and a bare file
 * name, into external-storage paths. Empty URIs or modes go straight to the FileProvider base
 * implementation.
 */
package com.bc.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.bc.common.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 为其他应用提供文件访问，兼容 [/external_files]、[/externalCache] 前缀及只有文件名的旧 URI 格式。
 **/
public class CloverFileProvider extends FileProvider {

    /**
     * Built once from the package name on the first openFile call with a non-empty uri and mode,
     * then shared by every instance; toDirectoryPath compares each URI against it.
     */
    private static String uriPrefix;
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        if (TextUtils.isEmpty(uri.toString()) || TextUtils.isEmpty(mode)) {
            Logger.log("CloverFileProvider", " uri and mode exists null");
            return super.openFile(uri, mode);
        } else if (uriPrefix == null) {
            Context ctx = getContext();
            if (null != ctx) {
                String pkgName = ctx.getPackageName();
                if (!TextUtils.isEmpty(pkgName)) {
                    uriPrefix = "content://" + pkgName + ".provider.CloverFileProvider";
                }
            }
        }
        Logger.log("CloverFileProvider", " open file " + uri + " mode " + mode);
        String directoryPath = toDirectoryPath(uri);
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            // Keeps only the last segment with its leading slash, e.g. "/a/b.apk" becomes
            // "/b.apk".
            path = path.substring(path.lastIndexOf("/"));
            File file = new File(directoryPath , path);
            Logger.log("CloverFileProvider", " file " + file.getAbsolutePath());
            // Returns null instead of a descriptor when any segment is "..", the file doesn't
            // exist, or the path was empty.
            if (!hasParentSegment(file.getPath()) && file.exists()) {
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        return parcelFileDescriptor;
    }

    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private String toDirectoryPath(Uri uri) {
        String path = uri.toString();
        StringBuilder sb = new StringBuilder();
        if (path.startsWith(uriPrefix)) {
            path = path.substring(uriPrefix.length());
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path.startsWith("/external_files")) {
                path = path.replaceFirst("/external_files", sdPath);
            } else if (path.startsWith("/externalCache")) {
                path = path.replaceFirst("/externalCache", sdPath);
            } else if (path.lastIndexOf("/") == 0) {
                path =  sdPath + "/torch/apk" + path;
            }
            // 先保留目录即可
            sb.append(path.substring(0, path.lastIndexOf("/") + 1));
        } else {
            sb.append(path);
        }
        return sb.toString();
    }
}
