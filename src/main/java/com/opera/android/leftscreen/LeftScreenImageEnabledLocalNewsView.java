/*
 * A local news view that shows one photo headline at a time, with a caption, and rotates through a
 * list of NewsPhotoItem entries whose images are saved in a private "img" directory. setup
 * restores the list from NewsCache if the first two items already have images. requestData fetches
 * the photo feed with If-Modified-Since. The response handler parses the feed and downloads the
 * first two images; once both are ready it replaces the list, saves it back to the cache and
 * deletes image files the new list does not reference. showNextItem moves to the next item that
 * has an image and starts one download for the next item that lacks one, and pendingUrls keeps the
 * same URL from being downloaded twice at once.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.base.ThreadUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventBus;
import unnamed.FileUtils;
import unnamed.ImageDownloader;
import unnamed.ImageLoader;
import unnamed.ImageUrlUtils;
import unnamed.LocalNewsBaseView;
import unnamed.NewsCache;
import unnamed.NewsClickEvent;
import unnamed.NewsPhotoItem;
import unnamed.NewsSource;
import unnamed.UsageCategory;
import unnamed.UsageEvent;
import unnamed.UsageStats;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

public class LeftScreenImageEnabledLocalNewsView extends LocalNewsBaseView {
    /**
     * Created in setup; loadImage writes into it and removeStaleFiles prunes it.
     */
    File imageDir;

    private ImageView imageView;

    private TextView titleView;

    /**
     * -1 means nothing is shown yet; clicks and showNextItem do nothing until updateItems sets it
     * to 0.
     */
    int currentIndex = -1;

    /**
     * Items shown in the image view, together with the paths of their downloaded images.
     */
    final List<NewsPhotoItem> items = new LinkedList<NewsPhotoItem>();

    /**
     * The Last-Modified value of the last accepted feed, or the cached "_last_modified";
     * requestData sends it as If-Modified-Since only when it is non-empty.
     */
    String lastModified = "";

    public LeftScreenImageEnabledLocalNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftScreenImageEnabledLocalNewsView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (ImageView) findViewById(R.id.leftscreen_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex == -1) {
                    return;
                }
                EventBus.post(new NewsClickEvent(items.get(currentIndex).url, NewsSource.LeftScreen));
                UsageStats.report(UsageCategory.UI,
                        UsageEvent.LEFTSCREEN_USAGE_COUNT, "img_news");
                scheduleNextUpdate();
            }
        });

        titleView = (TextView) findViewById(R.id.leftscreen_image_caption);
    }

    /**
     * URLs of the images that are currently being downloaded.
     */
    final Set<String> pendingUrls = new HashSet<String>();

    private final ResponseHandlerInterface responseHandler = new JsonHttpResponseHandler() {
        @Override
        public final void onSuccess(final int statusCode, final Header[] headers,
                                    final String content) {
            // Non-200 answers, such as 304 Not Modified, and empty bodies leave the current items
            // in place.
            if (statusCode != HttpStatus.SC_OK || TextUtils.isEmpty(content)) {
                return;
            }

            try {
                String lastModified = "";

                if (headers != null) {
                    // The header name is matched ignoring case, and the last match wins.
                    for (Header header: headers) {
                        if ("Last-Modified".equalsIgnoreCase(header.getName())) {
                            lastModified = header.getValue();
                        }
                    }
                }
                final String modifiedSince = lastModified;

                final List<NewsPhotoItem> photoItems = new LinkedList<NewsPhotoItem>();
                // The "_last_modified" value that parseItems returns is ignored here; the header
                // value is stored instead.
                parseItems(content, photoItems);

                // Both downloads run this task after they finish, but it commits only once
                // hasReadyImages is true, normally after the second image arrives.
                final Runnable afterImageLoadTask = new Runnable() {
                    @Override
                    public void run() {
                        if (hasReadyImages(photoItems)) {
                            updateItems(photoItems, modifiedSince);

                            saveImageNews();

                            // Names come from the new list, including items whose images are not
                            // yet downloaded, so their future files are kept.
                            final List<String> fileNames = new ArrayList<String>(items.size());
                            for (NewsPhotoItem item: items) {
                                fileNames.add(ImageUrlUtils.toFileName(item.photoUrl));
                            }
                            // Deleting files happens off the calling thread; fileNames was built
                            // beforehand, so the thread does not read items.
                            ThreadUtils.newThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeStaleFiles(fileNames);
                                }
                            }).start();
                        }
                    }
                };

                // With fewer than two items nothing is downloaded, so the list never replaces the
                // current one.
                if (photoItems.size() >= 2) {
                    for (int i = 0; i < 2; i++) {
                        loadImage(photoItems.get(i), afterImageLoadTask, false);
                    }
                }

            } catch (JSONException e) {
            }
        }

        // Failed requests are ignored; the view keeps what it has.
        @Override
        public final void onFailure(final int statusCode, final String content,
                                    final Throwable error) {
        }
    };

    @Override
    String getStatId() {
        return "today";
    }

    /**
     * Appends the parsed entries to items and returns the feed's "_last_modified", or "" when that
     * key is absent. It reads both the network feed and the cached copy written by saveImageNews.
     */
    static String parseItems(final String content, final List<NewsPhotoItem> items)
            throws JSONException {
        final JSONObject jsonObj = new JSONObject(content);
        // A missing "newsphotos" array throws JSONException to the caller.
        final JSONArray photoArray = jsonObj.getJSONArray("newsphotos");
        final String lastModified = jsonObj.optString("_last_modified");

        for (int i = 0; i < photoArray.length(); i++) {
            JSONObject itemObj = photoArray.getJSONObject(i);
            String url = itemObj.optString("url");
            String title = itemObj.optString("title");
            String photoUrl = itemObj.optString("photo_url");
            String imagePath = itemObj.optString("_image_path");

            if (url == null || title == null || photoUrl == null) {
                continue;
            }

            // An empty stored path becomes null, which undoes putOpt leaving out a null path in
            // saveImageNews.
            if (TextUtils.isEmpty(imagePath)) {
                imagePath = null;
            }
            items.add(new NewsPhotoItem(url, photoUrl, title, imagePath));
        }

        return lastModified;
    }

    /**
     * Writes lastModified and every item, including image paths, under the same keys parseItems
     * reads, so setup can restore the list later.
     */
    private void saveImageNews() {
        String data = null;

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("_last_modified", lastModified);
            JSONArray jsonArray = new JSONArray();
            for (NewsPhotoItem item: items) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("url", item.url);
                itemObj.put("title", item.title);
                itemObj.put("photo_url", item.photoUrl);
                itemObj.putOpt("_image_path", item.imagePath);
                jsonArray.put(itemObj);
            }
            jsonObj.put("newsphotos", jsonArray);

            data = jsonObj.toString();
        } catch (JSONException e) {
        }

        if (!TextUtils.isEmpty(data)) {
            // The cache key matches the one setup reads.
            NewsCache.getInstance().put(getName() + "_image_news_jsondata", data);
        }
    }

    final void updateItems(List<NewsPhotoItem> photoItems, String result) {
        lastModified = result;
        items.clear();
        items.addAll(photoItems);

        // Both callers check hasReadyImages first, so item 0 has an image path when it is shown.
        setImageItem(0);

        View errorView = findViewById(R.id.leftscreen_local_news_error);
        if (errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * True only when there are at least two items and the first two both have images; with three
     * items where the second lacks one, it returns false.
     */
    static boolean hasReadyImages(List<NewsPhotoItem> items) {
        if (items.size() >= 2) {
            boolean allReady = true;
            for (int i = 0; i < 2; i++) {
                if (!items.get(i).hasImage()) {
                    allReady = false;
                    break;
                }
            }
            return allReady;
        }

        return false;
    }

    /**
     * Downloads the item's photo into imageDir, stores the file path on the item, optionally saves
     * the list, then runs onSuccess.
     */
    final void loadImage(final NewsPhotoItem item, final Runnable onSuccess,
                         final boolean saveToJson) {
        String url = item.photoUrl;
        // A URL already downloading is skipped, and its onSuccess task does not run for this call.
        if (pendingUrls.contains(url)) {
            return;
        }

        // Not storing the download image, just return
        String fileName = ImageUrlUtils.toFileName(url);
        // Without a file name there is nowhere to store the image, so nothing is downloaded and
        // onSuccess never runs.
        if (fileName == null) {
            return;
        }

        FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(new File(imageDir, fileName)) {
            @Override
            public void onFileReady(File file) {
                removePending();

                // A zero-length file is not recorded as the item's image, but onSuccess still
                // runs; hasReadyImages then keeps the list from being committed.
                if (file.length() > 0) {
                    item.imagePath = file.getAbsolutePath();

                    // showNextItem passes true so that a newly downloaded path reaches the cached
                    // copy.
                    if (saveToJson) {
                        saveImageNews();
                    }
                }

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onFileError(Throwable error) {
                removePending();
            }

            private void removePending() {
                // The handler's own uri is used as the key here, so the entry is cleared only if
                // its string equals the photoUrl added below.
                URI uri = this.uri;
                if (uri != null) {
                    pendingUrls.remove(uri.toString());
                }
            }
        };

        ImageDownloader.download(url, handler);
        pendingUrls.add(url);
    }

    @Override
    protected final void setup() {
        super.setup();

        // getDir with MODE_PRIVATE returns an app-private directory; the images go in its "img"
        // subfolder.
        imageDir = new File(getContext().getDir("leftscreen", Context.MODE_PRIVATE), "img");
        FileUtils.ensureDirectory(imageDir);

        String cachedResult = NewsCache.getInstance().get(getName() + "_image_news_jsondata");
        if (!TextUtils.isEmpty(cachedResult)) {
            List<NewsPhotoItem> photoItems = new LinkedList<NewsPhotoItem>();
            try {
                String result = parseItems(cachedResult, photoItems);
                // The cached list is used only if its first two images are recorded; otherwise the
                // view waits for the network.
                if (hasReadyImages(photoItems)) {
                    updateItems(photoItems, result);
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    final void requestData() {
        super.requestData();

        // The header is built even when lastModified is empty, but it is sent only when
        // lastModified is not.
        Header ifModifiedSince = new BasicHeader("If-Modified-Since", lastModified);
        ImageDownloader.request(getContext(), "http://api.vendor.example/headline/photos",
                TextUtils.isEmpty(lastModified) ? null : new Header[]{ifModifiedSince},
                responseHandler);
    }

    @Override
    final boolean isStale() {
        boolean staled = super.isStale();

        // Also stale on an upgrade launch from a previous version code of 53 or lower, which
        // forces a fresh request.
        if (!staled) {
            staled = SettingsManager.getInstance().
                    isUpgradeLaunch(getContext()) &&
                    SettingsManager.getInstance().getLastVersionCode() <= 53;
        }

        return staled;
    }

    @Override
    protected final void showNextItem() {
        super.showNextItem();

        // If the image is ready, update firstly
        final int size = items.size();
        if (currentIndex != -1 && size > 0) {
            // Starting at 1 skips the current item. With 4 items, currentIndex 1 and images on
            // items 0, 1 and 3, this checks 2 and then 3, and shows 3.
            for (int i = 1; i < size; i++) {
                int idx = (currentIndex + i) % size;
                NewsPhotoItem item = items.get(idx);
                if (item.hasImage()) {
                    setImageItem(idx);
                    break;
                }
            }
        }

        // Then check for addition image
        final int totalItems = items.size();
        // This pass uses the index chosen above. Continuing the example from 3, it checks 0 and 1,
        // finds item 2 without an image and downloads it.
        if (currentIndex != -1 && totalItems > 0) {
            for (int i = 1; i < totalItems; i++) {
                final int idx = (currentIndex + i) % totalItems;
                NewsPhotoItem item = items.get(idx);
                if (!item.hasImage()) {
                    // At most one download starts per call.
                    loadImage(items.get(idx), null, true);
                    break;
                }
            }
        }

        scheduleNextUpdate();
    }

    /**
     * The image path is turned into a File here, so callers pass an index whose item has an image.
     */
    private void setImageItem(int index) {
        currentIndex = index;
        ImageLoader.load(imageView,
                new File(items.get(index).imagePath));
        titleView.setText(items.get(index).title);
    }

    private void removeStaleFiles(final List<String> fileNames) {
        // list() returns null if the directory cannot be read, in which case nothing is deleted.
        String[] staleFiles = imageDir.list();
        if (staleFiles != null) {
            for (String fileName: staleFiles) {
                if (!fileNames.contains(fileName)) {
                    new File(imageDir, fileName).delete();
                }
            }
        }
    }

    @Override
    protected final boolean hasListContent() {
        return false;
    }
}
