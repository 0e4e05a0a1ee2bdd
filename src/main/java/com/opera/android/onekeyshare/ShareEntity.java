/*
 * Holds one share's data (title, text, link, image URL or path, original bitmap, thumbnail and
 * target keys) and keeps every instance made by create() in a static table keyed by id until
 * recycle removes it. Every string setter maps null to "" and all strings start as "", so the
 * getters return non-null strings. recycle also frees both bitmaps.
 */
package com.opera.android.onekeyshare;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;

public class ShareEntity {

    private final int id;

    /**
     * Pre-incremented in the constructor, so ids start at 1 and increase for each instance.
     */
    private static int nextId = 0;

    /**
     * Registry of live entities by id: create adds, recycle removes.
     */
    private final static SparseArray entities = new SparseArray();

    private String title;

    private String text;

    private final ArrayList targets;

    private String imageUrl;

    private String imagePath;

    private Bitmap originalImage;

    private Bitmap thumbnail;

    private String url;

    /**
     * Private, so instances come from create() and are always registered.
     */
    private ShareEntity() {
        targets = new ArrayList();
        title = "";
        text = "";
        imageUrl = "";
        imagePath = "";
        url = "";
        id = ++nextId;
    }

    public static ShareEntity create() {
        ShareEntity entity = new ShareEntity();
        entities.put(entity.getId(), entity);
        return entity;
    }

    public void setOriginalImage(Bitmap bitmap) {
        originalImage = bitmap;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public int getId() {
        return id;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * Frees both bitmaps and drops this entity from the registry; a caller must not use the
     * bitmaps afterwards.
     */
    public void recycle() {
        if(originalImage != null) {
            originalImage.recycle();
            originalImage = null;
        }

        if(thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }

        entities.remove(id);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath == null ? "" : imagePath;
    }

    public String getText() {
        return text;
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Ignores null, empty and duplicate keys, so the list behaves as an ordered set: adding "a"
     * twice gives ["a"].
     */
    public void addTarget(String target) {
        if(!TextUtils.isEmpty(target) && !targets.contains(target)) {
            targets.add(target);
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Returns whether the key was present.
     */
    public boolean removeTarget(String target) {
        return targets.remove(target);
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getOriginalImage() {
        return originalImage;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Returns the live list, which ShareEditor reads and joins directly.
     */
    public ArrayList getTargets() {
        return targets;
    }
}
