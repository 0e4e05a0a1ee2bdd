/*
 * Gives Glide a loader that turns a GlideUrl into an InputStream fetcher. The factory builds
 * loaders that share one URL cache of size 500. Each fetch request looks the model up in that
 * cache, stores it on a miss, and wraps the resulting URL in an HttpUrlFetcher.
 */
package com.opera.android.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class IgnoreCertHttpUrlGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
	private final ModelCache<GlideUrl, GlideUrl> cache;

	public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
		/**
		 * One cache per factory, shared by every loader that factory builds.
		 */
		private final ModelCache<GlideUrl, GlideUrl> urlCache = new ModelCache<GlideUrl, GlideUrl>(500);

		@Override
		public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new IgnoreCertHttpUrlGlideUrlLoader(urlCache);
		}

		@Override
		public void teardown() {
		}
	}

	public IgnoreCertHttpUrlGlideUrlLoader() {
		// With no cache, getResourceFetcher passes the model straight through.
		this(null);
	}

	/**
	 * @param modelCache
	 *            an optional cache used to avoid recreating urls for every fetch call.
	 */
	public IgnoreCertHttpUrlGlideUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
		this.cache = modelCache;
	}

	@Override
	public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
		GlideUrl url = model;
		if (cache != null) {
			// The requested width and height are ignored and the key always uses 0, 0, so each URL
			// has one entry whatever size is asked for.
			url = cache.get(model, 0, 0);
			if (url == null) {
				// On a miss the model is cached as its own value, so later equal models get back
				// this first instance.
				cache.put(model, 0, 0, model);
				url = model;
			}
		}
		return new HttpUrlFetcher(url);
	}
}
