/*
 * Singleton that parses the pushed sections XML into PushedSectionItem entries. Each Group start
 * tag records its attributes, and the matching end tag appends an item built from them. A Group
 * without majorTitle or folder throws, which the base class turns into a failed parse that drops
 * every item. A missing minorTitle becomes an empty string.
 */
package com.opera.android.leftscreen;

import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushedSectionsManager extends LeftScreenPushedContentManager {

  private static PushedSectionsManager instance = new PushedSectionsManager();
  
  private String majorTitle;
  private String minorTitle;
  private String folder;
  
  static final PushedContentType contentType = PushedContentType.SECTIONS;
  
  private PushedSectionsManager() {
  }
  
  public static PushedSectionsManager getInstance() {
    return instance;
  }
  
  @Override
  PushedContentType getContentType() {
    return contentType;
  }

  @Override
  protected void onStartTag(XmlPullParser parser) throws XmlPullParserException {
    String tag = parser.getName();

    if ("Group".equals(tag)) {
      majorTitle = parser.getAttributeValue(null, "majorTitle");
      minorTitle = parser.getAttributeValue(null, "minorTitle");
      folder = parser.getAttributeValue(null, "folder");
      // Throwing here rejects the whole document, not just this Group.
      if (majorTitle == null || folder == null) {
          throw new XmlPullParserException("majorTitle & folder cannot be null after parsed!");
      }
      if (minorTitle == null) {
          minorTitle = "";
      }
    }
  }
  
  @Override
  protected void onEndTag(XmlPullParser parser) {
    String tag = parser.getName();

    if ("Group".equals(tag)) {
        // Uses the values from the most recent Group start tag.
        items.add(new PushedSectionItem(majorTitle, minorTitle, folder));
    }
  }

}
