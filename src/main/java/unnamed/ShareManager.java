/*
 * Process-wide holder that builds both share fragments from a title, text and linkUrl bundle and
 * links them. The favourite fragment's adapter is registered as a listener on each later more
 * fragment, so choices made in the full list also update the pinned grid's recents. It also
 * reports whether a target is already pinned, which the more list uses to hide those entries.
 */
package unnamed;

import android.os.Bundle;

public class ShareManager {
    private static ShareManager instance = new ShareManager();
    private ShareFragment favoriteFragment;
    private ShareFragment moreFragment;

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        return instance;
    }

    public ShareFragment createFavoriteFragment(String title, String text,
            String linkUrl) {
        Bundle args = buildArgs(title, text, linkUrl);
        ShareFragmentFactory factory = new ShareFragmentFactory.FavoriteFragmentFactory();
        favoriteFragment = factory.createFragment(args);
        return favoriteFragment;
    }

    private Bundle buildArgs(String title, String text, String linkUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("text", text);
        bundle.putString("linkUrl", linkUrl);
        return bundle;
    }

    public ShareFragment createMoreFragment(String title, String text,
            String linkUrl) {
        Bundle args = buildArgs(title, text, linkUrl);
        ShareFragmentFactory factory = new ShareFragmentFactory.MoreFragmentFactory();
        moreFragment = factory.createFragment(args);

        if (favoriteFragment != null) {
            // The favourite fragment's adapter is the ShareGridAdapter created in its onAttach,
            // which implements ShareListener.
            ShareFragment.ShareListener listener = (ShareFragment.ShareListener) favoriteFragment
                    .getAdapter();
            moreFragment.addListener(listener);
        }

        return moreFragment;
    }

    public boolean isFavoriteTarget(ShareTarget target) {
        // Before any favourite fragment exists, nothing is treated as pinned, so the more list
        // shows every target.
        if (favoriteFragment != null) {
            return ShareGridAdapter.isPinned(target);
        }

        return false;
    }
}
