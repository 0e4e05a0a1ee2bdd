/*
 * Reads a bundled XML asset of preinstalled bookmarks and recreates its folder tree through
 * BookmarkManager2. importBookmarks opens the asset and hands the stream to parseBookmarks, which
 * pulls XML events and sends each start and end tag to handleStartTag or handleEndTag. Those two
 * share folderStack: its top is the parent for whatever is created next, a folder pushes its new
 * id on its start tag and pops it on its end tag. Any exception, including a missing asset, makes
 * the import return false, though entries created before the failure stay.
 */
package unnamed;

import android.content.Context;

import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class BookmarkImporter {
    /**
     * Parent values of the currently open folders; replaced at the start of each parse.
     */
    private Stack<Integer> folderStack;

    boolean importBookmarks() {
        Context context = SystemUtil.getContext();
        boolean imported = false;

        // try-with-resources closes the asset stream whether parsing succeeds or throws.
        try (InputStream inputStream = context.getAssets().open("preinstall/bookmarks/config.xml")) {
            imported = this.parseBookmarks(inputStream);
        } catch (Exception e) {
            // a missing or unreadable preinstall file simply imports nothing
        }

        return imported;
    }

    private boolean parseBookmarks(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
        xmlPullParser.setInput(inputStream, "UTF-8");
        this.folderStack = new Stack();

        // Uses XmlPullParser event codes: 1 is END_DOCUMENT and ends the loop, 2 is START_TAG, 3
        // is END_TAG; text and other events are skipped.
        for (int currentEventType = xmlPullParser.getEventType(); currentEventType != 1;
            currentEventType = xmlPullParser.next()) {
            if (currentEventType == 2) {
                this.handleStartTag(xmlPullParser);
            } else if (currentEventType == 3) {
                this.handleEndTag(xmlPullParser);
            }
        }

        this.folderStack.clear();
        // Reached only after the whole document parsed, so true means the import completed.
        return true;
    }

    private void handleStartTag(XmlPullParser xmlPullParser) {
        String tagName = xmlPullParser.getName();
        // Example: <BookmarkRootFolder><BookmarkFolder title="A"><Bookmark
        // .../></BookmarkFolder></BookmarkRootFolder> pushes -1, creates A with parent -1 and
        // pushes A's id, then adds the bookmark under A's id.
        if ("BookmarkRootFolder".equals(tagName)) {
            this.folderStack.push(-1);
        } else {
            if ("BookmarkFolder".equals(tagName)) {

                // peek on an empty stack throws EmptyStackException, so a folder or bookmark
                // outside a root folder aborts the import with false.
                int folderId = BookmarkManager2.getInstance().createFolder(
                        xmlPullParser.getAttributeValue(null, "title"), this.folderStack.peek(), -1);
                this.folderStack.push(folderId);
            } else if ("Bookmark".equals(tagName)) {
                BookmarkManager2.getInstance().addBookmarkInternal(xmlPullParser.getAttributeValue(null, "title"),
                    xmlPullParser.getAttributeValue(null, "url"), this.folderStack.peek(), -1);
            }
        }

    }

    private void handleEndTag(XmlPullParser xmlPullParser) {
        String tagName = xmlPullParser.getName();
        // Bookmark tags never push, so only the two folder tags pop, keeping pushes and pops
        // paired.
        if ("BookmarkFolder".equals(tagName) || "BookmarkRootFolder".equals(tagName)) {
            this.folderStack.pop();
        }

    }
}
