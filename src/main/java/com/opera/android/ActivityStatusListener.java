/*
 * Callback contract adding activity pause and resume notifications to
 * unnamed.ActivityLifecycleListener.
 */
package com.opera.android;

import android.app.Activity;

public interface ActivityStatusListener extends unnamed.ActivityLifecycleListener {
  public void onActivityPaused(Activity activity);

  public void onActivityResumed(Activity activity);
}
