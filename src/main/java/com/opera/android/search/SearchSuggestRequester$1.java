package com.opera.android.search;

import java.util.ArrayList;

final class SearchSuggestRequester$1
  implements Runnable
{
  final String response;
  final Object requestObject;

  SearchSuggestRequester$1(String response, Object requestObject)
  {
    this.response = response;
    this.requestObject = requestObject;
  }

  public void run()
  {
    // Delivers only if this result belongs to the current pending request and no cancel has
    // happened since. An empty body from a failed fetch still reaches the parser.
    if ((this.response != null) && (SearchSuggestRequester.pendingRequest != null) && (SearchSuggestRequester.pendingRequest.equals(this.requestObject)) && (SearchSuggestRequester.parser != null) && (SearchSuggestRequester.listener != null))
    {
      ArrayList suggestions = SearchSuggestRequester.parser.parse(this.response);
      SearchSuggestRequester.listener.onSuggestions((String[])suggestions.toArray(new String[suggestions.size()]));
    }
  }
}
