/*
 * Shows one plugin's detail page full screen, with a title bar, a back button and a
 * PluginDetailView inside a scroll view. setPlugin, and setScrollToEnd if wanted, must be called
 * before onCreateView, because the view is built from those fields. The back button pops the back
 * stack at once. A PluginUIExitOperation removes the fragment through a transaction instead. Two
 * event handlers are live while the view exists: the fragment's own, registered in onCreateView,
 * and the detail view's, registered by its constructor. onDestroyView unregisters both.
 */
package com.opera.android.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ObservableScrollView;
import com.drarino.browser.R;

public class PluginDetailFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Held in a field so that the same instance registered in onCreateView is the one unregistered
     * in onDestroyView.
     */
    private final EventHandler eventHandler = new EventHandler(this);

    private Plugin plugin;
    private boolean scrollToEnd;
    private PluginDetailView detailView;

    /**
     * The plugin is kept only in this field and is not written to any Bundle here, so a recreated
     * fragment has a null plugin unless this is called again.
     */
    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * One-shot request: onCreateView clears it after use, so a later recreation of the view opens
     * at the top.
     */
    public void setScrollToEnd(boolean scrollToEnd) {
        this.scrollToEnd = scrollToEnd;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to its
        // container.
        View view = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);

        View back = view.findViewById(R.id.back);
        back.setOnClickListener(this);

        ViewGroup container2 = (ViewGroup) view.findViewById(R.id.container);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.plugin_detail_title));

        // Built in code with MATCH_PARENT on both axes so that it fills the layout's container and
        // scrolls the detail view when it is taller than the screen.
        final ObservableScrollView scrollView = new ObservableScrollView(inflater.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);
        container2.addView(scrollView);

        detailView = new PluginDetailView(inflater.getContext(), plugin);
        scrollView.addView(detailView);

        if (scrollToEnd) {
            scrollToEnd = false;
            // The short delay lets the detail view lay out before the scroll runs. A delta of
            // Integer.MAX_VALUE asks for the furthest scroll the view allows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(0, Integer.MAX_VALUE);
                }
            }, 10);
        }

        EventDispatcher.register(eventHandler);

        return view;
    }

    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The immediate variant pops synchronously, so the fragment is gone when onClick returns.
        fm.popBackStackImmediate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The detail view registered its own handler in its constructor and holds no other way to
        // drop it, so it must be unregistered here before the reference is cleared.
        detailView.unregisterEvents();
        detailView = null;

        EventDispatcher.unregister(eventHandler);
    }

    /**
     * Static with an explicit fragment reference, so that the dispatcher holds this small object
     * rather than an inner class.
     */
    static class EventHandler {
        final PluginDetailFragment fragment;

        EventHandler(PluginDetailFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Takes the PluginUIExitOperation that PluginDetailView posts from its entry-point button.
         * The fragment is removed rather than popped. commit() is asynchronous, so the removal
         * happens after this returns.
         */
        public void onExit(PluginUIExitOperation event) {
            FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }
}
