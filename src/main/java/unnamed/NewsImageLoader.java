package unnamed;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.drarino.browser.R;
import com.opera.android.settings.SettingsManager;

/**
 * Loads the pictures of news cards into their image views. An optional picture is left as its
 * placeholder while the user has turned image loading off, unless it is forced.
 */
public class NewsImageLoader {

    public interface LoadCallback {
        void onLoaded(boolean success);
    }

    private NewsImageLoader() {
    }

    public static void loadImageDefault(ImageView view, String url) {
        request(view, url, R.drawable.ic_news_image_loading, R.drawable.ic_news_image_failed)
                .into(view);
    }

    public static void loadImageOptional(ImageView view, String url, boolean force) {
        if (!force && !SettingsManager.getInstance().isLoadImagesOn()) {
            view.setImageResource(R.drawable.news_image_placeholder);
            return;
        }
        loadImageDefault(view, url);
    }

    public static void loadImage(ImageView view, String url, boolean force,
            DiskCacheStrategy cacheStrategy, int width, int height) {
        if (!force && !SettingsManager.getInstance().isLoadImagesOn()) {
            view.setImageResource(R.drawable.ic_joke_image_loading);
            return;
        }
        request(view, url, R.drawable.ic_joke_image_loading, R.drawable.ic_news_image_failed)
                .diskCacheStrategy(cacheStrategy)
                .override(width, height)
                .into(view);
    }

    public static void loadImageWithCallback(ImageView view, String url, int placeholder,
            int error, final LoadCallback callback) {
        request(view, url, placeholder, error)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                            Target<GlideDrawable> target, boolean isFirstResource) {
                        callback.onLoaded(false);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                            Target<GlideDrawable> target, boolean isFromMemoryCache,
                            boolean isFirstResource) {
                        callback.onLoaded(true);
                        return false;
                    }
                })
                .into(view);
    }

    /** Shows a card's label, such as the ad mark, as its text. */
    public static void setLabel(Context context, TextView view, String label) {
        view.setText(label);
    }

    private static DrawableRequestBuilder<String> request(ImageView view, String url,
            int placeholder, int error) {
        return Glide.with(view.getContext()).load(url).placeholder(placeholder).error(error);
    }
}
