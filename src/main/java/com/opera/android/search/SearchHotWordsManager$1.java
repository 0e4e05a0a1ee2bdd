package com.opera.android.search;

import com.opera.android.DelayedInitializationManager;

/**
 * Delayed startup task that loads the stored file once, unless pushed content has already set
 * loaded.
 */
final class SearchHotWordsManager$1
  extends DelayedInitializationManager.Task
{
  protected SearchHotWordsManager$1()
  {
    super(null);
  }

  @Override
  public void run()
  {
    synchronized (SearchHotWordsManager.getInstance().lock)
    {
      if (!SearchHotWordsManager.getInstance().loaded)
        SearchHotWordsManager.getInstance().loaded = SearchHotWordsManager.getInstance().loadFromFile();
    }
  }
}
