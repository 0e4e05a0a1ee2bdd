package com.opera.android.search;

/**
 * Immutable url and label pair. The url may already include the originalUrl parameter.
 */
class SearchHotWordsManager$HotWordImpl
  implements SearchHotWordsManager$HotWord
{
  private final String url;
  private final String label;

  SearchHotWordsManager$HotWordImpl(String url, String label)
  {
    this.url = url;
    this.label = label;
  }

  public String getUrl()
  {
    return this.url;
  }

  public String getLabel()
  {
    return this.label;
  }
}
