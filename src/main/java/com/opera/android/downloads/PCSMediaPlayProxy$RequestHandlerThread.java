package com.opera.android.downloads;

import com.opera.android.utilities.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

/**
 * Serves requests on one client connection until it closes, fails or the thread is interrupted.
 */
class PCSMediaPlayProxy$RequestHandlerThread extends Thread {
    private final HttpServerConnection connection;
    private final HttpService service;

    public PCSMediaPlayProxy$RequestHandlerThread(HttpService httpService, HttpServerConnection httpServerConnection) {
        super("RequestHandlerThread");
        this.service = httpService;
        this.connection = httpServerConnection;
    }

    public void run() {
        // One context per connection, so it holds only the latest remote connection set by the
        // handler.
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
            // Closes the client side first, then releases any remote connection stored under
            // "pcs_connection".
            IOUtils.closeQuietly(this.connection);
            HttpURLConnection connection = (HttpURLConnection) context.getAttribute("pcs_connection");
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
