package com.opera.android.marketing;

/**
 * Has no members. Merging is done by ImageMerger$WorkerTask.
 */
public class ImageMerger {
}
