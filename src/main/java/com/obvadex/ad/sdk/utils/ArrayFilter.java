package com.obvadex.ad.sdk.utils;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class ArrayFilter {

    /**
     * 获得过滤的后的响应数组
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Set<T> excludeFiles(T[] arrays, List<File> excludes) {
        Set<T> arraySet = new HashSet<>();

        for (T array : arrays) {
            arraySet.add(array);
        }

        // 遍历
        for (File exclude : excludes) {
            T find = null;
            if (arrays instanceof String[]) {
                find = (T) exclude.getAbsolutePath();
            } else if (arrays instanceof ZipFile[]) {
                String path = exclude.getAbsolutePath();
                for (T item : arrays) {
                    if (item != null && path.equals(((ZipFile) item).getName())) {
                        find = item;
                    }
                }
            } else if (arrays instanceof DexFile[]) {
                String path = exclude.getAbsolutePath();
                for (T item : arrays) {
                    if (item != null && path.equals(((DexFile) item).getName())) {
                        find = item;
                    }
                }
            } else if (arrays instanceof File[]) {
                find = (T) new File(exclude.getAbsolutePath());
            }
            arraySet.remove(find);
        }

        return arraySet;
    }
}
