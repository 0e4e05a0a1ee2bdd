/*
 * Loads the item list of one pushed-content type from its XML config, either from the on-disk
 * config file in load() or from freshly pushed bytes in onNewPushedContent(). A pull-parser loop
 * passes every start and end tag to the subclass hooks, which append to the shared items list. A
 * failed parse clears items and notifies nobody. A successful parse posts an unmodifiable snapshot
 * to the listener through Scheduler and clears items. Before new pushed bytes are parsed, .zip
 * files in the type's base directory are deleted.
 */
package com.opera.android.leftscreen;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.base.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

abstract class LeftScreenPushedContentManager implements DrarinoPushedContentManager.Listener {

  /**
   * Filled only by subclass tag hooks during a parse. Emptied after every notification and every
   * failed parse, so between loads it holds nothing.
   */
  protected final List items = new ArrayList();
  protected Listener listener;

  protected LeftScreenPushedContentManager() {
  }

  /**
   * Returns whether parsing succeeded. The listener is notified only on success, so a failed load
   * leaves the listener's last list in place.
   */
  private boolean parseStream(InputStream stream) {
    boolean parsed = tryParse(stream);

    if (parsed) {
      notifyListener();
    }

    return parsed;
  }

  /**
   * An XmlPullParserException thrown by a subclass hook, such as a missing required attribute,
   * lands here too. Items appended before the error are dropped, so a partly parsed document never
   * reaches the listener.
   */
  private boolean tryParse(InputStream stream) {
    boolean parsed = true;

    try {
      parseXml(stream);
    } catch (XmlPullParserException | IOException e) {
      clearItems();
      parsed = false;
    }

    return parsed;
  }

  private void deleteZipFiles() {
    // listFiles returns null when the base is not a readable directory, which the null check below
    // covers.
    File[] todelete = DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(getContentType())
        .listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            return pathname.isFile() && ".zip".equalsIgnoreCase(FileUtils.getExtension(pathname));
          }
        });
    if (todelete != null) {
      for (File file : todelete) {
        // A failure to delete one file is swallowed, so the loop still tries the remaining files.
        try {
          DrarinoUtils.deleteFile(file, false);
        } catch (IOException e) {
        }
      }
    }
  }

  private void parseXml(InputStream stream) throws IOException, XmlPullParserException {
    XmlPullParserFactory factory;

    factory = XmlPullParserFactory.newInstance();
    XmlPullParser parser = factory.newPullParser();

    // The stream is always decoded as UTF-8, whatever the XML declaration says.
    parser.setInput(stream, "UTF-8");

    int event = parser.getEventType();

    // The loop starts from the initial START_DOCUMENT event and only forwards tag events. Text,
    // comments and other events are skipped.
    while (event != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.START_TAG) {
        onStartTag(parser);
      } else if (event == XmlPullParser.END_TAG) {
        onEndTag(parser);
      }

      event = parser.next();
    }
  }

  final void clearItems() {
    items.clear();
  }

  private void notifyListener() {
    // The listener gets an unmodifiable copy of items taken when the notification is posted, and
    // items is cleared at that point.
    final List snapshot = Collections.unmodifiableList(new ArrayList(items));
    clearItems();
    // The listener is read when the runnable runs, not when it is posted, so one set in between
    // still receives the snapshot. If it is null, the snapshot is dropped and, with items already
    // cleared, that result is gone.
    Scheduler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onItemsLoaded(snapshot);
        }
      }
    });
  }

  abstract DrarinoPushedContentManager.PushedContentType getContentType();

  void setListener(Listener listener) {
    this.listener = listener;
  }

  protected abstract void onStartTag(XmlPullParser parser) throws XmlPullParserException;

  protected abstract void onEndTag(XmlPullParser parser);

  /**
   * The returned value is the parse result. The .zip files are removed before parsing, whether or
   * not the parse then succeeds.
   */
  @Override
  public boolean onNewPushedContent(byte[] data) {
    this.deleteZipFiles();
    return parseStream(new ByteArrayInputStream(data));
  }

  public void load() {
    DrarinoPushedContentManager manager = DrarinoPushedContentManager.getInstance();
    File file = manager.getPushedContentTypeConfig(getContentType());
    // When no config file exists, predefined content is deployed first, and the same path is then
    // opened.
    if (!file.isFile()) {
      manager.deployPredefinedContent(getContentType());
    }
    InputStream stream = null;
    try {
      stream = new FileInputStream(file);
      this.parseStream(stream);
    } catch (FileNotFoundException e) {
      this.clearItems();
    } finally {
      // Runs even when the stream was never opened and is still null.
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * Called through Scheduler with an unmodifiable list that is a copy of the parsed items.
   */
  public interface Listener {
    void onItemsLoaded(List items);
  }
}
