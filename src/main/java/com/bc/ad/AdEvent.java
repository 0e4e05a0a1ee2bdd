/*
 * Defines integer codes for ad, app download and install, video and page events, and turns a code
 * into its constant's name. getAdEventDesc fills a SparseArray on its first call and then looks
 * codes up in it. A code with no entry comes back as "unknown_event " followed by the number, e.g.
 * 99 gives "unknown_event 99".
 */
package com.bc.ad;

import android.text.TextUtils;
import android.util.SparseArray;

public final class AdEvent {

  /**
   * Codes below 10 cover ad display, click, close and request results.
   */
  public static final int EVENT_VIEW_FAIL = -1;
  public static final int EVENT_VIEW_SUCCESS = 0;
  public static final int EVENT_CLICK = 1;
  public static final int EVENT_CLOSE = 2;
  public static final int EVENT_REQUEST_AD_SUCCESS = 3;
  public static final int EVENT_REQUEST_AD_FAIL = 4;
  public static final int EVENT_SHOWEND_CLOSED = 5;

  /**
   * Codes 10 to 19 track an advertised app from download start through install, activation and
   * opening.
   */
  public static final int EVENT_APP_START_DOWNLOAD = 10;
  public static final int EVENT_APP_DOWNLOAD_PROGRESS = 11;
  public static final int EVENT_APP_DOWNLOAD_COMPLETE = 12;
  public static final int EVENT_APP_DOWNLOAD_FAILED = 13;
  public static final int EVENT_APP_DOWNLOAD_CANCELED = 14;
  public static final int EVENT_APP_START_INSTALL = 15;
  public static final int EVENT_APP_INSTALL = 16;
  public static final int EVENT_APP_INSTALL_FAILED = 17;

  public static final int EVENT_APP_ACTIVE = 18;
  public static final int EVENT_APP_OPEN = 19;

  /**
   * Codes 20 to 29 mostly cover video playback, plus deeplink success and opening the detail page.
   */
  public static final int EVENT_VIDEO_CARD_CLICK = 20;
  public static final int EVENT_VIDEO_START_PLAY = 21;
  public static final int EVENT_VIDEO_PAUSE = 22;
  public static final int EVENT_VIDEO_CONTINUE = 23;
  public static final int EVENT_VIDEO_PLAY_MID_POINT = 24;
  public static final int EVENT_VIDEO_PLAY_COMPLETE = 25;
  public static final int EVENT_VIDEO_FULLSCREEN = 26;
  public static final int EVENT_VIDEO_EXIT = 27;
  public static final int EVENT_APP_DEEPLINK_OPEN_SUCCESS = 28;
  public static final int EVENT_OPEN_DETAIL = 29;


  /**
   * Codes 30 and above cover install variants, deeplink failure, webview downloads and page
   * navigation.
   */
  public static final int EVENT_APP_INSTALL_NORMAL = 30;

  public static final int EVENT_APP_DEEPLINK_OPEN_FAILED = 31;

  public static final int EVENT_WEBVIEW_DOWNLOAD = 32;

  public static final int EVENT_START_NEW_PAGE = 33;
  public static final int EVENT_WEBVIEW_STAY_ENOUGH = 34;
  public static final int EVENT_APP_INSTALL_2 = 35;

  public static final int EVENT_LAUNCH_MINIPROGRAM = 36;
  public static final int EVENT_START_NEW_PAGE_DEEPLINK = 37;
  public static final int EVENT_ON_PAGE_STARTED = 38;
  public static final int EVENT_ON_PAGE_FINISHED = 39;
  public static final int EVENT_START_NEW_PAGE_SUCCESS = 40;

  /**
   * Lazily filled name table keyed by event code; SparseArray avoids boxing the int keys.
   */
  private static final SparseArray<String> adEventMap = new SparseArray<>();

  /**
   * Private, so the class is used only through its static members.
   */
  private AdEvent() {
  }

  public static String getAdEventDesc(int adEvent) {
    // The empty check makes the fill run once, on the first lookup; entries are never removed, so
    // later calls skip it.
    if (adEventMap.size() == 0) {
      adEventMap.put(-1, "EVENT_VIEW_FAIL");
      adEventMap.put(0, "EVENT_VIEW_SUCCESS");
      adEventMap.put(1, "EVENT_CLICK");
      adEventMap.put(2, "EVENT_CLOSE");
      adEventMap.put(3, "EVENT_REQUEST_AD_SUCCESS");
      adEventMap.put(4, "EVENT_REQUEST_AD_FAIL");
      adEventMap.put(10, "EVENT_APP_START_DOWNLOAD");
      adEventMap.put(11, "EVENT_APP_DOWNLOAD_PROGRESS");
      adEventMap.put(12, "EVENT_APP_DOWNLOAD_COMPLETE");
      adEventMap.put(13, "EVENT_APP_DOWNLOAD_FAILED");
      adEventMap.put(14, "EVENT_APP_DOWNLOAD_CANCELED");
      adEventMap.put(15, "EVENT_APP_START_INSTALL");
      adEventMap.put(16, "EVENT_APP_INSTALL");
      adEventMap.put(17, "EVENT_APP_INSTALL_FAILED");
      adEventMap.put(18, "EVENT_APP_ACTIVE");
      adEventMap.put(19, "EVENT_APP_OPEN");

      adEventMap.put(20, "EVENT_VIDEO_CARD_CLICK");
      adEventMap.put(21, "EVENT_VIDEO_START_PLAY");
      adEventMap.put(22, "EVENT_VIDEO_PAUSE");
      adEventMap.put(23, "EVENT_VIDEO_CONTINUE");
      adEventMap.put(24, "EVENT_VIDEO_PLAY_MID_POINT");
      adEventMap.put(25, "EVENT_VIDEO_PLAY_COMPLETE");
      adEventMap.put(26, "EVENT_VIDEO_FULLSCREEN");
      adEventMap.put(27, "EVENT_VIDEO_EXIT");
      adEventMap.put(28, "EVENT_APP_DEEPLINK_OPEN_SUCCESS");
      adEventMap.put(29, "EVENT_OPEN_DETAIL");
      adEventMap.put(32,"EVENT_WEBVIEW_DOWNLOAD");

      adEventMap.put(40,"EVENT_START_NEW_PAGE_SUCCESS");
      adEventMap.put(34, "EVENT_WEBVIEW_STAY_ENOUGH");
      adEventMap.put(37, "EVENT_START_NEW_PAGE_DEEPLINK");
    }

    // A missing key gives null, which TextUtils.isEmpty treats as empty, so the fallback text
    // names the raw code.
    String adEventDesc = adEventMap.get(adEvent);
    return TextUtils.isEmpty(adEventDesc) ? "unknown_event " + adEvent : adEventDesc;
  }

}
