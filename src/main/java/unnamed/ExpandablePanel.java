package unnamed;

/**
 * A panel that can be expanded or collapsed.
 */
public interface ExpandablePanel {

    /**
     * Set the panel listener.
     */
    void setListener(PanelListener listener);

    /**
     * Set the panel attributes to open or close.
     */
    void setExpanded(boolean expanded, Runnable callback);

    /**
     * Set panel view switchable.
     */
    void setLocked(boolean locked);

    /**
     * Receives the panel's state and scroll changes.
     */
    interface PanelListener {
        /**
         * Call when the panel state has changed.
         *
         * @param panel the panel.
         * @param state the new state.
         */
        void onExpandChanged(ExpandablePanel panel, boolean state);

        /**
         * View slide state, execute this callback method.
         *
         * @param panel            the panel.
         * @param itemPosition     the item's position.
         * @param itemOffset       the offset in the current item.
         * @param itemOffsetPixels pixels.
         */
        void onPageScrolled(ExpandablePanel panel,
                            int itemPosition,
                            int itemOffset,
                            int itemOffsetPixels);

        /**
         * Call when the current page changes.
         * @param panel the panel.
         * @param itemPosition     the current item's position.
         * @param itemOffset       the offset in current item.
         * @param itemOffsetPixels the offset's in pixels.
         */
        void onPageSelected(ExpandablePanel panel,
                            int itemPosition,
                            int itemOffset,
                            int itemOffsetPixels);
    }
}
