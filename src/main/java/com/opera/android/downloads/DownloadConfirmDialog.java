package com.opera.android.downloads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Confirms a new download. One page saves the file on this device, the other in the cloud (PCS);
 * each page's start button hands the name on to the listener. Shown through ShowFragmentOperation
 * and closed by popping the back stack.
 */
public class DownloadConfirmDialog extends Fragment {

    public interface PositiveButtonListener {
        /**
         * @param filename the name the file is saved under
         * @param renamed whether the user changed the suggested name
         * @param cloud whether the cloud page was used
         */
        void onPositiveButtonClicked(String filename, boolean renamed, boolean cloud);
    }

    private final String fileName;
    private final long fileSize;
    private final PositiveButtonListener listener;
    private DownloadConfirmDialogPagerAdapter adapter;
    private boolean recreated;

    /** Used by the system when it recreates the fragment; the dialog then closes itself. */
    public DownloadConfirmDialog() {
        this(null, 0, null);
        recreated = true;
    }

    public DownloadConfirmDialog(String fileName, long fileSize, PositiveButtonListener listener) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (recreated) {
            // Name, size and listener are not kept across recreation, so nothing can be confirmed.
            getFragmentManager().popBackStack();
            return new View(context);
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The dialog covers the page: touches stop here.
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);
        final LinearLayout indicators = new LinearLayout(context);
        root.addView(indicators, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewPager pager = new ViewPager(context);
        adapter = new DownloadConfirmDialogPagerAdapter(this, root, fileName, fileSize, listener);
        pager.setAdapter(adapter);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            View indicator = adapter.getProvider(i).getIndicatorView();
            indicator.setSelected(i == 0);
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            indicators.addView(indicator, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < indicators.getChildCount(); i++) {
                    indicators.getChildAt(i).setSelected(i == position);
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroyProviders();
        }
    }
}
