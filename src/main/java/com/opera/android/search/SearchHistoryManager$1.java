package com.opera.android.search;

class SearchHistoryManager$1 {
}
