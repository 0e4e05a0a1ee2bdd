package com.opera.android.search;

/**
 * Posted from SearchEnginePopupFragment.onAttach; carries no data.
 */
public class SearchEnginePopupShownEvent {
}
