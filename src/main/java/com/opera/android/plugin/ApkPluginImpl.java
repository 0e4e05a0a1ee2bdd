/*
 * Plugin for one Android package; loadInfo reads its installed state and version from the system
 * into fields. The getters return those cached values, which stay false, null and 0 until loadInfo
 * runs.
 */
package com.opera.android.plugin;

import android.content.Context;

import com.opera.android.utilities.DrarinoUtils;

public class ApkPluginImpl extends PluginCommon implements ApkPlugin {
  private final String packageName;
  private boolean installed;
  private String versionName;
  private int versionCode;

  public ApkPluginImpl(String packageName) {
    super("apk@" + packageName, 1);
    this.packageName = packageName;
  }

  @Override
  public String getPackageName() {
    return packageName;
  }

  @Override
  public void loadInfo(Context context) {
    installed = DrarinoUtils.isPackageInstalled(context, packageName);
    versionName = DrarinoUtils.getPackageVersionName(context, packageName);
    versionCode = DrarinoUtils.getVersionCode(context, packageName);
  }

  @Override
  public String getVersionName() {
    return versionName;
  }

  @Override
  public int getVersionCode() {
    return versionCode;
  }

  @Override
  public boolean isInstalled() {
    return installed;
  }
}
