/*
 * Shows a swipeable full-screen gallery of a channel's photo albums, one photo per page, with ad
 * pages mixed in at a configured interval. onCreate resolves the channel and its album list from
 * the arguments, and onCreateView requests the chosen album. Each loaded album is spliced into
 * pageItems, which PhotoPagerAdapter turns into pages. When the pager settles,
 * preloadAdjacentAlbums fetches the previous or next album near either end, and the loadingPage
 * flag keeps a new preload from starting while one is pending. The toolbar acts on the photo at
 * the current pager position, and the back and menu keys toggle an immersive mode that hides the
 * bars.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.opera.android.Dimmer;
import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeAlphaTextView;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.opera.android.custom_views.ScrollableViewPager;
import com.opera.newsflow.photoview.PhotoView;
import com.opera.newsflow.photoview.PhotoViewAttacher;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;
import com.tencent.mtt.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Receives its own button clicks through onClick and hardware back and menu keys through
 * ButtonPressListener; the keys only reach it while it is registered, between onAttach and
 * onDetach.
 */
public class AlbumDetailFragment extends BaseFragment implements View.OnClickListener, ButtonPressHost.ButtonPressListener {
    /**
     * Next-album preloading starts once the current page is within this many pages of the end;
     * preloadAdjacentAlbums uses the same literal 4 for the front end as well.
     */
    private static final int PREFETCH_PAGE_MARGIN = 4;

    /**
     * Connected in onAttach and disconnected in onDetach; downloadPhoto passes it to DownloadUtils
     * when saving a photo.
     */
    private MediaScannerConnection mediaScanner;
    private ScrollableViewPager viewPager;
    private View rootView;
    private PhotoPagerAdapter adapter;

    /**
     * Every album item of the channel, in the channel's order; getPreviousAlbum and getNextAlbum
     * look up neighbours here, and refreshAlbumItems rebuilds it when the channel delivers new
     * items.
     */
    List<DrarinoMeituAlbumItem> albumItems = new ArrayList<>();

    /**
     * True while immersive mode hides the title bar and the toolbar.
     */
    private boolean uiHidden;

    /**
     * Album named by the arguments, or the channel's first album when no index matches; the
     * initial load and every retry fetch this album.
     */
    private DrarinoMeituAlbumItem currentItem;
    /**
     * Flat list of pages in pager order: photo items from every loaded album plus AdItem
     * placeholders. Adapter positions are indices into this list.
     */
    private ArrayList<NewsItem2> pageItems = new ArrayList<>();
    /**
     * Holders of the pages the adapter currently has instantiated; added in createPage and removed
     * in destroyItem.
     */
    private ArrayList<PageHolder> pageHolders = new ArrayList<>();
    /**
     * Set while an album preload is pending. addLoadedPhotos or the channel listener clears it,
     * and preloadAdjacentAlbums checks it so it does not start another request.
     */
    private boolean loadingPage;
    /**
     * Set only while the initial or retried request for currentItem is in flight, so taps on the
     * loading view do not start a duplicate.
     */
    private boolean requestingPage;
    /**
     * Counts photos added to the front since the last ad placed there. It is kept apart from
     * backAdCounter because prepending and appending insert ads at opposite ends.
     */
    private int frontAdCounter;

    private View titleBar;
    private TextView titleView;
    private TextView photoCountView;

    private View toolBar;
    private TextView fullPhotoCountView;
    private View backButton;
    private ImageView likeButton;
    private TextView likeCountView;
    private View downloadButton;
    private View shareButton;

    private ImageView loadingView;
    private View webMenuButton;

    private long albumId;
    private String parentChannelId;
    private boolean liked;

    private DrarinoMeituChannel channel;
    private AlbumChannel channelData;
    /**
     * Both callbacks clear loadingPage so preloading can resume. The album list is rebuilt only
     * when the unreachable flag is set and the page has items.
     */
    private ChannelContract.ChannelListener channelListener = new ChannelContract.EmptyCallback() {
        @Override
        public void onResultWithFlag(boolean unreachable, boolean hasMore, ChannelContract.ResultPage page) {
            loadingPage = false;
            // When finished loading new data, reload album list.
            if (unreachable && !page.isEmpty()) {
                refreshAlbumItems();
            }
        }

        @Override
        public void onResult(boolean unreachable, ChannelContract.ResultPage page) {
            loadingPage = false;
            if (unreachable && !page.isEmpty()) {
                refreshAlbumItems();
            }
        }
    };

    private ButtonPressHost buttonPressReceiver;
    private Dimmer dimmer;

    /**
     * Holds the ad chosen for each AdItem, keyed by its uuid, so a placeholder page shows the same
     * ad each time it is recreated.
     */
    private HashMap<String, AdObject> adCache;
    /**
     * Counts photos appended since the last ad at the end. It carries over between albums, so ad
     * spacing continues across album boundaries.
     */
    private int backAdCounter;
    /**
     * Number of photos between ads, read from the online configuration in onCreate.
     */
    private int adInterval;

    /**
     * Ad pool for the channel's subtitle; may be null, in which case placeholders find no ad and
     * remove themselves.
     */
    private AdPool adLoader;

    /**
     * The channel id and album id go into the arguments Bundle, so a fragment recreated by the
     * framework gets the same values back in onCreate.
     */
    public static AlbumDetailFragment newInstance(String parentChannelId, long albumId) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_CHANNEL_ID, parentChannelId);
        args.putLong(ARG_ALBUM_ID, albumId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the fragment attaches, because registration happens only in onAttach;
     * onDetach unregisters.
     */
    public void setButtonPressReceiver(ButtonPressHost receiver) {
        buttonPressReceiver = receiver;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each failed check below pops the fragment and returns early, leaving channelData,
        // currentItem or adCache unset. onCreateView and onDestroy check for that.
        Bundle initData = getArguments();
        if (initData != null) {
            parentChannelId = initData.getString(ARG_PARENT_CHANNEL_ID);
            albumId = initData.getLong(ARG_ALBUM_ID, 0);
        }

        if (TextUtils.isEmpty(parentChannelId)) {
            closeDetail();
            return;
        }

        ChannelContract parentChannel = ChannelManager.getInstance().findChannel(parentChannelId);
        if (parentChannel == null || !(parentChannel instanceof DrarinoMeituChannel)) {
            closeDetail();
            return;
        }

        channel = (DrarinoMeituChannel) parentChannel;
        // The current sub-channel is cast to AlbumChannel; its id selects the items, and it also
        // supplies the tracker and hosts the listener.
        channelData = (AlbumChannel) channel.getCurrentChannel();

        // Collects album items in channel order and picks the one whose getIndex() equals albumId;
        // if several match, the last one wins.
        for (NewsItem2 item : ChannelProvider.getChannelInstance().getItems(channelData.getId())) {
            if (item instanceof DrarinoMeituAlbumItem) {
                DrarinoMeituAlbumItem albumItem = (DrarinoMeituAlbumItem) item;
                albumItems.add(albumItem);
                if (albumItem.getIndex() == albumId) {
                    currentItem = albumItem;
                }
            }
        }

        if (albumItems.isEmpty()) {
            closeDetail();
            return;
        }

        // An albumId with no matching item falls back to the first album.
        if (currentItem == null) {
            currentItem = albumItems.get(0);
        }

        // load() is called here, ahead of the first ad page, so the pool can serve ads to
        // placeholders later.
        adLoader = AdPoolManager.get(channelData.getSubtitle());
        if (adLoader != null) {
            adLoader.load();
        }

        adCache = new HashMap<>();
        adInterval = OnlineConfiguration.getInstance().getConfig().ads.interval;

        // Registered here and removed in onDestroy, so album list refreshes arrive for the whole
        // fragment lifetime.
        channelData.addListener(channelListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.news_album_detail, container, /*attachToRoot*/false);
        viewPager = (ScrollableViewPager) rootView.findViewById(R.id.album_view_pager);
        titleBar = rootView.findViewById(R.id.titlebar_layout);
        toolBar = rootView.findViewById(R.id.toolbar_layout);
        loadingView = (ImageView) rootView.findViewById(R.id.loading_view);
        dimmer = (Dimmer) rootView.findViewById(R.id.frame_dimmer);

        titleView = (TextView) rootView.findViewById(com.pw.R.id.title);
        photoCountView = (TextView) rootView.findViewById(R.id.photo_count);
        fullPhotoCountView = (TextView) rootView.findViewById(R.id.full_photo_count);
        backButton = rootView.findViewById(R.id.back);
        likeButton = (ImageView) rootView.findViewById(R.id.like_photo);
        likeCountView = (TextView) rootView.findViewById(R.id.photo_like_count);
        downloadButton = rootView.findViewById(R.id.download);
        shareButton = rootView.findViewById(R.id.share);
        webMenuButton = rootView.findViewById(R.id.menu_view_web);

        // All six views share onClick, which dispatches on view id; after a failure the loading
        // view doubles as a retry button.
        backButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        webMenuButton.setOnClickListener(this);
        loadingView.setOnClickListener(this);

        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);

        // Selecting a page refreshes the title, counters and buttons. Preloading waits for the
        // idle state, so it runs once the pager settles rather than for every page passed during a
        // fling.
        viewPager.setOnPageChangeListener(new ScrollableViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateCurrentPhotoInfo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    preloadAdjacentAlbums();
                }
            }
        });

        // Keeps two pages on each side of the current one instantiated, so neighbouring photos
        // start loading before they are swiped in.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);

        // currentItem is null only when onCreate exited early, and then no request is made.
        if (currentItem != null) {
            if (DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
                // requestingPage blocks retries and loadingPage blocks preloads until this first
                // album answers. Its photos are appended to the still-empty pageItems.
                requestingPage = true;
                updateLoadingView(true, false);
                ((NewsSourceExtended) channelData.getTracker()).loadAlbum(channelData, currentItem, new NewsSourceExtended.LoadCallback() {
                    @Override
                    public void onAlbumLoaded(int result, NewsSource2 data) {
                        requestingPage = false;
                        updateLoadingView(false, result == 0 && data != null);
                        addLoadedPhotos(result, data, true);
                    }
                });
                loadingPage = true;
            }
            else {
                // Offline, the failed icon shows at once, and a tap on it retries through
                // retryLoading.
                updateLoadingView(/*loading*/false, /*success*/false);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The null checks cover early exits in onCreate, where these fields may never have been
        // set.
        if (channelData != null) {
            channelData.removeListener(channelListener);
        }

        if (adCache != null) {
            adCache.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The client ignores both scanner callbacks; the connection is only handed to
        // saveImageToGallery when a photo is downloaded.
        mediaScanner = new MediaScannerConnection(activity, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {

            }

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });

        mediaScanner.connect();

        if(buttonPressReceiver != null){
            buttonPressReceiver.registerButtonPressReceiver(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mediaScanner != null) {
            mediaScanner.disconnect();
        }

        // If a like was made during this visit, a ChannelItem event is posted for the channel on
        // leaving.
        if (liked) {
            EventDispatcher.post(new ChannelItem(channel));
        }

        if(buttonPressReceiver != null){
            buttonPressReceiver.unregisterButtonPressReceiver(this);
        }
    }

    /**
     * popBackStack is asynchronous, which lets onCreate call it and return before any view exists.
     * The back key and openInBrowser use the immediate variant instead.
     */
    private void closeDetail() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void closeDetailImmediately() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Rebuilds the album list from the channel's current items so neighbour lookups see newly
     * loaded albums; currentItem and pageItems are left as they are.
     */
    private void refreshAlbumItems() {
        albumItems.clear();
        for (NewsItem2 item : ChannelProvider.getChannelInstance().getItems(channelData.getId())) {
            if (item instanceof DrarinoMeituAlbumItem) {
                DrarinoMeituAlbumItem albumItem = (DrarinoMeituAlbumItem) item;
                albumItems.add(albumItem);
            }
        }
    }

    /**
     * Splices one album's photos into pageItems, at the end when append is true and at the front
     * otherwise. An AdItem goes in after every adInterval photos, but never as the new outermost
     * page. Example with adInterval 3 and backAdCounter 0, appending five photos: the counter
     * reaches 3 at the third photo, so an ad follows it and the counter resets. Photos four and
     * five leave it at 2, giving P P P Ad P P. The next appended album then gets an ad after its
     * first photo, unless that photo is its last.
     */
    private void addLoadedPhotos(int result, NewsSource2 data, boolean append) {
        // Cleared even on failure, so a later settle of the pager can try again.
        loadingPage = false;
        if (result != 0 || data == null) {
            return;
        }

        List<NewsSource2.MeituPhotoItem> items = data.getPhotos();
        int count = items.size();
        if (append) {
            for (int i = 0; i < count; ++i) {
                pageItems.add(items.get(i));

                ++backAdCounter;
                // When adInterval is zero or below, this test holds after every photo, so an ad
                // goes between each pair of photos.
                if (backAdCounter >= adInterval && i != count - 1) {
                    pageItems.add(new AdItem());
                    backAdCounter = 0;
                }
            }
        } else {
            // Walking the album backwards and inserting each photo at index 0 keeps the album's
            // own order. An ad inserted here lands between photo i-1 and photo i.
            for (int i = count - 1; i >= 0; --i) {
                pageItems.add(0, items.get(i));

                ++frontAdCounter;
                if (frontAdCounter >= adInterval && i != 0) {
                    pageItems.add(0, new AdItem());
                    frontAdCounter = 0;
                }
            }
        }

        // loadingPage is already cleared, so preloadAdjacentAlbums may start the next request at
        // once. This chains loads until the position is far enough from both ends.
        adapter.notifyDataSetChanged();
        updateCurrentPhotoInfo();
        preloadAdjacentAlbums();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is detached, not added or being removed are
        // ignored, because the handlers use the activity, resources and fragment manager.
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }

        switch (v.getId()) {
            case R.id.back:
                closeDetailImmediately();
                break;

            case R.id.like_photo:
                toggleLike();
                break;

            case R.id.download:
                downloadPhoto();
                break;

            case R.id.share:
                sharePhoto();
                break;

            case R.id.menu_view_web:
                openInBrowser();
                break;

            case R.id.loading_view:
                retryLoading();
                break;
        }
    }

    @Override
    public void onBackButtonPressed() {
        if (uiHidden) {
            exitImmersiveMode();
        } else {
            closeDetailImmediately();
        }
    }

    @Override
    public void onMenuButtonPressed() {
        if (uiHidden) {
            exitImmersiveMode();
        } else {
            enterImmersiveMode();
        }
    }

    /**
     * Neighbour lookup uses equals via indexOf; returns null for the first album or for an item
     * not in the list.
     */
    public DrarinoMeituAlbumItem getPreviousAlbum(DrarinoMeituAlbumItem selectItem) {
        int index = albumItems.indexOf(selectItem);
        if (index > 0) {
            return albumItems.get(index - 1);
        }
        return null;
    }

    /**
     * Returns the album after selectItem, or null when selectItem is last or not in the list.
     */
    public DrarinoMeituAlbumItem getNextAlbum(DrarinoMeituAlbumItem selectItem) {
        int index = albumItems.indexOf(selectItem);
        if (index < 0) {
            return null;
        }

        if (index < albumItems.size() - 1) {
            return albumItems.get(index + 1);
        }
        else if (index == (albumItems.size() - 1)){
        }
        return null;
    }

    /**
     * Requests the album before the current photo's album when the pager is at index 0 to 4. It
     * requests the album after it when the pager is within four pages of the end or the list holds
     * fewer than four pages, and both can be requested in one call. Example: with 20 pages, index
     * 3 asks only for the previous album and index 16 only for the next; with 6 pages, index 2
     * asks for both.
     */
    private void preloadAdjacentAlbums() {
        if (pageItems.isEmpty() || loadingPage) {
            return;
        }

        // Offline, nothing is requested and loadingPage stays clear, so the next settle tries
        // again.
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            return;
        }

        int currentIndex = viewPager.getCurrentItem();

        NewsItem2 newsItem = pageItems.get(currentIndex);
        // Ad pages never trigger preloading; the decision waits until a photo is current.
        if (!(newsItem instanceof NewsSource2.MeituPhotoItem)) {
            return;
        }

        final NewsSource2.MeituPhotoItem photo = (NewsSource2.MeituPhotoItem) newsItem;
        if (currentIndex <= 4) {
            // Neighbours come from the album of the photo on screen, not from currentItem, so
            // swiping across several albums keeps extending the list from wherever the user is.
            DrarinoMeituAlbumItem previousMeituAlbumItem = getPreviousAlbum((DrarinoMeituAlbumItem) photo.getEntry());
            if (previousMeituAlbumItem != null) {
                ((NewsSourceExtended) channelData.getTracker()).loadAlbum(channelData, previousMeituAlbumItem, new NewsSourceExtended.LoadCallback() {
                    @Override
                    public void onAlbumLoaded(int result, NewsSource2 data) {
                        addLoadedPhotos(result, data, false);
                    }
                });

                loadingPage = true;
            }
        }

        if (pageItems.size() >= PREFETCH_PAGE_MARGIN && currentIndex < pageItems.size() - 4) {
            return;
        }

        DrarinoMeituAlbumItem nextMeituAlbumItem = getNextAlbum((DrarinoMeituAlbumItem) photo.getEntry());
        if (nextMeituAlbumItem != null) {
            ((NewsSourceExtended) channelData.getTracker()).loadAlbum(channelData, nextMeituAlbumItem, new NewsSourceExtended.LoadCallback() {
                @Override
                public void onAlbumLoaded(int result, NewsSource2 data) {
                    addLoadedPhotos(result, data, true);
                }
            });
        } else {
            // No more albums, this was the last item of the channel.
            channelData.release();
        }
        // loadingPage is set even when no next album exists; it is then cleared only by a channel
        // listener callback or by a pending load reaching addLoadedPhotos.
        loadingPage = true;
    }

    /**
     * Loads a photo page's image and records the outcome in its PhotoState. Success switches the
     * view to FIT_CENTER so the whole photo shows; failure leaves the state unloaded, so the next
     * tap retries.
     */
    private void loadPhoto(PhotoState state, final boolean placeholderOnly) {
        loadImage(state.getPhotoView(), state.getItem().getImageUrl(), placeholderOnly, new ImageLoadCallback() {
            @Override
            public void onLoaded(boolean success) {
                state.setLoaded(success);

                if (success) {
                    state.getPhotoView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        });
    }

    /**
     * Turns one full circle every 400 ms about the view's centre, at constant speed, with no end;
     * callers stop it with clearAnimation.
     */
    private void startLoadingAnimation(ImageView loadingView) {
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingView.startAnimation(rotateAnimation);
    }

    /**
     * Skips the request when the fragment is not attached, because Glide.with(this) needs a live
     * fragment. The custom ModelLoader delegates to Glide's default String loader, or, with
     * placeholderOnly, supplies a fetcher that returns no stream, so nothing is fetched.
     */
    private void loadImage(final ImageView view, final String model,
                           final boolean placeholderOnly, final ImageLoadCallback callback) {
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }

        startLoadingAnimation(view);

        Glide.with(this)
                .using(new ModelLoader<String, InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
                        if (placeholderOnly) {
                            // Without image loading, only the placeholder is shown.
                            return new DataFetcher<InputStream>() {
                                @Override
                                public InputStream loadData(Priority priority) throws Exception {
                                    return null;
                                }

                                @Override
                                public void cleanup() {

                                }

                                @Override
                                public void cancel() {

                                }

                                @Override
                                public String getId() {
                                    return model;
                                }
                            };
                        }

                        return Glide.buildModelLoader(model, InputStream.class, getActivity()).getResourceFetcher(model, width, height);
                    }
                }, InputStream.class)
                .load(model)
                .as(Bitmap.class)
                .listener(new RequestListener<String, Bitmap>() {
                    // Both listener methods return false, so Glide still applies the error
                    // drawable or the bitmap to the view; they only stop the spinner and report
                    // the outcome.
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        view.clearAnimation();
                        if (callback != null) {
                            callback.onLoaded(false);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isMemoryCache, boolean isFirstResource) {
                        view.clearAnimation();
                        if (callback != null) {
                            callback.onLoaded(true);
                        }
                        return false;
                    }
                }).placeholder(R.drawable.ic_news_image_loading)
                .error(R.drawable.ic_news_image_failed)
                .into(view);
    }

    /**
     * Loads into a custom target instead of the view directly, so the target can show the
     * placeholder with a spinner and make a failed image tappable to retry. It also sizes the view
     * to the bitmap before binding the ad.
     */
    private void loadAdImage(final View container, final AdObject adObject, final boolean placeholderOnly) {
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }

        final ImageView imageView = (ImageView) container.findViewById(com.pw.R.id.image);

        Glide.with(this)
                .using(new ModelLoader<String, InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(String url, int width, int height) {
                        if (placeholderOnly) {
                            return new DataFetcher<InputStream>() {
                                @Override
                                public InputStream loadData(Priority priority) throws Exception {
                                    return null;
                                }

                                @Override
                                public void cleanup() {
                                }

                                @Override
                                public void cancel() {
                                }

                                @Override
                                public String getId() {
                                    return url;
                                }
                            };
                        }

                        return Glide.buildModelLoader(url, InputStream.class, getActivity()).getResourceFetcher(url, width, height);
                    }
                }, InputStream.class)
                .load(adObject.getImage().url)
                .as(Bitmap.class)
                .placeholder(R.drawable.ic_news_image_loading)
                .error(R.drawable.ic_news_image_failed)
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        imageView.clearAnimation();
                        imageView.setImageDrawable(errorDrawable);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry passes placeholderOnly false, so a tap fetches the ad
                                // image even when image loading is switched off in settings.
                                loadAdImage(container, adObject, false);
                            }
                        });
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        imageView.setImageDrawable(placeholder);
                        startLoadingAnimation(imageView);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Zero or negative sizes are skipped, which keeps the division below from
                        // dividing by zero; the spinner is left running.
                        if (resource == null) return;
                        int w = resource.getWidth();
                        int h = resource.getHeight();
                        if (w <= 0 || h <= 0) return;
                        imageView.clearAnimation();

                        // Height follows the bitmap's aspect ratio at full screen width: a 600x300
                        // bitmap on a 1080-pixel-wide screen gets height 1080*300/600 = 540.
                        int width  = DeviceInfoUtils.getScreenWidth(imageView.getContext());
                        int height = width * h / w;

                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = height;
                        imageView.setLayoutParams(params);

                        imageView.setImageBitmap(resource);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Text and click handling are bound only after the image is ready, so a
                        // page whose image failed has neither.
                        bindAdView(container, imageView, adObject);
                    }
                });
    }

    /**
     * Fills the label, title and action text with white stroked backgrounds, then wires the
     * image's touch and click handling.
     */
    private void bindAdView(final View container, ImageView imageView, final AdObject adObject) {
        final Context context = container.getContext();

        NightModeAlphaTextView labelView = (NightModeAlphaTextView) container.findViewById(R.id.label);
        labelView.setText(R.string.news_label_text_ad);
        ViewUtils.setBackground(labelView, ViewUtils.createStrokedDrawable(context, Color.WHITE, context.getResources().getDimensionPixelOffset(R.dimen.news_item_label_corner)));
        labelView.setAlphas(0.6f, 1f);

        NightModeAlphaTextView titleView = (NightModeAlphaTextView) container.findViewById(com.pw.R.id.title);
        // A null title shows as empty text; other titles are trimmed.
        titleView.setText(adObject.getTitle() != null ? adObject.getTitle().trim() : "");
        titleView.setAlphas(0.6f, 1f);

        NightModeAlphaTextView actionView = (NightModeAlphaTextView) container.findViewById(R.id.action);
        actionView.setText(adObject.getActionText());
        ViewUtils.setBackground(actionView, ViewUtils.createStrokedDrawable(context, Color.WHITE, context.getResources().getDimensionPixelOffset(R.dimen.meitu_ad_item_action_corner)));
        actionView.setAlphas(0.6f, 1f);

        // The tag check keeps the touch listener from being installed twice on one view.
        // TouchPoints lives in the tag and records the last down and up events, and the listener
        // returns false so the click listener still fires.
        if (imageView.getTag() == null) {
            imageView.setTag(new AdItem2.TouchPoints());
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (view.getTag() == null) {
                        return false;
                    }

                    AdItem2.TouchPoints touchPoints = (AdItem2.TouchPoints) view.getTag();
                    switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoints.recordDown(motionEvent);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchPoints.recordUp(motionEvent);
                        break;
                    }
                    return false;
                }
            });
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The configured ad id is applied before the view is registered with the ad. When
                // the ad reports a click, its URL opens in a SimpleWebViewFragment added as a new
                // container.
                ImageSettings.applyIntValue(OnlineConfiguration.getInstance().getConfig().ads.adId);

                adObject.registerView(view, new AdObject.ClickListener() {
                    @Override
                    public void onClick(AdObject clickedAd, String url) {
                        SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(url);
                        fragment.setButtonPressSource(SystemUtil.getActivity());
                        EventDispatcher.post(new AddContainerRequest(fragment, AddContainerRequest.EventType.Add, 0));
                    }
                }, AlbumDetailFragment.this.parentChannelId, AdStatsEvent.AdLocation.DETAIL);
            }
        });
    }

    /**
     * Hides both bars and swaps the full counter for the compact photoCountView; exitImmersiveMode
     * reverses each of these changes.
     */
    private void enterImmersiveMode() {
        uiHidden = true;
        titleBar.setVisibility(View.INVISIBLE);
        toolBar.setVisibility(View.INVISIBLE);
        photoCountView.setVisibility(View.VISIBLE);
        fullPhotoCountView.setVisibility(View.INVISIBLE);
    }

    private void exitImmersiveMode() {
        uiHidden = false;
        titleBar.setVisibility(View.VISIBLE);
        toolBar.setVisibility(View.VISIBLE);
        photoCountView.setVisibility(View.INVISIBLE);
        fullPhotoCountView.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the bars for the page under the pager. For a photo, the title and web button come
     * from its source, the like state and count from its entry, and the counter's visibility from
     * the mode, and an exposure is reported. For an ad page, the photo actions are hidden and the
     * ad's exposure is reported against that page's view.
     */
    private void updateCurrentPhotoInfo() {
        if (pageItems.isEmpty()) {
            return;
        }

        int currentIndex = viewPager.getCurrentItem();

        NewsItem2 newsItem = pageItems.get(currentIndex);
        if (newsItem instanceof NewsSource2.MeituPhotoItem) {
            NewsSource2.MeituPhotoItem photo = (NewsSource2.MeituPhotoItem) newsItem;

            titleView.setText(photo.getSource().getTitle());

            if (TextUtils.isEmpty(photo.getLink()) && TextUtils.isEmpty(photo.getSource().getUrl())) {
                webMenuButton.setVisibility(View.INVISIBLE);
            } else {
                webMenuButton.setVisibility(View.VISIBLE);
            }

            likeButton.setVisibility(View.VISIBLE);
            likeCountView.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

            likeButton.setSelected(photo.getEntry().isAvailable());
            likeCountView.setText(String.valueOf(photo.getEntry().getSortValue()));

            // Position is the photo's 1-based index in its source's photo list, matched by id; if
            // no id matches, index ends at the list size.
            int index = 0;
            for (NewsSource2.MeituPhotoItem photoItem : photo.getSource().getPhotos()) {
                if (photoItem.getId() == photo.getId()) {
                    break;
                }
                ++index;
            }

            // One text feeds both counters, and only the one matching the current mode is shown.
            // The third photo, for example, prints 3, a slash, then the entry's getTimestamp()
            // value.
            String countText = String.format(Locale.getDefault(), "%d/%d", index + 1, photo.getEntry().getTimestamp());
            photoCountView.setText(countText);
            fullPhotoCountView.setText(countText);

            if (uiHidden) {
                photoCountView.setVisibility(View.VISIBLE);
                fullPhotoCountView.setVisibility(View.INVISIBLE);
            }
            else {
                photoCountView.setVisibility(View.INVISIBLE);
                fullPhotoCountView.setVisibility(View.VISIBLE);
            }

            photo.reportExposure(channelData);
        } else if (newsItem instanceof AdItem) {
            titleView.setText(R.string.news_photo_ad_title);
            webMenuButton.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            likeCountView.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);

            // Exposure is reported only when the placeholder has an ad and its page is currently
            // instantiated; the holder is found by identity of the page item.
            AdObject adObject = getAdForPlaceholder((AdItem) newsItem);
            if (adObject != null) {
                PageHolder pageHolder = null;
                for (PageHolder holder : pageHolders) {
                    if (holder.pageItem == newsItem) {
                        pageHolder = holder;
                        break;
                    }
                }

                if (pageHolder != null) {
                    adObject.reportExposure(pageHolder.pageView, parentChannelId, AdStatsEvent.AdLocation.DETAIL);
                }
            }
        }
    }

    /**
     * While loading, the view shows a spinning loading icon. On success it is hidden; on failure
     * it stays visible with the failed icon and, being clickable, retries through retryLoading.
     */
    private void updateLoadingView(boolean loading, boolean success) {
        if (loading) {
            loadingView.setImageResource(R.drawable.ic_news_image_loading);
            startLoadingAnimation(loadingView);
        } else {
            loadingView.clearAnimation();
            if (success) {
                loadingView.setVisibility(View.INVISIBLE);
            } else {
                loadingView.setImageResource(R.drawable.ic_news_image_failed);
            }
        }
    }

    /**
     * Repeats the initial request for currentItem; it does nothing while that request is pending
     * or when offline.
     */
    private void retryLoading() {
        if (requestingPage) {
            return;
        }

        if (DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            requestingPage = true;
            updateLoadingView(true, false);
            ((NewsSourceExtended) channelData.getTracker()).loadAlbum(channelData, currentItem, new NewsSourceExtended.LoadCallback() {
                @Override
                public void onAlbumLoaded(int result, NewsSource2 data) {
                    requestingPage = false;
                    updateLoadingView(false, result == 0 && data != null);
                    addLoadedPhotos(result, data, true);
                }
            });
        }
    }

    /**
     * Opens the photo's own link in the browser, or its source page when the link is empty. It
     * then closes the detail whether or not a URL was found.
     */
    private void openInBrowser() {
        if (pageItems.isEmpty()) {
            return;
        }

        int currentIndex = viewPager.getCurrentItem();

        NewsItem2 newsItem = pageItems.get(currentIndex);
        if (!(newsItem instanceof NewsSource2.MeituPhotoItem)) {
            return;
        }

        NewsSource2.MeituPhotoItem photo = (NewsSource2.MeituPhotoItem) newsItem;
        String url = photo.getLink();
        if (TextUtils.isEmpty(url)) {
            url = photo.getSource().getUrl();
        }

        if (!TextUtils.isEmpty(url)) {
            EventDispatcher.post(new NavigationRequest(url, BrowserController.OpenSource.News, true));
        }

        closeDetailImmediately();
    }

    /**
     * Likes the current photo once. Offline taps are ignored, as are entries whose isAvailable()
     * is true, which is also what selects the like button. The button and count update after
     * entry.load(null), so the count shown is getSortValue() as it stands then. Setting liked
     * makes onDetach post a channel update.
     */
    private void toggleLike() {
        if (pageItems.isEmpty()) {
            return;
        }

        int currentIndex = viewPager.getCurrentItem();

        NewsItem2 newsItem = pageItems.get(currentIndex);
        if (!(newsItem instanceof NewsSource2.MeituPhotoItem)) {
            return;
        }

        NewsSource2.MeituPhotoItem photo = (NewsSource2.MeituPhotoItem) newsItem;
        NewsItemEntry entry = photo.getEntry();
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext()) || entry.isAvailable()) {
            return;
        }

        entry.load(null);

        likeButton.setSelected(true);
        likeCountView.setText(String.valueOf(entry.getSortValue()));

        liked = true;
    }

    /**
     * Shares the current photo: the content embeds the entry title, and the link carries the
     * channel id and the entry's index.
     */
    private void sharePhoto() {
        if (pageItems.isEmpty()) return;

        String title = getResources().getString(R.string.news_photo_view_share_title);
        int currentIndex = viewPager.getCurrentItem();

        NewsItem2 newsItem = pageItems.get(currentIndex);
        if (!(newsItem instanceof NewsSource2.MeituPhotoItem)) return;

        NewsSource2.MeituPhotoItem photo = (NewsSource2.MeituPhotoItem) newsItem;

        String content = getResources().getString(R.string.news_photo_view_share_content, photo.getEntry().getTitle());
        String url = String.format(Locale.getDefault(), "http://www.gallery.example/?did=279&#cid=%s&img=%s", channelData.getId(), photo.getEntry().getIndex());

        showShareDialog(ShareManager.getInstance().createFavoriteFragment(title, content, url));
    }

    /**
     * Adds the share fragment to the back stack over the gallery, then dims the page using a
     * listener that the fragment creates for the dimmer.
     */
    private void showShareDialog(ShareFragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // We need to wait until the fragment is created.
        getFragmentManager().executePendingTransactions();

        Dimmer.Callback target = fragment.createDimmerListener(dimmer);
        int color = getResources().getColor(R.color.dimmer);
        dimmer.showWithColor(target, color);
    }
    /**
     * Saves the current photo to the gallery after a free-space check against its width times its
     * height, e.g. 1000x800 gives 800000. The media scanner connection is passed along.
     */
    private void downloadPhoto() {
        if (pageItems.isEmpty()) return;

        int currentIndex = viewPager.getCurrentItem();

        NewsItem2 newsItem = pageItems.get(currentIndex);
        if (!(newsItem instanceof NewsSource2.MeituPhotoItem)) return;

        NewsSource2.MeituPhotoItem photo = (NewsSource2.MeituPhotoItem) newsItem;
        if (!DownloadUtils.checkFreeSpace(photo.getWidth() * photo.getHeight(), false)) {
            return;
        }

        DownloadUtils.saveImageToGallery(photo.getImageUrl(), mediaScanner);
    }

    /**
     * Returns the ad for a placeholder by uuid, taking a new one from the pool on first use. A
     * null result caches nothing, so a later call for the same placeholder may still find an ad.
     */
    private AdObject getAdForPlaceholder(AdItem item) {
        String uuid = item.getUuid();

        if (!adCache.containsKey(uuid)) {
            if (adLoader == null) {
                return null;
            }

            AdObject adObject = adLoader.getAdCache();
            if (adObject == null) {
                return null;
            }
            adCache.put(uuid, adObject);
        }

        return adCache.get(uuid);
    }

    /**
     * Reports whether an image load ended with a bitmap (true) or with an error (false).
     */
    interface ImageLoadCallback {
        void onLoaded(boolean success);
    }

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    public static final String ARG_PARENT_CHANNEL_ID = "parent_channel_id";
    public static final String ARG_ALBUM_ID = "album_id";

    /**
     * Per-page state for a photo: its item, its view and whether its image has loaded. The tap
     * listener reads it to choose between retrying and toggling immersive mode.
     */
    class PhotoState {
        private boolean loaded;
        private NewsSource2.MeituPhotoItem item;
        private PhotoView photoView;

        PhotoState(NewsSource2.MeituPhotoItem item, PhotoView photoView) {
            this.item = item;
            this.photoView = photoView;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public PhotoView getPhotoView() {
            return photoView;
        }

        public NewsSource2.MeituPhotoItem getItem() {
            return item;
        }
    }

    /**
     * Builds pager pages from pageItems. Each page is keyed by a PageHolder that ties its view to
     * its item, so positions survive inserts at either end.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        /**
         * Returning the item's current index lets the pager keep existing pages after inserts,
         * moving its current position when albums are prepended. A holder whose item was removed
         * gets POSITION_NONE and is destroyed.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof PageHolder) {
                int position = pageItems.indexOf(((PageHolder) object).pageItem);
                if (position >= 0) {
                    return position;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pageItems.size();
        }

        /**
         * Inflates an ad page or a photo page for the item at position and records a PageHolder
         * for it. An ad page gets adData only when an ad was found for its placeholder.
         */
        public PageHolder createPage(ViewGroup container, final int position) {
            NewsItem2 item = pageItems.get(position);
            View pageView = null;
            Object adData = null;
            if (item.getType() == NewsItem2.ItemType.AD) {
                AdItem placeholder = (AdItem) item;

                pageView = getActivity().getLayoutInflater().inflate(R.layout.news_album_detail_item_ad_view, null);
                AdObject adObject = getAdForPlaceholder(placeholder);
                if (adObject != null) {
                    bindAdPage(pageView, adObject);
                    adObject.setAdListener(new AdObject.AdListener() {

                    });
                    adData = adObject;
                } else {
                    // No ad available: drop the placeholder page once layout is done.
                    viewPager.setSwipeLocked(true);
                    // Removal is posted rather than done here because the adapter is in the middle
                    // of instantiating this page. Swiping stays locked until the placeholder is
                    // gone.
                    pageView.post(new Runnable() {
                        @Override
                        public void run() {
                            pageItems.remove(placeholder);
                            notifyDataSetChanged();
                            viewPager.setSwipeLocked(false);
                        }
                    });
                }
            } else {
                pageView = getActivity().getLayoutInflater().inflate(R.layout.news_album_detail_item_view, null);
                bindPhotoPage(pageView, (NewsSource2.MeituPhotoItem) item);
            }

            // -1 is MATCH_PARENT for both width and height, so each page fills the pager.
            container.addView(pageView, -1, -1);

            PageHolder holder = new PageHolder(pageView, item, adData);
            pageHolders.add(holder);

            return holder;
        }

        /**
         * Ad images follow the load-images setting; with it off, only the placeholder path runs.
         */
        private void bindAdPage(View root, AdObject adObject) {
            loadAdImage(root, adObject, !SettingsManager.getInstance().isLoadImagesOn());
        }

        /**
         * With the load-images setting off, the photo starts as a placeholder, and a tap on an
         * unloaded photo starts a real load. Once the photo has loaded, taps toggle immersive
         * mode.
         */
        private void bindPhotoPage(View root, NewsSource2.MeituPhotoItem photo) {
            PhotoView photoView = (PhotoView) root.findViewById(R.id.photo_view);

            PhotoState state = new PhotoState(photo, photoView);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (!state.isLoaded()) {
                        loadPhoto(state, /*placeholderOnly*/false);
                    } else {
                        if (uiHidden) {
                            exitImmersiveMode();
                        } else {
                            enterImmersiveMode();
                        }
                    }
                }
            });
            loadPhoto(state, !SettingsManager.getInstance().isLoadImagesOn());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof PageHolder) {
                PageHolder holder = (PageHolder) object;
                container.removeView(holder.pageView);
                holder.pageView = null;
                if (holder.adData != null && holder.adData instanceof AdObject) {
                    ((AdObject) holder.adData).setAdListener(null);
                }
                pageHolders.remove(holder);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            if (object instanceof PageHolder) {
                return view == ((PageHolder) object).pageView;
            }
            return false;
        }
    }

    /**
     * Adapter key object for one page; adData holds the AdObject only for ad pages that got an ad,
     * and pageView is nulled when the page is destroyed.
     */
    class PageHolder {
        public View pageView;
        public NewsItem2 pageItem;
        public Object adData;

        public PageHolder(View view, NewsItem2 pageItem, Object adData) {
            this.pageView = view;
            this.pageItem = pageItem;
            this.adData = adData;
        }
    }
}
