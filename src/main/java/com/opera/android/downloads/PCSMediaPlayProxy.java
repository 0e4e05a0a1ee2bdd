package com.opera.android.downloads;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

/**
 * Thread whose run is the accept loop; it ends only when setup or accept throws an IOException.
 */
public class PCSMediaPlayProxy extends Thread {
    private ServerSocket serverSocket;
    private final int port;

    public PCSMediaPlayProxy(int port) {
        super("PCSMediaPlayProxy");
        this.port = port;
    }

    public synchronized void run() {
       try{
           // Binding to the loopback address accepts only connections from this device; a backlog
           // of 0 lets the socket use its default queue length.
           serverSocket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
           BasicHttpProcessor httpproc = new BasicHttpProcessor();
           HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
           HttpParams params = new BasicHttpParams();
           // Client sockets time out after 5 s without data, use 8 KiB buffers, skip the stale
           // connection check, disable Nagle's algorithm and carry an origin server name
           // parameter.
           params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000).setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192).setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false).setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true).setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
           httpService.setParams(params);
           HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
           // The * pattern matches every request URI, so all requests go to one handler.
           reqistry.register("*", new PCSHttpRequestHandler());
           httpService.setHandlerResolver(reqistry);
           while (true) {
               Socket socket = serverSocket.accept();
               DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
               conn.bind(socket, params);
               // Each connection gets its own thread, so a long upstream transfer does not block
               // accepting others.
               new RequestHandlerThread(httpService, conn).start();
           }
       }catch(IOException e){
           // the server socket failed or was closed; the proxy stops
       }finally{
           IOUtils.closeQuietly(serverSocket);
           serverSocket=null;
       }
    }

    static class Unused {
    }

    static class PCSHttpRequestHandler implements HttpRequestHandler {

        public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
            // Uppercasing with Locale.US keeps the method comparison independent of the device
            // locale.
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.US);
            String path = request.getRequestLine().getUri();
            // Only GET and POST are forwarded; other methods leave the response as the factory
            // created it.
            if (("GET".equals(method) || "POST".equals(method)) && path != null) {
                context.setAttribute("pcs_request", request);
                // The request path and query are appended unchanged to the fixed host.
                forwardRequest(response, "https://pcs.baidu.com" + path, request.getAllHeaders(), context);
            }
        }

        private void forwardRequest(HttpResponse response, String url, Header[] headers, HttpContext context) throws IOException {
            HttpURLConnection connection = openConnection(url);
            // Stored so RequestHandlerThread can disconnect it on exit; each request on the
            // connection overwrites it.
            context.setAttribute("pcs_connection", connection);
            // Headers are copied before the method and body are set, since request properties must
            // be set before the connection opens.
            copyRequestHeaders(connection, headers);
            HttpRequest request = (HttpRequest) context.getAttribute("pcs_request");
            if (request != null) {
                connection.setRequestMethod(request.getRequestLine().getMethod().toUpperCase(Locale.US));
                // Only requests with an entity enable output; the body is written fully before
                // connect, and the stream is closed even if writing fails.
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
                // The proxy is chosen for the fixed host, not for the full request URL.
                URI uri = new URI("https://pcs.baidu.com");
                Proxy proxy = ProxyUtils.selectProxy(SystemUtil.getContext(), uri);
                if (proxy != null) {
                    httpURLConnection = (HttpURLConnection) realUrl.openConnection(proxy);
                } else {
                    httpURLConnection = (HttpURLConnection) realUrl.openConnection();
                }
                // The static call changes the default for all HttpURLConnections created later in
                // the process; the instance call covers this one.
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
                // Host is skipped so the loopback host and port are not sent upstream.
                if (!name.equals("Host")) {
                    connection.setRequestProperty(name, header.getValue());
                }
            }
        }

        private void copyResponse(HttpResponse response, HttpURLConnection connection) throws IOException {
            // Reading the response code sends the request and waits for the status line.
            response.setStatusCode(connection.getResponseCode());
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                String name = entry.getKey();
                // The null key holds the status line and is skipped; only the first value of each
                // header is copied.
                if (name != null) {
                    response.setHeader(name, entry.getValue().get(0));
                }
            }
            // Statuses of 400 and above are read from the error stream, which may be null, in
            // which case no entity is set.
            InputStream body = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null) {
                // A length of -1 marks it unknown; the stream is read while the response is
                // written, not buffered.
                response.setEntity(new InputStreamEntity(body, -1));
            }
        }
    }

    /**
     * Serves one client connection until it closes, fails or the thread is interrupted, then
     * closes it and disconnects the last upstream connection.
     */
    static class RequestHandlerThread extends Thread {
        private final HttpServerConnection connection;
        private final HttpService service;

        public RequestHandlerThread(HttpService httpService, HttpServerConnection httpServerConnection) {
            super("RequestHandlerThread");
            this.service = httpService;
            this.connection = httpServerConnection;
        }

        public void run() {
            // One context per connection, so attributes set by the handler carry over between
            // keep-alive requests on it.
            HttpContext context = new BasicHttpContext();
            try {
                while (!Thread.interrupted() && this.connection.isOpen()) {
                    this.service.handleRequest(this.connection, context);
                }

            }catch(ConnectionClosedException e){
                // the client closed the connection
            }catch (IOException i){
                // the connection failed; the thread ends
            }catch (HttpException h){
                // a malformed request ends the thread
            }finally {
                // Closes the client side first, then disconnects the upstream connection stored by
                // forwardRequest, if any.
                IOUtils.closeQuietly(this.connection);
                HttpURLConnection connection = (HttpURLConnection) context.getAttribute("pcs_connection");
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
