package com.opera.android.search;

/**
 * One suggested word: the label and the url it opens.
 */
abstract interface SearchHotWordsManager$HotWord
{
  public abstract String getUrl();

  public abstract String getLabel();
}
