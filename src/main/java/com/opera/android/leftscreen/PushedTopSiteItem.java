/*
 * Top-site entry with a title, a URL and an icon file name. The icon resolves under the top-sites
 * content base, which is looked up once and cached in a static shared by all instances.
 */
package com.opera.android.leftscreen;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;

import java.io.File;

class PushedTopSiteItem extends LeftScreenPushedItem {
  final String title;
  final String url;
  final String fileName;
  
  private static File cacheDir;

  public PushedTopSiteItem(String title, String url, String fileName) {
    this.title = title;
    this.url = url;
    this.fileName = fileName;
  }

  @Override
  File getIconFile() {
    if (cacheDir == null) {
      cacheDir = DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(PushedTopSitesManager.contentType);
    }
    // A null fileName makes this File constructor throw NullPointerException.
    return new File(cacheDir, fileName);
  }
}
