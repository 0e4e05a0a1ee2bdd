/*
 * A Plugin backed by an Android package, exposing its name and version.
 */
package com.opera.android.plugin;

public interface ApkPlugin extends Plugin {
  public String getPackageName();
  public String getVersionName();
  public int getVersionCode();
}
