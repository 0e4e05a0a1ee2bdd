/*
 * Shows a tappable animated image in two stages. The load call clamps the requested size and
 * starts a Glide request for a still image; a tap on that still starts a second Glide request for
 * the animation, which then plays. A LoadState field records which request is in flight or how the
 * last one ended, and the click handler, load and onDetachedFromWindow all branch on it. Both
 * requests report back through listeners that find the owning view from the Glide target and
 * update the state and the loading and icon overlays. Attached instances exchange DetachEvent so
 * that starting one animation resets the others.
 */
package com.opera.newsflow.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.base.ThreadUtils;
import com.opera.newsflow.ui.DuanziImageView;

import java.io.InputStream;

public class GifView extends FrameLayout {

    // Posted when a GifView starts playing, so that every other GifView stops its own animation.
    public static class DetachEvent {
        private final GifView gifView;

        public DetachEvent(GifView gifView) {
            this.gifView = gifView;
        }
    }

    /**
     * Registered with EventDispatcher in onAttachedToWindow and unregistered in
     * onDetachedFromWindow, so only attached views react to events.
     */
    class DetachListener {
        private DetachListener() {
        }

        @unnamed.Subscribe
        public void onDetachEvent(DetachEvent event) {
            // The sender skips its own event; every other receiving view hides its spinner, shows
            // the icon and stops its animation.
            if (GifView.this != event.gifView) {
                GifView.this.reset();
            }
        }
    }

    /**
     * Tracks progress of the two-stage load. Clicks are ignored in NO_RESOURCE and in both loading
     * states, so a second tap cannot start a parallel request.
     */
    enum LoadState {
        NO_RESOURCE,
        THUMBNAIL_LOADING,
        THUMBNAIL_LOADED,
        THUMBNAIL_LOAD_FAILED,
        GIF_LOADING,
        GIF_LOADED,
        GIF_LOAD_FAILED
    }

    private View gifIconView;
    private DuanziImageView imageView;
    private ImageView loadingView;
    private DetachListener detachListener = new DetachListener();

    private LoadState loadState = LoadState.NO_RESOURCE;
    private String gifUrl;
    private String thumbnailUrl;

    /**
     * Clamped output of applySize, passed to override() in both Glide requests.
     */
    private int width;
    private int height;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Cancels any request on the image view; with NO_RESOURCE the click handler does nothing until
     * load runs again.
     */
    public void clear() {
        Glide.clear(imageView);
        loadState = LoadState.NO_RESOURCE;
    }

    public void load(final String thumbnailUrl, final String gifUrl, int width, int height) {
        load(thumbnailUrl, gifUrl, width, height, false);
    }

    /**
     * When preloadGifOnly is true, the animation request is chained right after the still image
     * arrives, with no tap needed.
     */
    public void load(final String thumbnailUrl, final String gifUrl, int width, int height, boolean preloadGifOnly) {
        // Empty URLs or a non-positive size return without touching the state or the stored URLs.
        if (TextUtils.isEmpty(thumbnailUrl) || TextUtils.isEmpty(gifUrl) || width <= 0 || height <= 0) {
            return;
        }

        // Repeating a load for a thumbnail URL that has already loaded starts no new request; it
        // only stops playback and restores the icon.
        if ((loadState == LoadState.THUMBNAIL_LOADED || loadState == LoadState.GIF_LOADED)
            && !TextUtils.isEmpty(this.thumbnailUrl) && TextUtils.equals(this.thumbnailUrl, thumbnailUrl)) {
            reset();
            return;
        }

        this.thumbnailUrl = thumbnailUrl;
        this.gifUrl = gifUrl;

        // imageView is assigned in onFinishInflate, so load must run after inflation.
        applySize(width, height);

        loadThumbnail(preloadGifOnly);
    }

    // Scales the size down to at most 4096 px per side, keeping the aspect ratio.
    private void applySize(int width, int height) {
        final int maxPixels = 4096;
        // Height is clamped first, then width is checked using the already-scaled values. Example:
        // 2000x8192 gives scale 2.0 and becomes 1000x4096. For 10000x3000 this step is skipped;
        // the width step has scale 10000/4096 = 2.44140625, giving 4096x1228 after truncation.
        if (height > maxPixels) {
            float scale = height / (float) maxPixels;
            height = maxPixels;
            width = (int) (width / scale);
        }
        if (width > maxPixels) {
            float scale = width / (float) maxPixels;
            width = maxPixels;
            height = (int) (height / scale);
        }

        this.width = width;
        this.height = height;
        this.imageView.setFallbackSize(this.width, this.height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is inflated into this view here, so the child lookups below only work after
        // this call.
        inflate(getContext(), com.tencent.mtt.R.layout.gifview, this);

        gifIconView = findViewById(com.tencent.mtt.R.id.gif_icon);

        imageView = (DuanziImageView) findViewById(com.pw.R.id.image);
        loadingView = (ImageView) findViewById(com.tencent.mtt.R.id.load);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap handling by state. Empty or in-flight states are ignored, and a loaded still
                // or a failed animation starts the animation request. A failed still retries the
                // still request without chaining, and a loaded animation toggles playback.
                if (loadState == LoadState.NO_RESOURCE) {
                    return;
                } else if (loadState == LoadState.THUMBNAIL_LOADING) {
                    return;
                } else if (loadState == LoadState.GIF_LOADING) {
                    return;
                } else if (loadState == LoadState.THUMBNAIL_LOADED) {
                    loadGif();
                } else if (loadState == LoadState.THUMBNAIL_LOAD_FAILED) {
                    loadThumbnail(false);
                } else if (loadState == LoadState.GIF_LOAD_FAILED) {
                    loadGif();
                } else if (loadState == LoadState.GIF_LOADED) {
                    // Any drawable other than a GifDrawable makes the tap do nothing.
                    Drawable drawable = imageView.getDrawable();
                    if (drawable == null || !(drawable instanceof GifDrawable)) {
                        return;
                    }
                    GifDrawable gifDrawable = (GifDrawable) drawable;
                    setPlaying(!gifDrawable.isRunning());
                    return;
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a loaded animation is stopped on detach. The pending DetachEvent post is cancelled
        // so a detached view does not broadcast.
        if (loadState == LoadState.GIF_LOADED) {
            reset();
        }
        ThreadUtils.removeCallbacks(detachEventPoster);
        EventDispatcher.unregister(detachListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.register(detachListener);
    }

    /**
     * Maps a Glide target back to its GifView. The casts assume an image-view target whose image
     * view has a GifView as its direct parent. A null target or view yields null, and the
     * listeners then leave handling to Glide.
     */
    private static GifView getViewFromTarget(final Target<GlideDrawable> target) {
        final GlideDrawableImageViewTarget t = (GlideDrawableImageViewTarget) target;
        if (t == null) {
            return null;
        }
        final View view = t.getView();
        if (view == null) {
            return null;
        }
        final GifView gifView = (GifView) view.getParent();
        return gifView;
    }

    /**
     * Does nothing when thumbnailUrl is empty. Otherwise it shows the spinner and sets GIF_LOADING
     * before the request, so taps during the load are ignored.
     */
    private void loadGif() {
        if (TextUtils.isEmpty(thumbnailUrl)) {
            return;
        }
        showLoading();
        loadState = LoadState.GIF_LOADING;
        final Uri uri = Uri.parse(thumbnailUrl);
        final Context context = getContext();
        // The current drawable (normally the still image) stays as placeholder while loading,
        // errors show the news placeholder, and SOURCE keeps the downloaded original on disk.
        Glide.with(context)
            .using(new StreamModelLoader<Uri>() {
                @Override
                public DataFetcher<InputStream> getResourceFetcher(final Uri model, final int width, final int height) {
                    if (!SettingsManager.getInstance().isLoadImagesOn()) {
                        // Image loading is switched off: a fetcher that yields no data.
                        return new DataFetcher<InputStream>() {
                            @Override
                            public InputStream loadData(Priority priority) throws Exception {
                                return null;
                            }

                            @Override
                            public void cleanup() {
                            }

                            @Override
                            public String getId() {
                                // Keys this fetch by the URI string.
                                return model.toString();
                            }

                            @Override
                            public void cancel() {
                            }
                        };
                    }
                    return Glide.buildStreamModelLoader(model, context).getResourceFetcher(model, width, height);
                }
            })
            .load(uri)
            .override(width, height)
            .listener(new RequestListener<Uri, GlideDrawable>() {
                @Override
                public boolean onException(final Exception e, final Uri model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                    final GifView gifView = getViewFromTarget(target);
                    if (gifView != null) {
                        gifView.onGifLoadFailed();
                    }
                    // Returning false lets Glide apply the error drawable to the target.
                    return false;
                }

                @Override
                public boolean onResourceReady(final GlideDrawable resource, final Uri model,
                                 final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                    final GifView gifView = getViewFromTarget(target);
                    if (gifView != null) {
                        gifView.onGifLoaded(resource);
                        // Returning true tells Glide the listener has handled the resource, so
                        // onGifLoaded alone installs and starts it; with no owning view, Glide
                        // sets it itself.
                        return true;
                    }
                    return false;
                }
            })
            .placeholder(imageView.getDrawable())
            .error(com.tencent.mtt.R.drawable.news_image_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(imageView);
    }

    /**
     * Reached only from the animation request listener. setPlaying hides the spinner and starts
     * the drawable if it is a GifDrawable.
     */
    private void onGifLoaded(final GlideDrawable resource) {
        loadState = LoadState.GIF_LOADED;
        imageView.setImageDrawable(resource);
        setPlaying(true);
    }

    /**
     * The icon stays hidden after a failure, leaving only the error drawable; a tap retries via
     * the GIF_LOAD_FAILED branch.
     */
    private void onGifLoadFailed() {
        loadState = LoadState.GIF_LOAD_FAILED;
        hideLoading();
    }

    private void stopGif() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) drawable;
            gifDrawable.stop();
        }
    }

    /**
     * Stops playback without changing loadState, so a view left in GIF_LOADED resumes on the next
     * tap.
     */
    public void reset() {
        hideAll();
        stopGif();
    }

    private void showLoading() {
        hideGifIcon();
        loadingView.setImageDrawable(getResources().getDrawable(com.tencent.mtt.R.drawable.ic_joke_image_loading));
        loadingView.setVisibility(View.VISIBLE);
        // One full turn about the view centre every 400 ms, at constant speed, repeating until
        // clearAnimation.
        RotateAnimation anim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        loadingView.startAnimation(anim);
    }

    private void hideLoading() {
        hideGifIcon();
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
    }

    /**
     * Unlike hideLoading, this shows the icon, marking a tappable still or paused animation.
     */
    private void hideAll() {
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        showGifIcon();
    }

    private void showGifIcon() {
        gifIconView.setVisibility(View.VISIBLE);
    }

    private void hideGifIcon() {
        gifIconView.setVisibility(View.GONE);
    }

    /**
     * A single instance per view, so removeCallbacks in postDetachEvent and onDetachedFromWindow
     * can find the pending post.
     */
    private final Runnable detachEventPoster = new Runnable() {
        @Override
        public void run() {
            EventDispatcher.post(new DetachEvent(GifView.this));
        }
    };

    private void postDetachEvent() {
        // Removing first keeps at most one pending post, so rapid starts broadcast once.
        ThreadUtils.removeCallbacks(detachEventPoster);
        ThreadUtils.postOnUiThread(detachEventPoster);
    }

    private void setPlaying(boolean playing) {
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();

        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) drawable;
            // The broadcast is queued before starting. Other views receive it on a later UI-thread
            // turn and stop, while this view ignores its own event.
            if (playing && !gifDrawable.isRunning()) {
                postDetachEvent();
                gifDrawable.start();
            } else if (!playing && gifDrawable.isRunning()) {
                gifDrawable.stop();
            }
        }
        // Icon visibility follows the requested state even when the drawable is not a GifDrawable.
        if (playing) {
            hideGifIcon();
        } else {
            showGifIcon();
        }
    }

    /**
     * load is true only via load(..., true); in that case a successful still load chains straight
     * into loadGif.
     */
    private void loadThumbnail(final boolean load) {
        if (TextUtils.isEmpty(gifUrl)) {
            return;
        }

        // Any running animation is stopped before the drawable is replaced. The state becomes
        // THUMBNAIL_LOADING so taps are ignored until the listener reports.
        stopGif();
        showLoading();
        loadState = LoadState.THUMBNAIL_LOADING;

        final Uri uri = Uri.parse(gifUrl);
        final Context context = getContext();
        Glide.with(context)
            .using(new StreamModelLoader<Uri>() {
                @Override
                public DataFetcher<InputStream> getResourceFetcher(final Uri model, final int width, final int height) {
                    if (!SettingsManager.getInstance().isLoadImagesOn()) {
                        // Image loading is switched off: a fetcher that yields no data.
                        return new DataFetcher<InputStream>() {
                            @Override
                            public InputStream loadData(Priority priority) throws Exception {
                                return null;
                            }

                            @Override
                            public void cleanup() {
                            }

                            @Override
                            public String getId() {
                                return model.toString();
                            }

                            @Override
                            public void cancel() {
                            }
                        };
                    }
                    return Glide.buildStreamModelLoader(model, context).getResourceFetcher(model, width, height);
                }
            })
            .load(uri)
            .override(width, height)
            .listener(new RequestListener<Uri, GlideDrawable>() {
                @Override
                public boolean onException(final Exception e, final Uri model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                    final GifView gifView = getViewFromTarget(target);
                    if (gifView != null) {
                        gifView.onThumbnailLoadFailed();
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(final GlideDrawable resource, final Uri model,
                                 final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                    final GifView gifView = getViewFromTarget(target);
                    if (gifView != null) {
                        // The flag captured by loadThumbnail is passed on, so the callback decides
                        // whether to chain.
                        gifView.onThumbnailLoaded(resource, load);
                        return true;
                    }
                    return false;
                }
            })
            .placeholder(com.tencent.mtt.R.drawable.news_image_placeholder)
            .error(com.tencent.mtt.R.drawable.news_image_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(imageView);
    }

    private void onThumbnailLoaded(final GlideDrawable resource, boolean load) {
        loadState = LoadState.THUMBNAIL_LOADED;
        imageView.setImageDrawable(resource);

        // Without chaining, the spinner goes and the icon appears, inviting a tap to load the
        // animation.
        if (load) {
            loadGif();
        } else {
            hideAll();
        }
    }

    /**
     * This failure state makes the next tap retry the still request.
     */
    private void onThumbnailLoadFailed() {
        loadState = LoadState.THUMBNAIL_LOAD_FAILED;
        hideLoading();
    }
}
