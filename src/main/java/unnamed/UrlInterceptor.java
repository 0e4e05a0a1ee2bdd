/*
 * Passes URLs from the web view and the payment flow to registered UrlHandlers in the order they
 * were added, stopping at the first that accepts. A lazily created shared instance is returned by
 * getInstance().
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.opera.android.pay.Payment;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UrlInterceptor implements WebviewBrowserView.UrlInterceptor,
    Payment.UrlListener {

  private static UrlInterceptor instance = null;

  public static UrlInterceptor getInstance() {
    if (instance == null) {
      instance = new UrlInterceptor();
    }
    return instance;
  }

  private final Set<Object> tokens;
  private final List<UrlHandler> handlers;

  public UrlInterceptor() {
    tokens = new HashSet<Object>();
    handlers = new LinkedList<UrlHandler>();
  }

  @Override
  public boolean shouldIntercept(WebviewBrowserView view, String url) {
    return dispatchUrl(url, view) != 0;
  }

  public boolean handleWebUrl(WebView webview, String url) {
    return dispatchUrl(url, webview) != 0;
  }

  @Override
  public boolean handleUrl(Integer id, String url) {
    // The payment id is passed to handlers as the token.
    return dispatchUrl(url, id) == 1;
  }

  /**
   * Decodes and parses the trimmed URL only to require a scheme, so "example.com/x" returns 0
   * without calling any handler. Handlers receive the trimmed but undecoded text. The result is 1
   * when a handler returned true, else 0.
   */
  private int dispatchUrl(String url, Object token) {
    String _url = url.trim();
    
    Uri uri = Uri.parse(Uri.decode(_url));
    if (uri != null && uri.getScheme() != null) {
      for (UrlHandler handler : handlers) {
        if (handler.handle(_url, token)) {
          return 1;
        }
      }
    }
    return 0;
  }

  public void addHandler(UrlHandler handler) {
    // A handler equal to one already registered is not added again.
    if (-1 == handlers.indexOf(handler)) {
      handlers.add(handler);
    }
  }
}
