package com.opera.android.search;

import java.util.LinkedList;
import java.util.List;

/**
 * getHotWords returns the internal list itself, so callers see later additions and can change its
 * contents.
 */
class SearchHotWordsManager$HotWordItemImpl
  implements SearchHotWordsManager$HotWordItem
{
  private final String searchEngineId;
  private final List hotWords;

  SearchHotWordsManager$HotWordItemImpl(String searchEngineId)
  {
    this.searchEngineId = searchEngineId;
    this.hotWords = new LinkedList();
  }

  public String getSearchEngineId()
  {
    return this.searchEngineId;
  }

  /**
   * Appends to the list; words added earlier are kept.
   */
  void addHotWords(List hotWords)
  {
    this.hotWords.addAll(hotWords);
  }

  public List getHotWords()
  {
    return this.hotWords;
  }
}
