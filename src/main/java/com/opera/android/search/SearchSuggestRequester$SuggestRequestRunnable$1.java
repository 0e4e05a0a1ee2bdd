package com.opera.android.search;

class SearchSuggestRequester$SuggestRequestRunnable$1
  implements Runnable
{
  final SearchSuggestRequester$SuggestRequestRunnable requestRunnable;

  SearchSuggestRequester$SuggestRequestRunnable$1(SearchSuggestRequester$SuggestRequestRunnable requestRunnable)
  {
    this.requestRunnable = requestRunnable;
  }

  /**
   * Runs the blocking HTTP fetch off the main thread.
   */
  public void run()
  {
    this.requestRunnable.fetch();
  }
}
