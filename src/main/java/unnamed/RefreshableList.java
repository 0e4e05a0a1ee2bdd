package unnamed;

/**
 * Provides operations for swipe-to-refresh scenario,
 * including setting the appearance of list and loading new content.
 */
public interface RefreshableList {

    /**
     * Defines the loading process condition during swipe-to-refresh.
     */
    enum LoadStatus {
        /**
         * Loading failed.
         */
        ERROR,

        /**
         * There are no more contents to be loaded.
         */
        NO_MORE,

        /**
         * Regular state of the list.
         */
        NORMAL
    }

    /**
     * Sets the load status of the list.
     *
     * @param status the new load status.
     */
    void setStatus(LoadStatus status);

    /**
     * Sets or hides the progress bar of {@link RefreshableList}.
     *
     * @param refreshing {@code true} if progress bar is shown.
     */
    void setRefreshing(boolean refreshing);

    /**
     * Reloads the currently shown list.
     */
    void reload();

}
