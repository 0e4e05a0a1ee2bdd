package com.opera.android.marketing;

public interface ImageMerger$ImageMergeRequester {

    /**
     * Returning null makes the task write into the cache directory.
     */
    public String getOutputPath();

    /**
     * outputPath is null when there was nothing to merge or writing failed.
     */
    public void onMerged(String outputPath);
}
