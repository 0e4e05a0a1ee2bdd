package com.opera.android.downloads;

import com.opera.android.utilities.IOUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

/**
 * Loopback HTTP server that forwards each request to the fixed remote host, one thread per
 * accepted connection.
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
           serverSocket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
           BasicHttpProcessor httpproc = new BasicHttpProcessor();
           HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
           HttpParams params = new BasicHttpParams();
           // 5000 ms read timeout and an 8192-byte buffer apply to every accepted connection. The
           // params object is shared by all of them.
           params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000).setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192).setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false).setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true).setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
           httpService.setParams(params);
           HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
           // "*" routes every path to the same forwarding handler.
           reqistry.register("*", new PCSMediaPlayProxy$PCSHttpRequestHandler());
           httpService.setHandlerResolver(reqistry);
           // Runs until accept throws; the finally block then closes the socket.
           while (true) {
               Socket socket = serverSocket.accept();
               DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
               conn.bind(socket, params);
               new PCSMediaPlayProxy$RequestHandlerThread(httpService, conn).start();
           }
       }catch(IOException e){
           // the server socket failed or was closed; the proxy stops
       }finally{
           IOUtils.closeQuietly(serverSocket);
           serverSocket=null;
       }
    }
}
