/*
 * Fullscreen fragment that hosts the bundled select-city HTML page in a WebView. Two Java objects
 * are exposed to the page: SelectCityJavaObj for reporting the choice, and the shared
 * LeftScreenLocalStorage as LocalStorage. The back button and the page's selectCityDone callback
 * both end in closePopup. closePopup hides the keyboard and posts a PopupFragmentOperation naming
 * this fragment. The city is written to storage only when it differs from the stored one, and only
 * then is a LeftScreenWeatherCityChangedEvent posted.
 */
package com.opera.android.leftscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.JsInterface;
import com.opera.android.PopupFragmentOperation;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.Scheduler;
import com.drarino.browser.R;

class LeftScreenWeatherSelectCityFragment extends FullscreenFragment implements View.OnClickListener {

  @Override
  public void onClick(View v) {
    // Ignore the click if pending fragment transactions had to be executed
    if (this.getActivity().getSupportFragmentManager().executePendingTransactions()) {
      return;
    }

    int id = v.getId();

    // Any other clicked id is ignored.
    if (id == R.id.weather_change_city_back) {
      closePopup();
    }
  }

  final void closePopup() {
    // Returns without doing anything once the fragment is detached, because there is then no
    // activity.
    if (this.getActivity() == null) {
      return;
    }
    IMEController.hideKeyboard(this.getActivity().getCurrentFocus());
    // The fragment is identified to the popup operation by this name.
    EventDispatcher.post(new PopupFragmentOperation("leftscreen_weather_selectcity_fragment"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.leftscreen_weather_select_city_fragment, parent, false);

    root.findViewById(R.id.weather_change_city_back).setOnClickListener(this);

    setupWebView((WebView) root.findViewById(R.id.select_city_content));

    return root;
  }

  private void setupWebView(WebView webView) {
    // The shared setup runs first, then the generic settings configuration is applied on top of
    // it.
    LeftScreenUtils.setupWebView(webView);
    
    WebSettings webSettings = webView.getSettings();
    WebViewUtils.configureSettings(webSettings, true);
    // The page reaches these objects by the names given here.
    webView.addJavascriptInterface(new SelectCityJsInterface(this), "SelectCityJavaObj");
    webView.addJavascriptInterface(LeftScreenLocalStorage.getInstance(), "LocalStorage");
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Page console output goes to logMessage, whose body is empty.
        LeftScreenUtils.logMessage("selectcity js log = " + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
      }
    });
    webView.loadUrl("file:///android_asset/preinstall/leftscreen/selectcity/index.html");
  }

  static class SelectCityJsInterface extends JsInterface {

    final LeftScreenWeatherSelectCityFragment fragment;

    SelectCityJsInterface(LeftScreenWeatherSelectCityFragment fragment) {
      super();
      this.fragment = fragment;
    }

    @JavascriptInterface
    public void selectCityDone(final String city) {
      final boolean changed = !city.equals(LeftScreenLocalStorage.getInstance().getItem("city"));
      if (changed) {
        LeftScreenLocalStorage.getInstance().setItem("city", city);
      }

      Scheduler.post(new Runnable() {
        @Override
        public void run() {
          // The change flag is captured before posting, so the event goes out only on a real
          // change while the popup closes either way.
          if (changed) {
            EventDispatcher.post(new LeftScreenWeatherCityChangedEvent(city));
          }
          fragment.closePopup();
        }
      });
    }

  }

}
