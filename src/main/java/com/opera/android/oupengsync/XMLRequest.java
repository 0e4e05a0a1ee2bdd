/*
 * Sends a POST through AndroidHttpRequest and hands the caller either a parsed DOM Document or an
 * error through its Listener. Callbacks from the HTTP layer are reposted to the given Handler, or
 * run directly when it is null. Every error code that reaches the caller is offset by 600.
 */
package com.opera.android.oupengsync;

import android.content.Context;
import android.os.Handler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.http.Header;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.AndroidHttpRequest.Method;

class XMLRequest implements LinkRequest {
    final Listener listener;
    private AndroidHttpRequest request;
    final Handler handler;

    public XMLRequest(Context context, String postData, Listener listener, Handler handler) {
        this.request = null;
        this.listener = listener;
        this.handler = handler;
        this.request = new AndroidHttpRequest(context, postData).setMethod(AndroidHttpRequest.Method.POST).setListener(new AndroidHttpRequestListener(this), null);
    }

    public void send() {
        this.request.send();
    }

    public void setBody(String body) {
        this.request.setBody(body);
    }

    public void addHeader(String name, String value) {
        this.request.addHeader(name, value);
    }

    /**
     * Sets request to null, so a second cancel does nothing; send, setBody and addHeader need a
     * request that has not been cancelled.
     */
    public void cancel() {
        if (this.request != null) {
            this.request.cancel();
            this.request = null;
        }
    }

    static class Unused {
    }

    static final class AndroidHttpRequestListener implements AndroidHttpRequest.Listener {
        final XMLRequest request;

        AndroidHttpRequestListener(XMLRequest request) {
            this.request = request;
        }

        private void reportParseError(Exception e) {
            // Parse failures use code 1, which the caller receives as 601.
            onError(1, "XML Parser error" + e);
        }

        private void runOnHandler(Runnable runnable) {
            if (this.request.handler != null) {
                this.request.handler.post(runnable);
            } else {
                runnable.run();
            }
        }

        @Override
        public void onError(final int errorCode, final String errorString) {
            runOnHandler(new Runnable() {
                public void run() {
                    // Example: an HTTP 404 reaches the caller as 1004, and a parse error as 601.
                    AndroidHttpRequestListener.this.request.listener.onError(errorCode + 600, errorString);
                }
            });
        }

        @Override
        public void onResponse(int statusCode, String statusLine, Header[] headers) {
            // A non-200 status is reported as an error, with the status line as its text.
            if (statusCode != 200) {
                onError(statusCode, statusLine);
            }
        }

        @Override
        public void onBodyReceived(byte[] data, int start, int length) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded into the tree while parsing.
                factory.setExpandEntityReferences(false);
                // Parsing runs on the thread that delivered the body; only the listener callback
                // moves to the handler.
                final Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data, start, length));
                runOnHandler(new Runnable() {
                    public void run() {
                        AndroidHttpRequestListener.this.request.listener.onDocument(document);
                    }
                });
            } catch (ParserConfigurationException e) {
                reportParseError(e);
            } catch (SAXException e2) {
                reportParseError(e2);
            } catch (IOException e3) {
                reportParseError(e3);
            }
        }
    }

    /**
     * Callback target; both methods run on the handler's thread when a handler was supplied.
     */
    interface Listener {
        void onDocument(Document document);

        void onError(int errorCode, String errorString);
    }
}
