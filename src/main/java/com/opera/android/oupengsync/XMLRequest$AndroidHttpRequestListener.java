package com.opera.android.oupengsync;

import com.opera.android.utilities.AndroidHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parsing runs on the calling thread. Only delivery of the result or error goes through the
 * request's handler.
 */
final class XMLRequest$AndroidHttpRequestListener implements AndroidHttpRequest.Listener {
    final XMLRequest request;

    XMLRequest$AndroidHttpRequestListener(XMLRequest request) {
        this.request = request;
    }

    /**
     * Parse failures are reported as code 1, which the listener receives as 601.
     */
    private void reportParseError(Exception e) {
        onError(1, "XML Parser error" + e);
    }

    /**
     * Posts to the request's handler when one is set, otherwise runs on the current thread.
     */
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
                // Codes are shifted by 600. For example, HTTP 404 reaches the listener as 1004.
                XMLRequest$AndroidHttpRequestListener.this.request.listener.onError(errorCode + 600, errorString);
            }
        });
    }

    @Override
    public void onResponse(int statusCode, String statusLine, Header[] headers) {
        // Any status other than 200 goes to onError, with the status line as the message.
        if (statusCode != 200) {
            onError(statusCode, statusLine);
        }
    }

    @Override
    public void onBodyReceived(byte[] data, int start, int length) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as nodes in the document instead of being replaced by their
            // text.
            factory.setExpandEntityReferences(false);
            final Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data, start, length));
            runOnHandler(new Runnable() {
                public void run() {
                    XMLRequest$AndroidHttpRequestListener.this.request.listener.onDocument(document);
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
