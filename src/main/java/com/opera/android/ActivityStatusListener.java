package com.opera.android;

import android.app.Activity;

/**
 * Callbacks for pause and resume; DefaultActivityStatusListener gives empty implementations.
 */
public interface ActivityStatusListener {
  public void onActivityPaused(Activity activity);

  public void onActivityResumed(Activity activity);
}
