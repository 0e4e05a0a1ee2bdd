/*
 * Sends a POST through AndroidHttpRequest, parses the response body into a DOM Document and
 * delivers it to a Callback. Delivery goes through the given Handler when there is one, otherwise
 * it runs on the thread that reported the response. A non-200 status and parser failures go to
 * onError with 600 added to the code.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.opera.android.utilities.AndroidHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class XmlRequest {

  interface Callback {
    void onSuccess(Document doc);

    void onError(int errorCode, String description);
  }

  private final Handler handler;
  private final Callback listener;

  private AndroidHttpRequest request = null;

  public XmlRequest(Context context, String url, Callback listener, Handler handler) {
    this.listener = listener;
    this.handler = handler;
    request = new AndroidHttpRequest(context, url)
        .setMethod(AndroidHttpRequest.Method.POST).setListener(new XmlResponseListener(), null);
  }

  /**
   * Adds an HTTP header, not a body parameter.
   */
  public void addParam(String name, String value) {
    request.addHeader(name, value);
  }

  public void setBody(String body) {
    request.setBody(body);
  }

  public void send() {
    request.send();
  }

  public void cancel() {
    if (request != null) {
      request.cancel();
      // Nulled so a second cancel does nothing.
      request = null;
    }
  }

  final class XmlResponseListener implements AndroidHttpRequest.Listener {

    private XmlResponseListener() {
    }

    @Override
    public void onHeaders(int httpResponseCode, String httpResponseText,
                                 Header[] headers) {
      // A non-200 status is reported as 600 plus the status, so 404 arrives as 1004.
      if (httpResponseCode != 200) {
        this.onError(httpResponseCode, httpResponseText);
      }
    }

    @Override
    public void onData(byte[] bytes, final int offset, final int
        byteCount) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references are left unexpanded in the parsed tree.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Each onData call is parsed as one complete document from the given slice of bytes.
        final Document document = builder.parse(new ByteArrayInputStream(bytes, offset, byteCount));
        dispatch(new Runnable() {
          @Override
          public void run() {
            listener.onSuccess(document);
          }
        });
      } catch (ParserConfigurationException e) {
        reportError(e);
      } catch (SAXException e) {
        reportError(e);
      } catch (IOException e) {
        reportError(e);
      }
    }

    private void reportError(Exception e) {
      // Parser failures use code 1, which reaches the callback as 601.
      this.onError(1, "XML Parser error" + e.toString());
    }

    @Override
    public void onError(final int errorCode, final String description) {
      dispatch(new Runnable() {
        @Override
        public void run() {
          listener.onError(600 + errorCode, description);
        }
      });
    }

    /**
     * Without a Handler the callback runs immediately on the current thread.
     */
    private void dispatch(Runnable runnable) {
      if (handler != null) {
        handler.post(runnable);
      } else {
        runnable.run();
      }
    }
  }

}
