package com.opera.android.search;

import java.util.List;

/**
 * All hot words for one search engine, looked up by its id.
 */
abstract interface SearchHotWordsManager$HotWordItem
{
  public abstract String getSearchEngineId();

  public abstract List getHotWords();
}
