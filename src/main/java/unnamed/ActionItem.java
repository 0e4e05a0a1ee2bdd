package unnamed;

import com.opera.android.EventDispatcher;

import java.util.Arrays;
import java.util.List;

public class ActionItem extends SingleFavoriteItem {
    private static final List<String> SPECIAL_ACTIONS;

    static {
        SPECIAL_ACTIONS = Arrays.asList("action://headlines",
                 "action://meitu",
                 "action://video");
    }

    static ActionItem create(String url, int folderId) {
        if (SPECIAL_ACTIONS.contains(url)) {
            return new HeadlinesActionItem(folderId);
        }

        return new ActionItem(folderId);
    }

    static boolean isActionUrl(String url) {
        // A null url gives false instead of throwing.
        return url != null && url.startsWith("action://");
    }

    ActionItem(int folderId) {
        super(folderId);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        EventDispatcher.post(new ItemHolder(this));
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    static class HeadlinesActionItem extends ActionItem {

        HeadlinesActionItem(int folderId) {
            super(folderId);
        }

        @Override
        boolean isVisible() {
            return !"action://headlines".equalsIgnoreCase(getUrl());
        }

        @Override
        public boolean isDraggable() {
            return false;
        }

        @Override
        public boolean isCurrentFolder() {
            return false;
        }
    }
}
