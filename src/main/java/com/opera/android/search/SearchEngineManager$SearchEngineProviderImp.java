package com.opera.android.search;

/**
 * Each constant looks up its location's active engine on every call, so it follows later changes.
 */
enum SearchEngineManager$SearchEngineProviderImp
implements SearchEngineProvider {
    OMNI_BAR_SEACH_ENGINE_PROVIDER(Location.OMNI_BAR),
    SEARCH_VIEW_SEACH_ENGINE_PROVIDER(Location.SEARCH_VIEW);

    Location location;

    private SearchEngineManager$SearchEngineProviderImp(Location location) {
        this.location = location;
    }

    @Override
    public SearchEngine getEngine() {
        return SearchEngineManager.getInstance().getActiveEngine(this.location);
    }
}
