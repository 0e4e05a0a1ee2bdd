/*
 * Holds mutable stream settings that callers or SWPlayer fill in; SWPlayer copies them field by
 * field into the engine's property object before starting a stream. Defaults are 0 for bitrate,
 * fps, encode type and both levels, -1 for maxIdr, and true for audio, AV detail and delay
 * display. The static log switch belongs to no instance and is not part of that copy.
 */
package com.bc.player.playinterface;

public class SWPlayerProperty
{
  /**
   * Codes for setEncodeType: X264 is 1 and VPU is 2, in the reverse of their listed order.
   */
  public static final int ENCODE_TYPE_DEFAULT = 0;
  public static final int ENCODE_TYPE_VPU = 2;
  public static final int ENCODE_TYPE_X264 = 1;
  /**
   * Codes for setQualityLevel; ORDINARY (2) sits between HD (1) and HS (3).
   */
  public static final int QUALITY_LEVEL_DEFAULT = 0;
  public static final int QUALITY_LEVEL_HD = 1;
  public static final int QUALITY_LEVEL_HS = 3;
  public static final int QUALITY_LEVEL_LS = 4;
  public static final int QUALITY_LEVEL_ORDINARY = 2;
  /**
   * Codes for setResolutionLevel; larger codes name smaller frame sizes, from 1 for 720_1280 to 4
   * for 288_480.
   */
  public static final int RESOLUTION_LEVEL_288_480 = 4;
  public static final int RESOLUTION_LEVEL_366_610 = 3;
  public static final int RESOLUTION_LEVEL_480_800 = 2;
  public static final int RESOLUTION_LEVEL_720_1280 = 1;
  public static final int RESOLUTION_LEVEL_DEFAULT = 0;
  /**
   * Process-wide, shared by all instances and read through the static accessors.
   */
  private static boolean enableLog;
  private int bitrate = 0;
  private boolean enableAVDetail = true;
  private boolean enableAudio = true;
  private boolean enableShowDelay = true;
  private int encodeType = 0;
  private int fps = 0;
  /**
   * Unlike the other numeric defaults this is -1, and SWPlayer passes it through unchanged when no
   * config sets it.
   */
  private int maxIdr = -1;
  private int qualityLevel = 0;
  private int resolutionLevel = 0;

  static
  {
    enableLog = false;
  }

  public static boolean isEnableLog()
  {
    return enableLog;
  }

  public static void setEnableLog(boolean paramBoolean)
  {
    enableLog = paramBoolean;
  }

  public int getBitrate()
  {
    return this.bitrate;
  }

  public int getEncodeType()
  {
    return this.encodeType;
  }

  public int getFps()
  {
    return this.fps;
  }

  public int getMaxIdr()
  {
    return this.maxIdr;
  }

  public int getQualityLevel()
  {
    return this.qualityLevel;
  }

  public int getResolutionLevel()
  {
    return this.resolutionLevel;
  }

  public boolean isEnableAVDetail()
  {
    return this.enableAVDetail;
  }

  public boolean isEnableAudio()
  {
    return this.enableAudio;
  }

  public boolean isEnableShowDelay()
  {
    return this.enableShowDelay;
  }

  public void setBitrate(int paramInt)
  {
    this.bitrate = paramInt;
  }

  public void setEnableAVDetail(boolean paramBoolean)
  {
    this.enableAVDetail = paramBoolean;
  }

  public void setEnableAudio(boolean paramBoolean)
  {
    this.enableAudio = paramBoolean;
  }

  public void setEnableShowDelay(boolean paramBoolean)
  {
    this.enableShowDelay = paramBoolean;
  }

  public void setEncodeType(int paramInt)
  {
    this.encodeType = paramInt;
  }

  public void setFps(int paramInt)
  {
    this.fps = paramInt;
  }

  public void setMaxIdr(int paramInt)
  {
    this.maxIdr = paramInt;
  }

  public void setQualityLevel(int paramInt)
  {
    this.qualityLevel = paramInt;
  }

  public void setResolutionLevel(int paramInt)
  {
    this.resolutionLevel = paramInt;
  }
}
