/*
 * Pager adapter with two fixed pages, each backed by a DownloadPagerPageResourceProvider: local
 * downloads at index 0 and the PCS provider at index 1. The pager calls instantiateItem and
 * destroyItem to attach and detach each provider's view. The hosting screen forwards lifecycle
 * calls (resumeAll, pauseAt, setProviderVisible, destroyAll) and queries counts by index. Indices
 * outside 0..1 throw IndexOutOfBoundsException from the list lookup.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class DownloadPagerAdapter extends PagerAdapter {
	/**
	 * The order here fixes the page order and every index-based method below.
	 */
	protected final ArrayList providers = new ArrayList();

	public DownloadPagerAdapter(Context context) {
        providers.add(new LocalDownloadResourceProvider());
        providers.add(new PCSDownloadResourceProvider());
	}

	public String getTitleAt(int index) {
		DownloadPagerPageResourceProvider provider = getProvider(index);
        return provider.getTitle();
    }

    /**
     * The only place providers receive onDestroy; destroyItem only detaches views.
     */
    public void destroyAll() {
		Iterator<DownloadPagerPageResourceProvider> iterator = providers
				.iterator();
		while (iterator.hasNext()) {
			((DownloadPagerPageResourceProvider) iterator.next()).onDestroy();
		}
	}

	public void setProviderVisible(int index, boolean visible) {
		DownloadPagerPageResourceProvider provider = (DownloadPagerPageResourceProvider) providers
				.get(index);
		provider.setVisibleToUser(visible);
	}

	public int getItemCountAt(int index) {
		DownloadPagerPageResourceProvider provider = (DownloadPagerPageResourceProvider) providers
				.get(index);
		return provider.getItemCount();
	}

	public void resumeAll() {
		Iterator<DownloadPagerPageResourceProvider> iterator = providers
				.iterator();
		while (iterator.hasNext()) {
			DownloadPagerPageResourceProvider provider = (DownloadPagerPageResourceProvider) iterator
					.next();
			provider.onResume();
		}
	}

	/**
	 * Pausing works on one page, while resuming covers every provider.
	 */
	public void pauseAt(int index) {
		DownloadPagerPageResourceProvider provider = (DownloadPagerPageResourceProvider) providers
				.get(index);
		provider.onPause();
	}

	public int getPendingCountAt(int index) {
		DownloadPagerPageResourceProvider provider = (DownloadPagerPageResourceProvider) providers
				.get(index);
		return provider.getPendingCount();
	}

	@Override
	public void destroyItem(ViewGroup container, int index, Object view) {
		// The provider stays alive, so the page can be recreated through createView.
		container.removeView((View) view);
	}

	@Override
	public int getCount() {
		return providers.size();
	}

	@Override
	public CharSequence getPageTitle(int index) {
		return getTitleAt(index);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int index) {
		DownloadPagerPageResourceProvider provider;
		View view;
		provider = (DownloadPagerPageResourceProvider) providers.get(index);
		// The provider's view is itself the page key returned to the pager, which isViewFromObject
		// checks by identity.
		view = provider.createView();
		container.addView(view);

		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}

	public DownloadPagerPageResourceProvider getProvider(int index) {
		return (DownloadPagerPageResourceProvider) providers.get(index);
	}

	public View getContentViewAt(int index) {
		DownloadPagerPageResourceProvider provider = (DownloadPagerPageResourceProvider) providers
				.get(index);
		return provider.getContentView();
	}
}
