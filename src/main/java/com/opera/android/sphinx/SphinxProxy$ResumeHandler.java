package com.opera.android.sphinx;

import com.opera.android.BrowserResumeEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;

class SphinxProxy$ResumeHandler {
     final SphinxProxy proxy;

     public void onBrowserResume(BrowserResumeEvent bre) {
      EventDispatcher.unregister(this);
      if (proxy.resumePending) {
          proxy.resumePending = false;
          SettingsManager.getInstance().setSamsungWorkaroundActive(false);
      }
     }

     SphinxProxy$ResumeHandler(SphinxProxy sphinxproxy) {
      super();
      proxy = sphinxproxy;
     }

}
