package com.opera.android.pushedcontent;

import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A handler for pages pushed from the server.
 */
public class PushedPageHandler implements DrarinoPushedContentManager.Listener {
    /**
     * Keyed by page name. loadPages replaces it wholesale under the instance lock, and getPagePath
     * and getPageDir read it under the same lock.
     */
    protected final Map pages = new HashMap<String, PushedPageHandler$Page>();
    private final DrarinoPushedContentManager.PushedContentType contentType;

    /**
     * Registers for this content type before loading what is stored, so later deliveries arrive
     * through onNewPushedContent.
     */
    public PushedPageHandler(DrarinoPushedContentManager.PushedContentType type) {
        contentType = type;
        DrarinoPushedContentManager.getInstance().registerPushedContent(type, this);
        reload();
    }

    /**
     * Parses a Page node from the xml response of the server. Optionally copies the page's
     * resources into the page directory.
     *
     * @param parser    the XmlPullParser used to parse the response, whose pointer is at the Page start tag.
     * @param moveFiles whether to copy the page's resources into the page directory.
     * @return the Page object parsed from the xml response.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private PushedPageHandler$Page parsePage(XmlPullParser parser, boolean moveFiles) throws IOException, XmlPullParserException {
        // Precondition: the parser is on a Page start tag, otherwise require throws
        // XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, "Page");
        String name = parser.getAttributeValue(null, "name");
        String index = parser.getAttributeValue(null, "index");
        // Rejects names that resolve outside the pages directory, e.g. "../x", so the copy target
        // below stays under it. A missing name attribute skips this check.
        if (name != null && !isInsideDirectory(
                DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(contentType), name)) {
            throw new IOException("Invalid page name: " + name);
        }

        // Consumes events up to and including the Page end tag. Resource tags anywhere inside are
        // handled and all other events are passed over.
        while (true) {
            parser.next();
            if ((parser.getEventType() == XmlPullParser.START_TAG)
                    && "Resource".equals(parser.getName())) {
                String fileName = parser.getAttributeValue(null, "fileName");
                if (moveFiles) {
                    // Resource names must be relative and have no ".." segment before they are
                    // resolved against the resource store.
                    if (fileName != null && !isRelativeInside(fileName)) {
                        throw new IOException("Invalid resource file name: " + fileName);
                    }
                    File source = DrarinoPushedContentManager.getInstance().getResourceFile(contentType, fileName);
                    // All resources of one page are copied into a single directory named after the
                    // page.
                    File dest = new File(DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(contentType), name);
                    FileUtils.ensureDirectory(dest);
                    DrarinoUtils.copyInto(source, dest, false, true);
                }
            }
            if ((parser.getEventType() == XmlPullParser.END_TAG)
                    && "Page".equals(parser.getName())) {
                break;
            }
        }

        // Resources are copied as they are met, so an exception later in the page leaves earlier
        // copies on disk.
        return new PushedPageHandler$Page(name, index);
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. Appending the separator
     * keeps a sibling such as "pages2" from passing as inside "pages". The base directory itself
     * also counts as inside.
     */
    private static boolean isInsideDirectory(File base, String child) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = new File(base, child).getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     * A purely lexical check that walks every segment from last to first. "img/a.png" passes,
     * while "a/../b" and any absolute path fail.
     */
    private static boolean isRelativeInside(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return false;
        }
        for (File part = file; part != null; part = part.getParentFile()) {
            if ("..".equals(part.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the file path of a page.
     *
     * @param name        the name of the page.
     * @param doEscape    whether to prepend the file:// scheme.
     * @param appendIndex whether the index file name is needed.
     * @return the file path.
     */
    private String resolvePagePath(String name, boolean doEscape, boolean appendIndex) {
        // Names not loaded by the last successful parse resolve to null.
        PushedPageHandler$Page page = (PushedPageHandler$Page) pages.get(name);
        if (page != null) {
            String prefix = doEscape ? "file://" : "";
            File resourceDir = DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(contentType);
            String subPath = String.format("%s/%s", resourceDir.getAbsolutePath(), page.name);
            return appendIndex && page.index == null ? null
                    : String.format("%s%s/%s", prefix, subPath, appendIndex ? page.index : "");
        }
        return null;
    }

    /**
     * Load the pages from an xml response.
     *
     * @param pageData  the response data.
     * @param moveFiles whether to copy the pages' resources into the page directories.
     * @return whether the loading succeed.
     */
    private synchronized boolean loadPages(InputStream pageData, boolean moveFiles) {
        assert pageData != null;
        try {
            // The whole document is parsed before the map is touched, so a parse failure keeps the
            // previous pages. Files copied before the failure stay on disk.
            List<PushedPageHandler$Page> newPages = parsePages(pageData, moveFiles);
                /*inflate map*/
            pages.clear();
            for (PushedPageHandler$Page page : newPages) {
                pages.put(page.name, page);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses all the page nodes of the response.
     *
     * @param pageData  the response data.
     * @param moveFiles whether to copy the pages' resources into the page directories.
     * @return a list of Page object.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<PushedPageHandler$Page> parsePages(InputStream pageData, boolean moveFiles) throws IOException, XmlPullParserException {
        // This local list shadows the pages field.
        List<PushedPageHandler$Page> pages = new ArrayList<PushedPageHandler$Page>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(pageData, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        // The root element must be named contentType.toString(), otherwise parsing throws.
        parser.require(XmlPullParser.START_TAG, null, contentType.toString());

        while (true) {
            parser.next();
            if ((parser.getEventType() == XmlPullParser.START_TAG)
                    && "Page".equals(parser.getName())) {
                pages.add(parsePage(parser, moveFiles));
            }
            // Stops at the root end tag. Page elements are consumed whole by parsePage, so their
            // inner tags never reach this check.
            if ((contentType.toString().equals(parser.getName()))
                    && (parser.getEventType() == XmlPullParser.END_TAG)) {
                break;
            }
        }
        return pages;
    }

    /**
     * Gets the path of the page.
     *
     * @param name the page name.
     * @return the page path.
     */
    public synchronized String getPagePath(String name) {
        return resolvePagePath(name, false, true);
    }

    /**
     * Reloads the saved pages.
     */
    protected synchronized void reload() {
        boolean shouldMoveFiles = false;
        if (!hasStoredFile()) {
            shouldMoveFiles = !DrarinoPushedContentManager.getInstance().getResFileNames(contentType).isEmpty();
        }
        FileInputStream storedPages = null;
        try {
            storedPages = new FileInputStream(DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(contentType));
            // The result is ignored. If the stored file does not parse, the map keeps whatever it
            // held before.
            loadPages(storedPages, shouldMoveFiles);
        } catch (FileNotFoundException e) {
            // nothing stored yet
        } finally {
            // Also covers the null stream left when opening failed.
            IOUtils.closeAllQuietly(new Closeable[]{storedPages});
        }
    }

    /**
     * Pushed data is always loaded with resource copying. Returns whether the parse succeeded. The
     * lock is taken inside loadPages.
     */
    @Override
    public boolean onNewPushedContent(byte[] contentData) {
        return loadPages(new ByteArrayInputStream(contentData), true);
    }

    /**
     * Gets the directory of the page.
     *
     * @param name the page name.
     * @return the page directory.
     */
    public synchronized String getPageDir(String name) {
        return resolvePagePath(name, false, false);
    }

    /**
     * Whether there's a stored file.
     *
     * @return whether there's a stored file.
     */
    protected boolean hasStoredFile() {
        File storedPages = DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(contentType);
        // Returns false both for a missing path and for a directory.
        return storedPages.isFile();
    }

}
