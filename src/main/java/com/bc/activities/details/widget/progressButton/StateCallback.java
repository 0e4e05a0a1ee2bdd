/*
 * Receives state codes and progress values from ProgressButtonState for one watched button.
 */
package com.bc.activities.details.widget.progressButton;

public interface StateCallback {
  void onStateChange(int state);
  void onProgressChange(int progress);
}
