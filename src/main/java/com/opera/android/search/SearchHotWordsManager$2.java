package com.opera.android.search;

import com.opera.android.EventDispatcher;
import unnamed.HotWordsChangedEvent;

class SearchHotWordsManager$2
  implements Runnable
{
  final SearchHotWordsManager manager;

  SearchHotWordsManager$2(SearchHotWordsManager manager)
  {
    this.manager = manager;
  }

  /**
   * The posted event carries no payload; receivers read the new words back from the manager.
   */
  public void run()
  {
    EventDispatcher.post(new HotWordsChangedEvent());
  }
}
