/*
 * Value holder for one creative asset: its URL, size and MD5, plus a material type code that
 * isImage and isVideo compare against 1 and 2.
 */
package com.bc.loader.opensdk;

public class BCAsset {
    private String url;        // 图片或者视频地址
    private int materialType;  // 1图片 2视频
    private long size;         // 图片或视频大小
    private String md5;

    private final int TYPE_IMAGE = 1; // 图片
    private final int TYPE_VIDEO = 2; // 视频

    /**
     * The no-argument constructor leaves materialType at 0, so both isImage and isVideo return
     * false.
     */
    public BCAsset() {
    }

    public BCAsset(String url, int materialType, long size, String md5) {
        this.url = url;
        this.materialType = materialType;
        this.size = size;
        this.md5 = md5;
    }

    public int getMaterialType() {
        return materialType;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Any type code other than 1 or 2 makes both isImage and isVideo return false.
     */
    public boolean isImage() {
        return materialType == TYPE_IMAGE;
    }

    public boolean isVideo() {
        return materialType == TYPE_VIDEO;
    }
}
