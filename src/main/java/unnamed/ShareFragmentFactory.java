/*
 * Creates a share fragment and attaches its argument bundle before returning it, so the fragment's
 * onAttach query can read those arguments; the two nested factories choose between the favourite
 * grid and the more grid.
 */
package unnamed;

import android.os.Bundle;

public abstract class ShareFragmentFactory {
    public ShareFragment createFragment(Bundle args) {
        ShareFragment fragment = newFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract ShareFragment newFragment();

    public static class FavoriteFragmentFactory extends ShareFragmentFactory {
        @Override
        protected ShareFragment newFragment() {
            return new FavoriteShareFragment();
        }
    }

    public static class MoreFragmentFactory extends ShareFragmentFactory {
        @Override
        protected ShareFragment newFragment() {
            return new ShareMoreFragment();
        }
    }
}
