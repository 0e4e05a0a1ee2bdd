package com.opera.android.downloads;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Two fixed pages: index 0 is the local provider and index 1 is the Pcs provider. Page positions,
 * titles and getProvider all index this same list.
 */
public class DownloadConfirmDialogPagerAdapter extends PagerAdapter {
    private final ArrayList<DownloadConfirmDialogPagerAdapter$IndicatorPageProvider> providers = new ArrayList();
    final String initialName;
    final View view;
    final long fileSize;
    final DownloadConfirmDialog.PositiveButtonListener listener;
    private final Fragment fragment;

    public DownloadConfirmDialogPagerAdapter(Fragment fragment, View view, String initialName, long fileSize, DownloadConfirmDialog.PositiveButtonListener listener) {
        this.fragment = fragment;
        this.view = view;
        // Normalised to "" so the name field and the renamed-check in the providers never see
        // null.
        this.initialName = initialName == null?"":initialName;
        this.fileSize = fileSize;
        this.listener = listener;
        this.providers.add(new DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider(this));
        this.providers.add(new DownloadConfirmDialogPagerAdapter$PcsDownloadPageResourceProvider(this));
    }

    /**
     * Closes the dialog by popping the back stack of the fragment's manager.
     */
    final void dismiss() {
        this.fragment.getFragmentManager().popBackStack();
    }

    @Override
    public int getCount() {
        return this.providers.size();
    }

    @Override
    public CharSequence getPageTitle(int columnIndex) {
        return this.getTitleAt(columnIndex);
    }

    public String getTitleAt(int index) {
        DownloadConfirmDialogPagerAdapter$IndicatorPageProvider provider = this.getProvider(index);
        return provider.getTitle();
    }

    /**
     * Must be called when the dialog goes away; the local provider stays registered for settings
     * events until its onDestroy runs.
     */
    public void destroyProviders() {
        for (DownloadConfirmDialogPagerAdapter$IndicatorPageProvider provider : this.providers) {
            provider.onDestroy();
        }

    }

    public DownloadConfirmDialogPagerAdapter$IndicatorPageProvider getProvider(int index) {
        return this.providers.get(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DownloadConfirmDialogPagerAdapter$IndicatorPageProvider provider = this.providers.get(position);
        View v = provider.createPage();
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

}
