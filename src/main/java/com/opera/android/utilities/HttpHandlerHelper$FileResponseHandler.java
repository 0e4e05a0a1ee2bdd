package com.opera.android.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

/**
 * Writes the body of a successful response (gzip decoded) to the given path and gives the file.
 * Any other status is an error.
 */
public class HttpHandlerHelper$FileResponseHandler extends HttpHandlerHelper.GzipResponseHandler
        implements ResponseHandler {

    private final String path;

    public HttpHandlerHelper$FileResponseHandler(String path) {
        this.path = path;
    }

    @Override
    public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        File file = new File(path);
        InputStream ins = openContentStream(response);
        if (ins == null) {
            throw new ClientProtocolException("no content");
        }
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            IOUtils.closeQuietly(ins);
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = ins.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            IOUtils.closeAll(out, ins);
        }
        return file;
    }
}
