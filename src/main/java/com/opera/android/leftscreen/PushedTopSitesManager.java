/*
 * Singleton that parses the pushed top-sites XML into PushedTopSiteItem entries. A TopSite start
 * tag records title and url, a Resource tag inside it sets the icon file name, and the TopSite end
 * tag appends an item. The public iconSize is also the default icon size for every pushed item.
 */
package com.opera.android.leftscreen;

import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import org.xmlpull.v1.XmlPullParser;

public class PushedTopSitesManager extends LeftScreenPushedContentManager {

  private String title;
  private String url;
  private String fileName;

  static final PushedContentType contentType = PushedContentType.TOPSITES;
  /**
   * Read at class initialization through the application context, so that context must exist when
   * this class first loads.
   */
  public static final int iconSize = SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.leftscreen_topsites_mostvisited_icon_size);
  
  /**
   * Created eagerly when the class initializes, after iconSize, which is declared above it.
   */
  private static PushedTopSitesManager instance = new PushedTopSitesManager();

  private PushedTopSitesManager() {
  }
  
  public static PushedTopSitesManager getInstance() {
    return instance;
  }

  @Override
  PushedContentType getContentType() {
    return contentType;
  }

  @Override
  protected void onStartTag(XmlPullParser parser) {
    String tag = parser.getName();

    if ("TopSite".equals(tag)) {
      // No attribute is required here, and a missing one gives null. The fileName is reset here,
      // so a TopSite without its own Resource has no fileName.
      title = parser.getAttributeValue(null, "title");
      url = parser.getAttributeValue(null, "url");
      fileName = null;
    } else if ("Resource".equals(tag)) {
      // A second Resource in the same TopSite replaces the first. A Resource outside any TopSite
      // is overwritten by the next TopSite's reset.
      fileName = parser.getAttributeValue(null, "fileName");
    }
  }

  @Override
  protected void onEndTag(XmlPullParser parser) {
    String tag = parser.getName();

    if ("TopSite".equals(tag)) {
        items.add(new PushedTopSiteItem(title, url, fileName));
    }
  }

}
