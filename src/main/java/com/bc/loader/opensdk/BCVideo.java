/*
 * Value holder for a video creative: pixel size, format, download URL, MD5, duration, byte size
 * and a cover image URL. Values are set once through the constructor and read through the getters.
 */
package com.bc.loader.opensdk;

public class BCVideo {
    private int width;      //视频的宽
    private int height;     //视频的高
    private String format;  //视频的格式
    private String videoUrl;      //视频的下载地址
    private String md5;     //视频的md5
    private int duration;   //视频的时长
    private long videoSize; //视频的大小
    private String imgUrl;  //视频封面的图片

    /**
     * Every field keeps its default here: 0 for the numbers and null for the strings.
     */
    public BCVideo() {
    }

    /**
     * Values are stored as given. Nothing checks that videoSize or md5 match the file at videoUrl.
     */
    public BCVideo(int width, int height, String format, String videoUrl, String md5, int duration, long videoSize, String imgUrl) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.videoUrl = videoUrl;
        this.md5 = md5;
        this.duration = duration;
        this.videoSize = videoSize;
        this.imgUrl = imgUrl;
    }

    public int getDuration() {
        return duration;
    }

    public String getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getMd5() {
        return md5;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getWidth() {
        return width;
    }
}
