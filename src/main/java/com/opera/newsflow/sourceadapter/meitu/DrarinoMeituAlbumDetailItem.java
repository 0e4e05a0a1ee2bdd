/*
 * Holds a photo album's detail parsed from JSON, using only @Expose fields, and serializes itself
 * back through a lazily built Gson in getSourceName. applyToImages binds every photo to this album
 * and a given entry. The status methods are fixed: isSticky and isFetching return true, isValid
 * returns false, and refresh and clear do nothing.
 */
package com.opera.newsflow.sourceadapter.meitu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdSource;
import unnamed.NewsItemEntry;
import unnamed.NewsSource2;
import unnamed.OpGirlSource;

public class DrarinoMeituAlbumDetailItem implements NewsSource2 {
    @Expose
    @SerializedName("id")
    public long id;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("s")
    public String summary;

    @Expose
    @SerializedName("images")
    public final List<MeituPhotoItem> images = new ArrayList<>();

    private static Gson gson;

    private static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    @Override
    public String getSourceName() {
        return getGson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        return OpGirlSource.getInstance(SystemUtil.getContext());
    }

    @Override
    public String getTitle() {
        return String.valueOf(id);
    }

    @Override
    public String getUrl() {
        return title;
    }

    @Override
    public List<NewsSource2.MeituPhotoItem> getPhotos() {
        return images;
    }

    @Override
    public String getName() {
        return summary;
    }

    // Apply all item infos to images.
    public void applyToImages(NewsItemEntry item) {
        // With no images this does nothing; the same entry is passed to every photo.
        for (MeituPhotoItem i : images) {
            i.bind(this, item);
        }
    }

    @Override
    public boolean isSticky() {
        return true;
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean isFetching() {
        return true;
    }

    // Do nothing
    @Override
    public void clear() {

    }

    @Override
    public boolean isValid() {
        return false;
    }
}
