/*
 * Drives a ProgressButton through its download and install looks. Each static setter writes a
 * state code, a tag under bcad_tag_progress_button_download_state, a text color and a label, and
 * some also set progress. One callback and the button it watches sit in static fields set by
 * setStateCallback. A setter reports only when it is given that same button instance, so other
 * buttons change silently. Strings and colors are read through the application context.
 */
package com.bc.activities.details.widget.progressButton;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.bc.activities.details.util.FileSizeFormatter;
import com.bc.loader.R;

public class ProgressButtonState {


  /**
   * Listener for the single watched button; setters call it only when their button is identical to
   * currentButton.
   */
  private static StateCallback stateCallback = null;
  private static ProgressButton currentButton = null;

  /**
   * The paused look uses state 5 but tag 3, and progress is kept as it was. The watched button
   * gets onStateChange(5).
   */
  public static void setPaused(Context context,
      ProgressButton progressButton) {
    Context applicationContext = context.getApplicationContext();
    progressButton.setState(5);
    progressButton.setTextColor(
        ContextCompat.getColor(applicationContext, R.color.bcad_progress_text_blue));
    progressButton.setTag(R.id.bcad_tag_progress_button_download_state, 3);
    progressButton.setCurrentText(applicationContext.getString(R.string.bcad_paused));
    if (currentButton != null && (currentButton == progressButton)) {
      stateCallback.onStateChange(5);
    }
  }

  /**
   * Sets the bar to progress and labels it with the short or long downloading string. When pkgSize
   * is above zero the formatted size follows in parentheses; with pkgSize 0 the label is the bare
   * string. The watched button gets onProgressChange rather than onStateChange.
   */
  public static void setDownloading(Context context,
      ProgressButton progressButton, int progress, boolean withText, boolean shortText, long pkgSize) {
    String size = "";
    if (pkgSize > 0) {
      size = FileSizeFormatter.format(pkgSize);
    }
    Context applicationContext = context.getApplicationContext();
    String currentText = applicationContext.getString(
        shortText ? R.string.bcad_downloading_short : R.string.bcad_downloading_long);
    if (withText) {
      progressButton.setProgressWithText(null, progress);
    } else {
      progressButton.setProgress(progress);
    }
    progressButton.setState(1);
    progressButton.setTag(R.id.bcad_tag_progress_button_download_state, 2);
    progressButton.setTextColor(
        ContextCompat.getColor(applicationContext, R.color.bcad_progress_text_blue));
    progressButton.setCurrentText(
        currentText + (TextUtils.isEmpty(size) ? "" : ("(" + size + ")")));
    if (currentButton != null && (currentButton == progressButton)) {
      stateCallback.onProgressChange(progress);
    }
  }

  /**
   * Same as setInstall with pkgSize 0, so no size suffix is ever added.
   */
  public static void setInstallWithoutSize(Context context,
      ProgressButton progressButton, boolean useButtonColor, boolean showInstalledStyle) {
    setInstall(context, progressButton, useButtonColor, showInstalledStyle, 0);
  }

  /**
   * showInstalledStyle true gives state 4, tag 5 and no size even for a positive pkgSize. False
   * gives state 0 and tag 0, and for pkgSize above zero the install label is followed by the size
   * in parentheses. Progress is reset to 0 in both cases.
   */
  public static void setInstall(Context context, ProgressButton progressButton,
      boolean useButtonColor, boolean showInstalledStyle, long pkgSize) {
    String size = "";
    if (!showInstalledStyle) {
      if (pkgSize > 0) {
        size = FileSizeFormatter.format(pkgSize);
      }
    }
    Context applicationContext = context.getApplicationContext();
    progressButton.setProgress(0);
    progressButton.setCurrentText(applicationContext.getString(R.string.bcad_install) + (TextUtils
        .isEmpty(size) ? "" : ("(" + size + ")")));
    progressButton
        .setState(showInstalledStyle ? 4 : 0);
    progressButton.setTextColor(ContextCompat.getColor(applicationContext,
        useButtonColor ? R.color.bcad_progress_text_blue : R.color.bcad_progress_text_white));
    progressButton.setTag(R.id.bcad_tag_progress_button_download_state,
        showInstalledStyle ? 5 : 0);

    if (currentButton != null && (currentButton == progressButton)) {
      stateCallback.onStateChange(
          showInstalledStyle ? 4 : 0);
    }
  }

  /**
   * The open look uses state 6, tag 7 and white text; the watched button gets onStateChange(6).
   */
  public static void setOpen(Context context, ProgressButton progressButton) {
    Context applicationContext = context.getApplicationContext();
    progressButton.setState(6);
    progressButton.setTag(R.id.bcad_tag_progress_button_download_state, 7);
    progressButton.setTextColor(
        ContextCompat.getColor(applicationContext, R.color.bcad_progress_text_white));
    progressButton.setCurrentText(applicationContext.getString(R.string.bcad_open));
    if (currentButton != null && (currentButton == progressButton)) {
      stateCallback.onStateChange(6);
    }
  }

  /**
   * The pending label and tag 1 are always set. State and text color change only when
   * showButtonBackground is true; otherwise the previous ones stay.
   */
  public static void setPending(Context context,
      ProgressButton progressButton, boolean showButtonBackground, boolean useButtonColor) {
    Context applicationContext = context.getApplicationContext();
    progressButton.setTag(R.id.bcad_tag_progress_button_download_state, 1);
    progressButton.setCurrentText(applicationContext.getString(R.string.bcad_pending));
    if (showButtonBackground) {
      progressButton.setState(0);
      progressButton.setTextColor(ContextCompat.getColor(applicationContext,
          useButtonColor ? R.color.bcad_progress_text_blue : R.color.bcad_progress_text_white));
    }
    // The watched button is told the current progress, not a state change; getProgress is cast to
    // int and a negative value is reported as 0.
    if (currentButton != null && (currentButton == progressButton)) {
      int progress = (int) progressButton.getProgress();
      if (progress <= 0) {
        progress = 0;
      }
      stateCallback.onProgressChange(progress);
    }
  }

  /**
   * Fills the bar to 100 before switching to state 2 with the installing label, white text and tag
   * 6.
   */
  public static void setInstalling(Context context, ProgressButton progressButton) {
    Context applicationContext = context.getApplicationContext();
    progressButton.setProgressWithText(null, 100);
    progressButton.setState(2);
    progressButton.setCurrentText(applicationContext.getString(R.string.bcad_installing));
    progressButton.setTextColor(
        ContextCompat.getColor(applicationContext, R.color.bcad_progress_text_white));
    progressButton.setTag(R.id.bcad_tag_progress_button_download_state, 6);
    if (currentButton != null && (currentButton == progressButton)) {
      stateCallback.onStateChange(2);
    }
  }


  /**
   * Registers one listener for one button, replacing any earlier pair; a null button stops all
   * reports.
   */
  public static void setStateCallback(StateCallback stateCallback,
      ProgressButton currentButton) {
    ProgressButtonState.stateCallback = stateCallback;
    ProgressButtonState.currentButton = currentButton;
  }
}
