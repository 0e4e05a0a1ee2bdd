/*
 * Section entry from the pushed sections XML. It holds the titles and a folder under the sections
 * content base. The folder's icon.png becomes the icon, scaled to the section icon size, and its
 * index.html gives the page URL.
 */
package com.opera.android.leftscreen;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.File;

class PushedSectionItem extends LeftScreenPushedItem {
  final String title;
  final String subtitle;
  private final File folder;
  
  /**
   * Read once at class initialization through the application context.
   */
  private static final int iconSize = SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.leftscreen_section_title_left_icon_size);
  
  public PushedSectionItem(String title, String subtitle, String folder) {
    this.title = title;
    this.subtitle = subtitle;
    // A relative folder name resolves under the base, for example news becomes <base>/news.
    this.folder = new File(DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(PushedSectionsManager.contentType), folder);
  }

  @Override
  File getIconFile() {
    return new File(folder, "icon.png");
  }
  
  @Override
  protected int getIconWidth() {
    return iconSize;
  }
  
  @Override
  protected int getIconHeight() {
    return iconSize;
  }
  
  String getIndexUrl() {
    return "file://" + folder.getAbsolutePath() + File.separator + "index.html";
  }
  
}
