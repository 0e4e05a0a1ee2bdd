package unnamed;

public interface ScrollContracts {

    interface ScrollObserver {
        /**
         * Called every time scroll position has been changed.
         *
         * @param position New scroll position
         */
        void onPositionChanged(int position);

        /**
         * Called whenever scroll position has changed and settled down to a constant.
         *
         * @param position New scroll position
         */
        void onPositionSettled(int position);

    }

    /**
     * Source of scroll positions, bounded by getMinScroll and getMaxScroll, that reports changes
     * to the observer given to setObserver.
     */
    interface ScrollRange {

        /**
         * Register scroll observer.
         *
         * @param observer observer to register
         */
        void setObserver(ScrollObserver observer);

        int getMinScroll();

        int getMaxScroll();

    }
}
