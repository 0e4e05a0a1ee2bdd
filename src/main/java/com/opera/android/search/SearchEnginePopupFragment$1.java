package com.opera.android.search;

class SearchEnginePopupFragment$1 {
}
