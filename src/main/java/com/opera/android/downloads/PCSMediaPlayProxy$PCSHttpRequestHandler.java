package com.opera.android.downloads;

import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Forwards GET and POST from the loopback proxy to the fixed remote host over HTTPS.
 */
class PCSMediaPlayProxy$PCSHttpRequestHandler implements HttpRequestHandler {

    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        // Locale.US keeps upper-casing locale-independent, so "get" matches "GET". Other methods
        // get no forwarding.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.US);
        String path = request.getRequestLine().getUri();
        if (("GET".equals(method) || "POST".equals(method)) && path != null) {
            context.setAttribute("pcs_request", request);
            forwardRequest(response, "https://pcs.baidu.com" + path, request.getAllHeaders(), context);
        }
    }

    private void forwardRequest(HttpResponse response, String url, Header[] headers, HttpContext context) throws IOException {
        HttpURLConnection connection = openConnection(url);
        // Stored so RequestHandlerThread can disconnect it when the client connection ends.
        context.setAttribute("pcs_connection", connection);
        copyRequestHeaders(connection, headers);
        HttpRequest request = (HttpRequest) context.getAttribute("pcs_request");
        if (request != null) {
            connection.setRequestMethod(request.getRequestLine().getMethod().toUpperCase(Locale.US));
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                if (entity != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        entity.writeTo(out);
                    } finally {
                        out.close();
                    }
                }
            }
        }
        connection.connect();
        copyResponse(response, connection);
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection httpURLConnection = null;
        try {
            URL realUrl = new URL(url);
            URI uri = new URI("https://pcs.baidu.com");
            // The proxy is chosen for the host URI, not the full request URL.
            Proxy proxy = ProxyUtils.selectProxy(SystemUtil.getContext(), uri);
            if (proxy != null) {
                httpURLConnection = (HttpURLConnection) realUrl.openConnection(proxy);
            } else {
                httpURLConnection = (HttpURLConnection) realUrl.openConnection();
            }
            // This static call changes the default for every HttpURLConnection created afterwards
            // in the process.
            HttpURLConnection.setFollowRedirects(true);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setConnectTimeout(30000);
        } catch (IOException e) {
            throw e;
        } catch (URISyntaxException e2) {
            // no connection is returned
        }
        return httpURLConnection;
    }

    private void copyRequestHeaders(HttpURLConnection connection, Header[] headers) {
        for (Header header : headers) {
            String name = header.getName();
            // Host is skipped so the outgoing connection sends its own target host.
            if (!name.equals("Host")) {
                connection.setRequestProperty(name, header.getValue());
            }
        }
    }

    private void copyResponse(HttpResponse response, HttpURLConnection connection) throws IOException {
        response.setStatusCode(connection.getResponseCode());
        // Only the first value of each header is copied. The null key holds the status line and is
        // skipped.
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            if (name != null) {
                response.setHeader(name, entry.getValue().get(0));
            }
        }
        // Length -1 marks the body as unknown length, streamed straight from the remote response.
        InputStream body = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (body != null) {
            response.setEntity(new InputStreamEntity(body, -1));
        }
    }
}
