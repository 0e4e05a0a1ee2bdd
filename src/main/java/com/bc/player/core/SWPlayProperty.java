/*
 * Holds playback settings as a plain mutable bean, plus one static log switch that is shared
 * across all instances. The int settings take the codes declared at the top of the class, and a
 * value of 0 selects the default. The setters store whatever they are given, with no range check.
 * The quality, resolution and key-frame interval settings mirror the events that
 * IPlayCallback.IPlayPropertyChangedListener reports.
 */
package com.bc.player.core;

public class SWPlayProperty {
    /**
     * Quality codes. QUALITY_LEVEL_DEFAULT (0) is also the initial value of qualityLevel.
     */
    public static final int QUALITY_LEVEL_DEFAULT = 0;
    public static final int QUALITY_LEVEL_HD = 1;
    public static final int QUALITY_LEVEL_ORDINARY = 2;
    public static final int QUALITY_LEVEL_HS = 3;
    public static final int QUALITY_LEVEL_LS = 4;

    /**
     * Encode type codes. ENCODE_TYPE_DEFAULT (0) matches the initial encodeType.
     */
    public static final int ENCODE_TYPE_DEFAULT = 0;
    public static final int ENCODE_TYPE_X264 = 1;
    public static final int ENCODE_TYPE_VPU = 2;

    /**
     * Resolution codes, used as stored by resolutionLevel. The default code 0 is the initial
     * value.
     */
    public static final int RESOLUTION_LEVEL_DEFAULT = 0;
    public static final int RESOLUTION_LEVEL_720_1280 = 1;
    public static final int RESOLUTION_LEVEL_480_800 = 2;
    public static final int RESOLUTION_LEVEL_366_610 = 3;
    public static final int RESOLUTION_LEVEL_288_480 = 4;

    //是否开启日志
    private static boolean sEnableLog = true;

    /**
     * Reads the static flag, so the answer is the same for every instance and for callers that
     * hold no instance.
     */
    public static boolean isEnableLog() {
        return sEnableLog;
    }

    /**
     * Changes logging for the whole process, not for one property object.
     * SWPlayLoader.setDebugMode drives a flag of this kind.
     */
    public static void setEnableLog(boolean enableLog) {
        SWPlayProperty.sEnableLog = enableLog;
    }

    // 画面质量，取值见 QUALITY_LEVEL_*
    private int qualityLevel = 0;
    // 编码类型，取值见 ENCODE_TYPE_*
    private int encodeType = 0;
    // 分辨率，取值见 RESOLUTION_LEVEL_*
    private int resolutionLevel = 0;
    // 开启音频(默认:true)
    private boolean enableAudio = true;
    // 码率
    private int bitrate = 0;
    // 帧率
    private int fps = 0;
    // 关键帧间隔(默认:-1)
    private int maxIdr = -1;
    // 是否获取视频详情(默认:true)
    private boolean enableAVDetail = true;
    // 是否展示实时延时(默认:true)
    private boolean enableShowDelay = true;
    // 扩展信息
    private String exInfo;

    public int getBitrate() {
        return bitrate;
    }

    public int getEncodeType() {
        return encodeType;
    }

    public String getExInfo() {
        return exInfo;
    }

    public int getFps() {
        return fps;
    }

    public int getMaxIdr() {
        return maxIdr;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public boolean isEnableAVDetail() {
        return enableAVDetail;
    }

    public boolean isEnableAudio() {
        return enableAudio;
    }

    public boolean isEnableShowDelay() {
        return enableShowDelay;
    }

    /**
     * No validation happens here, so 0 stays the initial bitrate and any negative number is stored
     * as given.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setEncodeType(int encodeType) {
        this.encodeType = encodeType;
    }

    public void setEnableAVDetail(boolean enableAVDetail) {
        this.enableAVDetail = enableAVDetail;
    }

    public void setEnableAudio(boolean enableAudio) {
        this.enableAudio = enableAudio;
    }

    public void setEnableShowDelay(boolean enableShowDelay) {
        this.enableShowDelay = enableShowDelay;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * The value -1 is the initial key-frame interval. Passing -1 again restores that default
     * state.
     */
    public void setMaxIdr(int maxIdr) {
        this.maxIdr = maxIdr;
    }

    /**
     * Accepts any int, including codes outside the QUALITY_LEVEL_* range.
     */
    public void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

}
