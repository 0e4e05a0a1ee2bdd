package com.opera.android.search;

class SearchEnginePopupFragment$Subscriber {
    final SearchEnginePopupFragment fragment;

    SearchEnginePopupFragment$Subscriber(SearchEnginePopupFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The flag must be set before closing, because the pop triggers onCreateAnimation, which reads
     * it.
     */
    public void onCloseOperation(SearchEnginePopupCloseOperation operation) {
        this.fragment.animate = operation.animated;
        this.fragment.closePopup();
    }
}
