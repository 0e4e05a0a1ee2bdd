package com.obvenix.cbxlib.net.client;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obvenix.cbxlib.common.AdConstants;
import com.obvenix.cbxlib.net.model.HttpRequest;
import com.obvenix.cbxlib.net.model.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests one after another on a background thread and hands each result to its callback
 * on the main thread. A failed request gives code -1 and an empty body.
 */
public class HttpClient {
    private static HttpClient instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger downloads = new AtomicInteger();

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public boolean isDownloading() {
        return downloads.get() > 0;
    }

    public void enqueue(final HttpRequest request) {
        if (request.download) {
            downloads.incrementAndGet();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = execute(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A download counts until its answer is handled on the main thread.
                        if (request.download) {
                            downloads.decrementAndGet();
                        }
                        if (request.callback != null) {
                            request.callback.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    private static HttpResponse execute(HttpRequest request) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new HttpResponse(code, "");
            }
            InputStream in = conn.getInputStream();
            try {
                if (request.download) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    OutputStream out = new FileOutputStream(new File(dir, request.fileName));
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                    return new HttpResponse(code, AdConstants.RESULT_SUCCESS);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return new HttpResponse(code, out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return new HttpResponse(-1, "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
