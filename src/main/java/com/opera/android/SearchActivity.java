package com.opera.android;

/**
 * The main activity as IntentHandler.createSearchIntent starts it for search mode: the intent
 * carries the ENTER_SEARCH_MODE launch type, which the main activity handles.
 */
public class SearchActivity extends OperaMainActivity {
}
