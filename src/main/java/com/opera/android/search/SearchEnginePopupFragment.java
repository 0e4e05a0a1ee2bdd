/*
 * Shows a grid of search engines as a popup fragment and reports its lifetime over
 * EventDispatcher. On attach it posts a shown event and registers a Subscriber, which on a
 * SearchEnginePopupCloseOperation records whether to animate and pops the back stack. On detach it
 * posts a close event and unregisters. The animate flag decides in onCreateAnimation whether the
 * exit uses the default animation or vanishes at once.
 */
package com.opera.android.search;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.opera.android.EventDispatcher;
import com.drarino.browser.R;

public class SearchEnginePopupFragment extends Fragment {
    private Subscriber subscriber;

    private PopupSearchEngineGridView gridView;
    boolean animate = true;

    /**
     * Skipped while the fragment is already being removed, so repeated close operations do not pop
     * a further back stack entry.
     */
    final void closePopup() {
        if (!isRemoving()) {
            getFragmentManager().popBackStackImmediate();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventDispatcher.post(new SearchEnginePopupShownEvent());
        this.subscriber = new Subscriber(this);
        EventDispatcher.register(this.subscriber);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // gridView is set in onCreateView, so this relies on the view existing when the
        // configuration changes.
        this.gridView.refreshLayout(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Object animation;
        // On exit without animation, a zero-duration scale to zero replaces the default, hiding
        // the popup immediately.
        if (!enter && !this.animate) {
            animation = new ScaleAnimation(0.0f, 0.0f, 0.0f, 0.0f);
            ((ScaleAnimation) animation).setDuration(0L);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return (Animation) animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_engine_popup_fragment, container, false);
        this.gridView = ((PopupSearchEngineGridView) root.findViewById(R.id.search_grid));
        this.gridView.setAdapter(new PopupSearchEngineAdapter(getActivity()));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter when the view goes away; onCreateView installs a new one.
        this.gridView.setAdapter(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.post(new SearchEnginePopupCloseEvent());
        EventDispatcher.unregister(this.subscriber);
        // Cleared after unregistering; onAttach creates a fresh Subscriber for each attach.
        this.subscriber = null;
    }


    static class Unused {
    }

    static class Subscriber {
        final SearchEnginePopupFragment fragment;

        Subscriber(SearchEnginePopupFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * animate is set before closePopup, so onCreateAnimation sees the requested mode during
         * the pop.
         */
        public void onCloseOperation(SearchEnginePopupCloseOperation operation) {
            this.fragment.animate = operation.animated;
            this.fragment.closePopup();
        }
    }
}
