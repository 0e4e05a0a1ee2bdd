/*
 * Reads block size, free blocks and total blocks from a StatFs and combines them into byte counts.
 * From Jelly Bean MR2 on it uses the long getters, and below that the older int getters.
 * createStatFs builds the StatFs only for an existing path and turns runtime failures into null,
 * which callers must check before passing the result to the byte methods.
 */
package com.opera.android.utilities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * Provides StatFs queries across Android versions.
 */
public class StatFsUtils
{
    /**
     * @return The available bytes after leaving the given number of blocks free.
     */
    public static long getAvailableBytes(StatFs statFs, long minMBytesToLeaveFree)
    {
        // Example: 1000 free blocks, 10 held back and 4096-byte blocks give (1000 - 10) * 4096 =
        // 4,055,040 bytes. The result is negative when fewer blocks are free than are held back.
        long availableBytes = getAvailableBlocks(statFs) - minMBytesToLeaveFree;

        availableBytes *= getBlockSize(statFs);
        return availableBytes;
    }

    public static long getTotalBytes(StatFs statFs)
    {
        // Both factors are long, e.g. 4096 * 1,000,000 = 4,096,000,000 bytes, which stays correct
        // past the int range.
        return getBlockSize(statFs) * getBlockCount(statFs);
    }

    private static long getBlockSize(StatFs statFs)
    {
        // Each API level's calls sit in their own nested class, so the newer methods are touched
        // only when this check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? JellyBeanMr2CompatLayer.getBlockSize(statFs)
                : GenericCompatLayer.getBlockSize(statFs);
    }

    private static long getAvailableBlocks(StatFs statFs)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? JellyBeanMr2CompatLayer.getAvailableBlocks(statFs)
                : GenericCompatLayer.getAvailableBlocks(statFs);
    }

    private static long getBlockCount(StatFs statFs)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? JellyBeanMr2CompatLayer.getBlockCount(statFs)
                : GenericCompatLayer.getBlockCount(statFs);
    }

    /**
     * Returns null if the path is unavailable or StatFs fails.
     */
    public static StatFs createStatFs(String path)
    {
        try
        {
            StatFs statFs = null;
            // A missing path gives null without constructing StatFs. StatFs throws
            // IllegalArgumentException when the system query fails, and that is caught below.
            if (new File(path).exists())
            {
                statFs = new StatFs(path);
            }
            return statFs;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    static class GenericCompatLayer
    {
        @SuppressWarnings("deprecation")
        public static long getBlockSize(StatFs statFs)
        {
            // These int results are widened to long, but on large volumes the int getters can
            // already have overflowed, which is why the long variants are used when available.
            return statFs.getBlockSize();
        }

        @SuppressWarnings("deprecation")
        public static long getAvailableBlocks(StatFs statFs)
        {
            return statFs.getAvailableBlocks();
        }

        @SuppressWarnings("deprecation")
        public static long getBlockCount(StatFs statFs)
        {
            return statFs.getBlockCount();
        }
    }

    /**
     * Lint's NewApi check is suppressed because every call site reaches this class only after the
     * version check.
     */
    @SuppressLint("NewApi")
    static class JellyBeanMr2CompatLayer
    {
        public static long getBlockSize(StatFs statFs)
        {
            return statFs.getBlockSizeLong();
        }

        public static long getAvailableBlocks(StatFs statFs)
        {
            return statFs.getAvailableBlocksLong();
        }

        public static long getBlockCount(StatFs statFs)
        {
            return statFs.getBlockCountLong();
        }
    }
}
