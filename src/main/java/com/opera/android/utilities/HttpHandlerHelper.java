/*
 * Supplies ResponseHandlers for HttpHandler: a shared helper opens a response body and unwraps
 * gzip, one handler reads the body as UTF-8 text and another saves it to a file. Extending
 * GzipResponseHandler is what makes HttpHandler send Accept-Encoding: gzip.
 */
package com.opera.android.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public class HttpHandlerHelper {

    public abstract static class GzipResponseHandler {

        /**
         * Returns null when the response has no entity. Only a Content-Encoding element named
         * gzip, in any letter case, wraps the stream; any other encoding, or none, yields the raw
         * content stream.
         */
        public static InputStream openContentStream(HttpResponse response)
                throws IllegalStateException, IOException {
            InputStream ins = null;
            final HttpEntity entity = response.getEntity();
            if (entity == null)
                return null;

            Header encoding = entity.getContentEncoding();
            ins = entity.getContent();
            if (encoding != null) {
                HeaderElement[] codecs = encoding.getElements();
                for (HeaderElement codec : codecs) {
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        // We have gzip content
                        try {
                            // The GZIPInputStream constructor reads the gzip header at once, so a
                            // malformed body fails here, and the raw stream is closed before the
                            // exception is passed on.
                            ins = new GZIPInputStream(ins);
                        } catch (IOException e) {
                            IOUtils.closeQuietly(ins);
                            throw e;
                        }
                        break;
                    }
                }
            }
            return ins;
        }
    }

    /**
     * 支持Gzip响应，默认用utf-8编码
     */
    public static class StringResponseHandler extends GzipResponseHandler implements
            ResponseHandler {

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // The status code is not checked, so the body of an error response is returned as text
            // too; a null result (no entity) makes HttpHandler try again.
            return readString(response);
        }

        public String readString(HttpResponse response) throws IOException {
            String result = null;
            InputStream ins = null;
            InputStreamReader reader = null;
            try {
                ins = openContentStream(response);
                if (ins == null) {
                    return null;
                }

                // Decodes as UTF-8 whatever charset the Content-Type names.
                reader = new InputStreamReader(ins, "utf-8");
                char[] buf = new char[128];
                int len = 0;
                StringBuffer sbud = new StringBuffer();
                while ((len = reader.read(buf)) > 0) {
                    sbud.append(buf, 0, len);
                }
                result = sbud.toString();
            } finally {
                IOUtils.closeAllQuietly(reader, ins);
            }
            return result;
        }
    }

    /**
     * Writes the body of a successful response (gzip decoded) to the given path and gives the file.
     * Any other status is an error.
     */
    public static class FileResponseHandler extends HttpHandlerHelper.GzipResponseHandler
            implements ResponseHandler {

        private final String path;

        public FileResponseHandler(String path) {
            this.path = path;
        }

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            int status = response.getStatusLine().getStatusCode();
            // Only 200 is accepted: a 206 or 304, say, raises HttpResponseException, which
            // HttpHandler treats like any failed attempt and retries.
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
                // Opening truncates any existing file at path; if it cannot be opened, the body
                // stream is closed before rethrowing.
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
                // Runs after a full copy or a failed one; a failed copy can leave a partly written
                // file at path.
                IOUtils.closeAll(out, ins);
            }
            return file;
        }
    }
}
