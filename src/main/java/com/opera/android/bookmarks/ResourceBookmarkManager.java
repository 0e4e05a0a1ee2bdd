/*
 * Imports the bundled bookmark set from the app's preinstall XML asset into BookmarkManager. A
 * pull parser walks the file, and a stack of parent ids tracks the current folder: the root tag
 * pushes -1, each folder tag creates a folder under the top id and pushes the new id, each
 * bookmark tag inserts under the top id, and folder end tags pop. importDefaultBookmarks returns
 * true once the whole document is read and false on any exception, including a missing asset.
 */
package com.opera.android.bookmarks;

import android.content.Context;
import android.content.res.AssetManager;

import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ResourceBookmarkManager {

    private Stack folderStack;

    /**
     * E.g. a root holding folder A that holds bookmark B: push -1, addFolderAt("A", -1, -1)
     * returns some id n, push n, B is inserted into n, and the two end tags then pop n and -1.
     */
    private void handleStartTag(XmlPullParser xml) {
        String tag = xml.getName();
        if ("BookmarkRootFolder".equals(tag)) {
            folderStack.push(-1);
        } else if ("BookmarkFolder".equals(tag)) {
            String title = xml.getAttributeValue(null, "title");
            int id = BookmarkManager.getInstance().addFolderAt(title, ((Integer) folderStack.peek())
                    .intValue(), -1);
            folderStack.push(id);
        } else if ("Bookmark".equals(tag)) {
            String title = xml.getAttributeValue(null, "title");
            String url = xml.getAttributeValue(null, "url");
            BookmarkManager.getInstance().insertBookmark(title, url,
                    ((Integer) folderStack.peek()).intValue(), -1);
        }
    }

    private void handleEndTag(XmlPullParser xml) {
        String tag = xml.getName();
        if ("BookmarkFolder".equals(tag) || "BookmarkRootFolder".equals(tag)) {
            folderStack.pop();
        }
    }

    private boolean parseStream(InputStream is)
            throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xml = factory.newPullParser();

        xml.setInput(is, "UTF-8");
        // A fresh stack per parse; it is cleared afterwards so no ids are left over.
        folderStack = new Stack();
        int event = xml.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                handleStartTag(xml);
            } else if (event == XmlPullParser.END_TAG) {
                handleEndTag(xml);
            }

            // Text and other events fall through; only start and end tags change anything.
            event = xml.next();
        }

        folderStack.clear();

        return true;
    }

    boolean importDefaultBookmarks() {
        Context context = SystemUtil.getContext();
        try {
            AssetManager assets = context.getAssets();
            InputStream is = assets.open("preinstall/bookmarks/config.xml");
            try {
                return parseStream(is);
            } finally {
                // A failure to close is ignored, so it can't replace the parse result or an
                // exception thrown by parsing.
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Exception e) {
            return false;
        }
    }
}
