package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video cache library's local proxy server, as the app names it. getProxyUrl
 * hands out a loopback URL; a request to it fetches the video from its origin, passes it on and
 * writes it into the cache directory. Once a video is cached whole, getProxyUrl hands out the
 * file itself and the URL's listeners are told. If no port can be opened, the original URL is
 * handed back.
 */
public class VideoCacheServer {
    private final File cacheDir;
    private final Map<String, List<CacheListener>> listeners = new HashMap<String, List<CacheListener>>();
    private ServerSocket serverSocket;

    public static class Builder {
        private final Context context;
        private File cacheDir;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder cacheDirectory(File dir) {
            this.cacheDir = dir;
            return this;
        }

        public VideoCacheServer build() {
            return new VideoCacheServer(cacheDir != null ? cacheDir : new File(context.getCacheDir(), "video-cache"));
        }
    }

    VideoCacheServer(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            list = new ArrayList<CacheListener>();
            listeners.put(url, list);
        }
        list.add(listener);
    }

    public String getProxyUrl(String url) {
        File cached = cacheFile(url);
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        try {
            int port = start();
            return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    private synchronized int start() throws IOException {
        if (serverSocket == null) {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "VideoCacheServer");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "VideoCacheServer request");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // headers are not used
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            if (parts.length < 2 || parts[1].length() < 2) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            File cached = cacheFile(url);
            if (cached.exists()) {
                sendFile(cached, out);
            } else {
                fetchAndCache(url, cached, out);
            }
        } catch (IOException e) {
            // the player went away or the origin failed; a later request tries again
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void sendFile(File file, OutputStream out) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        FileInputStream in = new FileInputStream(file);
        try {
            copy(in, out, null);
        } finally {
            in.close();
        }
    }

    private void fetchAndCache(String url, File cached, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                out.write(("HTTP/1.1 " + code + " Origin\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                return;
            }
            long length = connection.getContentLength();
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            if (connection.getContentType() != null) {
                head.append("Content-Type: ").append(connection.getContentType()).append("\r\n");
            }
            if (length >= 0) {
                head.append("Content-Length: ").append(length).append("\r\n");
            }
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
            cacheDir.mkdirs();
            File temp = new File(cached.getPath() + ".download." + Thread.currentThread().getId());
            FileOutputStream file = new FileOutputStream(temp);
            long copied;
            try {
                copied = copy(connection.getInputStream(), out, file);
            } finally {
                file.close();
            }
            if ((length < 0 || copied == length) && temp.renameTo(cached)) {
                notifyCached(url, cached);
            } else {
                temp.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static long copy(InputStream in, OutputStream out, OutputStream copyTo) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (copyTo != null) {
                copyTo.write(buffer, 0, read);
            }
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    private void notifyCached(String url, File cached) {
        List<CacheListener> list;
        synchronized (this) {
            List<CacheListener> registered = listeners.get(url);
            list = registered != null ? new ArrayList<CacheListener>(registered) : new ArrayList<CacheListener>();
        }
        for (CacheListener listener : list) {
            listener.onCacheAvailable(cached, url, 100);
        }
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(cacheDir, name.toString());
        } catch (Exception e) {
            return new File(cacheDir, Integer.toHexString(url.hashCode()));
        }
    }
}
