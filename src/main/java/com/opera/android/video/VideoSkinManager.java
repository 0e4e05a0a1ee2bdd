/*
 * Lazily loads the pushed video UI skin configuration, an XML file holding up to three normalized
 * coordinates and a map from resource names to image file names, and serves them to callers. The
 * first call to getDrawable, getPoint or isEnabled triggers a single load attempt through
 * readSkinFile, tryParse and parseConfig. Any failure leaves the skin disabled, so callers then
 * get null or false. Nothing in this class resets the loaded or attempted flags, so the first
 * outcome stands for the life of the singleton.
 */
package com.opera.android.video;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.IOUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoSkinManager {

    private static VideoSkinManager instance;
    /**
     * Slots for the first three coord elements; a slot stays null if the config has fewer.
     */
    private final Point[] points;
    /**
     * Maps resource name to file name; the value is null when the fileName attribute is absent.
     */
    private final Map resourceFileNames;
    private boolean loaded;
    /**
     * Set after the first load attempt, whether it succeeded or not, so a missing or bad config is
     * not re-read on every call.
     */
    private boolean loadAttempted;

    static
    {
        VideoSkinManager.instance = new VideoSkinManager();
    }

    private VideoSkinManager()
    {
        this.points = new Point[3];
        this.resourceFileNames = new HashMap();
        this.loaded = false;
        this.loadAttempted = false;
        return;
    }

    public static VideoSkinManager getInstance()
    {
        return VideoSkinManager.instance;
    }

    /**
     * Swallows every parse error and reports only success or failure.
     */
    private boolean tryParse(InputStream stream)
    {
        assert stream != null;
        boolean parsed = false;
        try {
            this.parseConfig(stream);
            parsed = true;
        } catch (Exception e) {
        }
        return parsed;
    }

    private void parseConfig(InputStream stream) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(stream, "UTF-8");
        // Event types 0, 2 and 3 are XmlPullParser START_DOCUMENT, START_TAG and END_TAG. The root
        // element must be named after the VIDEO_UI_SKIN content type and carry ver="1.0".
        parser.require(0, null, null);
        parser.next();
        String rootName = DrarinoPushedContentManager.PushedContentType.VIDEO_UI_SKIN.toString();
        parser.require(2, null, rootName);
        if (!"1.0".equals(parser.getAttributeValue(null, "ver"))) {
            throw new XmlPullParserException("Bad version");
        }
        // count includes every coord element, not only the stored ones, so a fourth coord makes
        // the whole config invalid after the loop.
        int count = 0;
        while (true) {
            parser.next();
            if (parser.getEventType() == 2) {
                if (!"coord".equals(parser.getName())) {
                    if ("Resource".equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, "name");
                        String fileName = parser.getAttributeValue(null, "fileName");
                        // Only the name is required; a missing fileName is stored as null.
                        if (TextUtils.isEmpty(name)) {
                            throw new XmlPullParserException("Empty resource fileName");
                        }
                        this.resourceFileNames.put(name, fileName);
                    }
                } else {
                    // only the first three coordinates are kept
                    if (count < 3) {
                        Point point = new Point();
                        point.x = Float.parseFloat(parser.getAttributeValue(null, "x"));
                        point.y = Float.parseFloat(parser.getAttributeValue(null, "y"));
                        // Each coordinate must lie in [0,1]; for example, x=1.2 rejects the whole
                        // file.
                        if ((point.x < 0.0F) || ((point.x > 1.0F) || ((point.y < 0.0F) || (point.y > 1.0F)))) {
                            throw new XmlPullParserException("Bad Coordinates, should be in range[0,1]");
                        } else {
                            this.points[count] = point;
                        }
                    }
                    count++;
                }
            }
            // Stops at the root's end tag; elements with other names are passed over.
            if ((rootName.equals(parser.getName())) && (parser.getEventType() == 3)) {
                break;
            }
        }
        if (count > 3) {
            throw new XmlPullParserException("Bad VideoUISkin config");
        }
        return;
    }

    private void ensureLoaded()
    {
        if (!this.loaded && !this.loadAttempted) {
            this.loaded = this.readSkinFile();
            this.loadAttempted = true;
        }
        return;
    }

    private boolean readSkinFile()
    {
        boolean parsed = false;
        FileInputStream stream = null;
        try {
            // If opening the stream throws, parsed stays false; the stream is closed either way.
            stream = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.VIDEO_UI_SKIN);
            parsed = this.tryParse(stream);
        } catch (Exception e) {
        }
        IOUtils.closeAllQuietly(new Closeable[] {stream});
        return parsed;
    }

    public Drawable getDrawable(Resources resources, String key)
    {
        Drawable drawable = null;
        this.ensureLoaded();
        if (this.loaded) {
            // A key absent from the config yields a null fileName. The drawable's cache key is the
            // content type name followed by the key.
            String fileName = ((String) this.resourceFileNames.get(key));
            String path = DrarinoPushedContentManager.getInstance().getDrawableResourcePath(DrarinoPushedContentManager.PushedContentType.VIDEO_UI_SKIN, fileName);
            drawable = DrarinoPushedContentManager.getDrawable(new StringBuilder().append(DrarinoPushedContentManager.PushedContentType.VIDEO_UI_SKIN.toString()).append(key).toString(), resources, path);
        }
        return drawable;
    }

    /**
     * index must be 0 to 2. Returns null when the skin is not loaded or when that coord was
     * absent.
     */
    public Point getPoint(int index)
    {
        Point point = null;
        this.ensureLoaded();
        if (this.loaded) {
            point = this.points[index];
        }
        return point;
    }

    public boolean isEnabled()
    {
        this.ensureLoaded();
        return this.loaded;
    }

    public static class Point {
        public float x;
        public float y;

        public Point()
        {
            return;
        }
    }

    public static class ResourceKeys {

        public ResourceKeys()
        {
            return;
        }
    }
}
