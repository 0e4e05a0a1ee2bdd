/*
 * Fragment that hosts the bookmark and history view and can open it on a given page index. While
 * its view exists, it is the static instance, so dispatchKey can route key-ups to it from outside.
 * Destroying the view clears the instance, and dispatchKey then returns false. Between attach and
 * detach it listens for BackEvent and closes itself by hiding the keyboard and popping the back
 * stack.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.bookmarkhistory.BookmarkHistoryView;
import com.opera.android.utilities.IMEController;
import com.tencent.mtt.R;

public class BookmarkHistoryFragment extends BaseFragment {

    private int index;

    private static BookmarkHistoryFragment sInstance;
    public static boolean dispatchKey(int keycode) {
        BookmarkHistoryFragment instance = sInstance;
        return instance != null && instance.onKey(keycode);
    }

    public BookmarkHistoryFragment(int index) {
        this.index = index;
    }

    public BookmarkHistoryFragment() {
        // -1 means no page is chosen, so onViewCreated leaves the view on its default page.
        this(-1);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.indicator_fragment,
                container,
                false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sInstance = this;
        if (this.index != -1) {
            ((BookmarkHistoryView)view).selectPage(index);
        }
    }

    @Override
    public void onDestroyView() {
        sInstance = null;
        super.onDestroyView();
    }

    private BookmarkHistoryView getHistoryView() {
        View contentView = this.getView();
        if (contentView == null) {
            return null;
        }
        return (BookmarkHistoryView) contentView.findViewById(R.id.bookmarkhistoryview_content);
    }


    private void closeFragment() {
        BookmarkHistoryView historyView = getHistoryView();
        if (historyView != null) {
            IMEController.hideKeyboard(historyView);
        }

        FragmentManager fm = this.getFragmentManager();
        // The back stack is popped at once rather than scheduled, so the change is done when this
        // returns.
        fm.popBackStackImmediate();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventDispatcher.register(this.listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.unregister(this.listener);
    }

    private boolean onKey(int keycode) {
        // Back closes this fragment only when a different fragment is visible in the main
        // container and the back stack has entries. Otherwise the key goes to the content view,
        // and it is unhandled when there is no view.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = this.getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.main_fragment_container);
            if (fragment.isVisible() && fm.getBackStackEntryCount() > 0
                    && fragment != this) {

                this.closeFragment();
                return true;
            }
        }

        BookmarkHistoryView historyView = this.getHistoryView();
        return historyView != null ? historyView.handleKeyUp(keycode) : false;
    }


    /**
     * Kept in a field so that the same object is passed to both register and unregister.
     */
    private final NavigateBackHandler listener = new NavigateBackHandler();
    class NavigateBackHandler {
        private NavigateBackHandler() {}

        @Subscribe
        public void onBackRequested(BackEvent event) {
            BookmarkHistoryFragment.this.closeFragment();
        }
    }
}
