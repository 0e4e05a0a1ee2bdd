/*
 * Sends signed JSON posts and multipart image uploads on background tasks, and loads images into
 * views through Glide with rounded-corner or circular transformations. Both network paths attach
 * the same set of security and device headers built by buildSecurityHeaders, and each delivers a
 * string result to an OnResultListener after the task ends. For JSON posts, buildPost must run
 * before buildSignedBody, because the signature reads the timestamp and nonce headers that
 * buildPost added. The remaining static helpers format ratios and durations as text and convert dp
 * to pixels.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.opera.android.OperaApplication;
import com.opera.android.utilities.AESUtils;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpUtils {
    private static String TAG = HttpUtils.class.getSimpleName();
    /**
     * Receives the response body of a JSON post or file upload; an empty string means the request
     * failed, and null means a JSON post was cancelled.
     */
    public interface OnResultListener{
        void onResult(String result);
    }

    /**
     * Returns at once; the request runs on a background task, and the listener is called later
     * from onPostExecute or onCancelled.
     */
    public static void postJson(String url, String json, OnResultListener listener) {
        JsonPostTask jsonPostTask = new JsonPostTask(url, json, listener);
        jsonPostTask.execute();
    }

    /**
     * Holds the request inputs so the anonymous AsyncTask created in execute can read them from
     * its background and result callbacks.
     */
    static class JsonPostTask {

        private final String url;
        private final String jsonBodyToSign;
        private final OnResultListener onResultListener;
        public JsonPostTask(String url, String jsonBody, OnResultListener onResultListener) {
            this.url = url;
            this.jsonBodyToSign = jsonBody;
            this.onResultListener = onResultListener;
        }
        private void execute() {
            // Background work produces a string, which the AsyncTask framework then passes to
            // onPostExecute on the main thread, so listeners get results on that thread.
            AsyncTaskExecutor.execute(new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return runInBackground(params);
                }

                @Override
                protected void onPostExecute(String jsonResponse) {
                    handleResult(jsonResponse);
                }

                // Builds the request with headers and 10-second connect and read timeouts, signs
                // the body, applies any proxy and runs the request; any exception ends in an empty
                // string.
                protected String runInBackground(Void... params) {
                    HttpClient httpClient = null;
                    try {
                        // Both the content type and the Accept header ask for UTF-8 JSON.
                        HttpPost httpRequest = buildPost(url, "application/json;charset=utf-8", "application/json;charset=utf-8");

                        HttpParams httpParameters = httpRequest.getParams();
                        HttpHandler.setConnectionTimeout(httpParameters, 10000);
                        HttpHandler.setSocketTimeout(httpParameters, 10000);
                        httpRequest.setParams(httpParameters);
                        // Must come after buildPost, since the signature is computed over the
                        // timestamp and nonce headers already set on this request.
                        byte[] postBytes = buildSignedBody(jsonBodyToSign, httpRequest);
                        httpRequest.setEntity(new ByteArrayEntity(postBytes));
                        // BasicResponseHandler returns the entity as a string for success statuses
                        // and throws for status codes of 300 and above, so the catch below turns
                        // error responses into an empty result.
                        BasicResponseHandler responseHandler = new BasicResponseHandler();
                        httpClient = new DefaultHttpClient();
                        ProxyUtils.applyProxyToHttpClient(httpClient, SystemUtil.getAppContext(), httpRequest.getURI());
                        String result = httpClient.execute(httpRequest, responseHandler);
                        return result;
                    } catch (Exception e) {
                    } finally {
                        if (httpClient != null) {
                            // Each call creates its own client, so shutting its connection manager
                            // down here frees that client's connections whether or not the request
                            // succeeded.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }
                    return "";
                }

                protected void handleResult(String result) {
                    if (null != onResultListener) {
                        onResultListener.onResult(result);
                    }
                }
                @Override
                protected void onCancelled() {
                    if (null != onResultListener) {
                        onResultListener.onResult(null);
                    }
                }
            }, new Void[0]);
        }
    }
    // The signature covers the body followed by the timestamp and nonce headers.
    private static byte[] buildSignedBody(String jsonBodyToSign, HttpRequestBase request) {
        // getLastHeader returns null when the header is absent, so calling this on a request not
        // built by buildPost throws; inside runInBackground that ends in the empty-string result.
        String timestamp = request.getLastHeader("X-Security-Timestamp").getValue();
        String nonce = request.getLastHeader("X-Security-Nonce").getValue();
        // Plain concatenation with no separators: body B, timestamp T and nonce N are signed as
        // the text B+T+N.
        String textToSign = new StringBuilder(jsonBodyToSign.length() + timestamp.length() + nonce.length()).append(jsonBodyToSign).append(timestamp).append(nonce).toString();
        try {
            String signature = sign(textToSign.getBytes("UTF-8"));
            JSONObject requestBody = new JSONObject();
            // The original JSON text is stored as a string value, so the sent body looks like
            // {"data":"<escaped JSON>","sign":"<signature>"} rather than a nested object.
            requestBody.put("data", jsonBodyToSign);
            requestBody.put("sign", signature);
            return requestBody.toString().getBytes("UTF-8");
        } catch (Exception e) {
            // A failure in encoding or JSON building sends an empty body instead of aborting the
            // request.
            return new byte[0];
        }
    }

    /**
     * Passes the UTF-8 bytes through the application's validate call, encodes the returned bytes,
     * and lowercases the text.
     */
    private static String sign(byte[] result) {
        byte[] signedResult = OperaApplication.validate(result);
        String encodedResult = AESUtils.encode(signedResult);
        return encodedResult.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Every call computes fresh values, so each request gets its own timestamp and nonce along
     * with the session token and device, app and channel identifiers.
     */
    private static List<BasicHeader> buildSecurityHeaders() {
        List<BasicHeader> headers = new ArrayList<BasicHeader>();
        // Timestamp is in whole seconds since the epoch; a clock reading of 1234567 ms becomes
        // "1234".
        headers.add(new BasicHeader("X-Security-Timestamp", String.valueOf(System.currentTimeMillis() / 1000L)));
        // A random UUID gives each request a distinct nonce, which is also part of the signed
        // text.
        headers.add(new BasicHeader("X-Security-Nonce", UUID.randomUUID().toString()));
        headers.add(new BasicHeader("X-Security-Token", UserCenterManager.getInstance().getSessionToken()));
        headers.add(new BasicHeader("X-Security-Device-Id", DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Security-IMEI-Id", DeviceInfoUtils.getImei2(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Security-ANDROID-Id", DeviceInfoUtils.getAndroidId(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Security-MAC", DeviceInfoUtils.getMacAddress2(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Security-VERSIONNAME", DeviceInfoUtils.getAppVersionName(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Security-OS_MODEL", DeviceInfoUtils.getDeviceModel()));
        headers.add(new BasicHeader("X-Security-OS_BRANDING", DeviceInfoUtils.getBrand()));
        headers.add(new BasicHeader("X-Security-Source", "YOUR_SOURCE_ID"));
        headers.add(new BasicHeader("X-Package-Name", SystemUtil.getAppContext().getPackageName()));
        headers.add(new BasicHeader("X-Channel", DeviceInfoUtils.getCid2(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Branding", DeviceInfoUtils.getBranding(SystemUtil.getAppContext())));
        headers.add(new BasicHeader("X-Campaign", DeviceInfoUtils.getCampaign(SystemUtil.getAppContext())));
        return headers;
    }

    /**
     * setHeader replaces the content-type and Accept values, while the security headers are
     * appended with addHeader.
     */
    private static HttpPost buildPost(String url, String requestContentType, String responseContentType) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeader("Content-Type", requestContentType);
        httpRequest.setHeader("Accept", responseContentType);
        List<BasicHeader> headers = buildSecurityHeaders();
        for (BasicHeader header : headers) {
            httpRequest.addHeader(header);
        }
        return httpRequest;
    }

    /**
     * Passes width twice, so the same value serves as both the placeholder and the error resource,
     * and the zero override sizes leave sizing to the target view.
     */
    public static void loadImage(ImageView imageView, String url, int width, int radius) {
        loadRoundedImage(imageView, url, false, width, width, null, DiskCacheStrategy.SOURCE, 0, 0, radius);
    }
    /**
     * Builds a Glide request with a custom model loader, a rounded-corner transform and a listener
     * that reports success or failure; width and height are passed to placeholder and error as
     * resource ids, not as pixel sizes.
     */
    private static void loadRoundedImage(final ImageView imageView, final String model, final boolean placeHolder, final int width, int height, final OnLoadListener onLoadListener, DiskCacheStrategy diskCacheStrategy, int overrideWidth, int overrideHeight, int radius) {
        final Context context = imageView.getContext();
        GenericRequestBuilder requestBuilder = Glide.with(context).using(new ModelLoader<String, InputStream>() {
            @Override
            public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
                // When placeHolder is true, the fetcher returns a null stream under the model as
                // its id, so no data is fetched; otherwise the default loader for the model string
                // is used.
                if(placeHolder) {
                    return new DataFetcher() {
                        public InputStream fetchStream(Priority priority) throws Exception {
                            return null;
                        }

                        @Override
                        public String getId() {
                            return model;
                        }

                        public void cleanup() {
                        }

                        public void cancel() {
                        }

                        @Override
                        public Object loadData(Priority priority) throws Exception {
                            return this.fetchStream(priority);
                        }
                    };
                }
                // Looks up Glide's registered InputStream loader for the model string and
                // delegates the fetch to it.
                return Glide.buildModelLoader(model, InputStream.class, context)
                        .getResourceFetcher(model, width, height);
            }
        }, InputStream.class).load(model).as(Bitmap.class).transform(new Transformation[]{new HttpUtils.RoundedCornersTransformation(context, radius)}).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                if (onLoadListener != null) {
                    onLoadListener.onLoaded(false);
                }

                // Returning false lets Glide go on with its normal handling, so the target still
                // shows the error drawable or the loaded bitmap.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (onLoadListener != null) {
                    onLoadListener.onLoaded(true);
                }

                return false;
            }
        }).placeholder(width).diskCacheStrategy(diskCacheStrategy).error(height);
        // An override applies only when both sizes are positive; any zero or negative value falls
        // back to the view's own size.
        if (overrideWidth > 0 && overrideHeight > 0) {
            requestBuilder.override(overrideWidth, overrideHeight).into(imageView);
        }else {
            requestBuilder.into(imageView);
        }
    }

    /**
     * Redraws the bitmap at its own size with rounded corners; outWidth and outHeight are ignored.
     */
    static class RoundedCornersTransformation extends BitmapTransformation {

        private float radius = 0f;

        public RoundedCornersTransformation(Context context, int radiusInDp) {
            super(context);
            // Converts dp with the system display density, so 8 dp at density 2.0 gives a 16-pixel
            // corner radius.
            this.radius = Resources.getSystem().getDisplayMetrics().density * radiusInDp;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundCorners(pool, toTransform);
        }

        /**
         * Draws the source through a shader into a same-size ARGB bitmap, filling only the rounded
         * rectangle; pixels outside the corners stay as they were in the result bitmap.
         */
        private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
            if (source == null) return null;

            // Reuses a pooled bitmap of matching size when one is available, and otherwise
            // allocates a new one.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // CLAMP is harmless here because the rectangle matches the source bounds exactly, so
            // the shader never samples outside the image.
            paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }

        @Override
        public String getId() {
            // The rounded radius is part of the cache id, so results drawn with different radii
            // are cached separately; radii that round to the same integer share an id.
            return getClass().getName() + Math.round(radius);
        }
    }
    /**
     * Always requests circular cropping with no placeholder stub; isHeader decides whether the
     * label and dark overlay are drawn.
     */
    public static void loadAvatar(ImageView imageView, final String model, int width, int height, OnLoadListener onLoadListener, boolean isHeader) {
        loadCircleImage(imageView, model, false, true, width, height, onLoadListener, DiskCacheStrategy.SOURCE, 0, 0, isHeader);
    }

    /**
     * Works like loadRoundedImage but applies CircleCropTransformation and adds a signature taken
     * from isHeader.
     */
    private static void loadCircleImage(ImageView imageView, final String model, final boolean placeHolder, final boolean cropCircle, int width, int height, final OnLoadListener onLoadListener, DiskCacheStrategy diskCacheStrategy, int overrideWidth, int overrideHeight, boolean isHeader) {
        final Context context = imageView.getContext();
        GenericRequestBuilder requestBuilder = Glide.with(context).using(new ModelLoader<String, InputStream>() {
            @Override
            public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
                // When placeHolder is true, the fetcher yields a null stream with the model as its
                // id; otherwise the default InputStream loader is used.
                if(placeHolder) {
                    return new DataFetcher() {
                        public InputStream fetchStream(Priority priority) throws Exception {
                            return null;
                        }
                        @Override
                        public String getId() {
                            return model;
                        }
                        public void cleanup() {
                        }
                        public void cancel() {
                        }

                        @Override
                        public Object loadData(Priority priority) throws Exception {
                            return this.fetchStream(priority);
                        }
                    };
                }
                return Glide.buildModelLoader(model, InputStream.class, context).getResourceFetcher(model, width, height);
            }
        }, InputStream.class).load(model).as(Bitmap.class).transform(new Transformation[]{new HttpUtils.CircleCropTransformation(context, cropCircle, isHeader)}).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                if (onLoadListener != null) {
                    onLoadListener.onLoaded(false);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (onLoadListener != null) {
                    onLoadListener.onLoaded(true);
                }
                return false;
            }
        }).placeholder(width).diskCacheStrategy(diskCacheStrategy).error(height).signature(new StringSignature(String.valueOf(isHeader)));
        // The isHeader signature set above keeps header and non-header versions of the same URL
        // apart in Glide's cache, since the transformation id does not include that flag.
        if (overrideWidth > 0 && overrideHeight > 0) {
            requestBuilder.override(overrideWidth, overrideHeight).into(imageView);
        }else {
            requestBuilder.into(imageView);
        }
    }
    /**
     * Multiplies dp by the screen density and adds 0.5 without truncating, so 12 dp at density 3.0
     * returns 36.5.
     */
    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        float px = dp * r.getDisplayMetrics().density + 0.5f;
        return px;
    }

    /**
     * Crops to a centered circle when cropCircle is set, and with showText also draws a label and
     * a translucent dark overlay; otherwise the bitmap passes through unchanged.
     */
    static class CircleCropTransformation extends BitmapTransformation {

        private boolean cropCircle;
        private boolean showText;
        private Context context;
        public CircleCropTransformation(Context context, boolean cropCircle, boolean isHeader) {
            super(context);
            this.context = context;
            this.showText = isHeader;
            this.cropCircle = cropCircle;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // outWidth and outHeight are ignored, so the circle size comes only from the source
            // bitmap.
            return cropCircle ? cropToCircle(pool, toTransform) : toTransform;
        }

        private Bitmap cropToCircle(BitmapPool pool, Bitmap source) {
            if (source == null) {
                return null;
            }

            // Takes the shorter side and a centered square: a 300x200 source gives a 200-pixel
            // square starting 50 pixels from the left and 0 from the top.
            final int sourceSize = Math.min(source.getWidth(), source.getHeight());
            final Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - sourceSize) / 2, (source.getHeight() - sourceSize) / 2, sourceSize, sourceSize);

            // The pooled or new output bitmap is square, matching the cropped side length.
            Bitmap result = pool.get(sourceSize, sourceSize, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(sourceSize, sourceSize, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // With a 200-pixel square the circle is centered at (100, 100) with radius 100,
            // touching every edge.
            final float RADIUS = sourceSize / 2f;
            canvas.drawCircle(RADIUS, RADIUS, RADIUS, paint);
            // Header mode writes the label and then covers the whole circle, label included, with
            // a black circle at alpha 30 of 255.
            if (showText) {
                String label = context.getString(R.string.user_center_head_img_text);
                Paint text_paint = new Paint();
                text_paint.setColor(Color.WHITE);
                text_paint.setTextSize(dpToPx(context, 12));
                // Centers the label horizontally on the circle and puts its baseline half the font
                // height (descent minus ascent) below the center.
                canvas.drawText(label, RADIUS - text_paint.measureText(label) / 2f, (text_paint.getFontMetrics().descent - text_paint.getFontMetrics().ascent) / 2f + RADIUS, text_paint);

                Paint mask_paint = new Paint();
                mask_paint.setAntiAlias(true);
                mask_paint.setColor(Color.BLACK);
                mask_paint.setAlpha(30);
                canvas.drawCircle(RADIUS, RADIUS, RADIUS, mask_paint);
            }
            return result;
        }

        @Override
        public String getId() {
            // The id is the class name alone, so cache separation by cropCircle or showText
            // depends on the request signature instead.
            return getClass().getName();
        }
    }


    /**
     * Security headers are built once here, when the task is created, and not again when it runs.
     */
    public static void uploadFile(String url, File file, OnResultListener onResultListener) {
        FileUploadTask fileUploadTask = new FileUploadTask(url, buildSecurityHeaders(), file, onResultListener);
        fileUploadTask.execute();
    }

    /**
     * Holds the URL, headers, file and listener for the anonymous AsyncTask that performs the
     * multipart POST.
     */
    static class FileUploadTask {

        private final String url;
        private final List<BasicHeader> headers;
        private final File file;
        private final OnResultListener onResultListener;
        public FileUploadTask(String url, List<BasicHeader> headers, File file, OnResultListener onResultListener) {
            this.url = url;
            this.headers = headers;
            this.file = file;
            this.onResultListener = onResultListener;
        }
        private void execute() {
            AsyncTaskExecutor.execute(new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return runInBackground(params);
                }

                @Override
                protected void onPostExecute(String jsonResponse) {
                    handleResult(jsonResponse);
                }

                // Opens a connection, sets the headers and 10-second timeouts, and hands the body
                // writing and response reading to sendMultipart; any throwable gives an empty
                // string.
                protected String runInBackground(Void... params) {
                    StringBuffer response = new StringBuffer();
                    HttpURLConnection connection=null;
                    try {
                        // Goes through an HTTP proxy only when the proxy selector returns one of
                        // that type.
                        connection = openTrustedConnection(new URL(url));
                        connection.setRequestMethod("POST");
                        // The security headers go first, so any of them with the same name is
                        // replaced by the fixed Content-Type, Accept or Connection values set
                        // below.
                        if (headers != null) {
                            for (BasicHeader header : headers) {
                                connection.setRequestProperty(header.getName(), header.getValue());
                            }
                        }
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        // The boundary in this header must match the one sendMultipart writes
                        // between parts and at the end, or the server cannot split the body.
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "----WebKitFormBoundaryE2qSSb6cS8YZyT4w");
                        connection.setRequestProperty("Accept", "application/json");
                        Map<String, String> textMap = new HashMap<>();
                        // The map value is the file path; sendMultipart reads the file from it,
                        // and the key is not used for the part name.
                        textMap.put("userfile", file.getPath());
                        String ret = sendMultipart(connection, textMap);
                        return ret;
                    } catch (Throwable e) {
                    } finally {
                        IOUtils.closeStream((OutputStream) null);
                        IOUtils.closeQuietly(null);
                        IOUtils.closeQuietly(null);
                        IOUtils.disconnect(connection);
                    }
                    return "";
                }

                protected void handleResult(String result) {
                    if (null != onResultListener) {
                        onResultListener.onResult(result);
                    }
                }
                @Override
                protected void onCancelled() {
                    // Unlike JsonPostTask, cancellation here reports an empty string rather than
                    // null.
                    if (null != onResultListener) {
                        onResultListener.onResult("");
                    }
                }
            }, new Void[0]);
        }
    }

    /**
     * Writes one file part for each non-null map value, then the closing boundary, and returns the
     * response lines each followed by a newline, or an empty string on error.
     */
    private static String sendMultipart(HttpURLConnection conn, Map<String, String> params) {
        DataOutputStream out = null;
        BufferedReader reader = null;
        DataInputStream in = null;
        StringBuffer response = new StringBuffer();
        try {
            out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // A null path skips the entry, so a map of only null values sends just the
                    // closing boundary.
                    if (value == null) continue;
                    String fileName = "";
                    File file = new File(value);
                    fileName = file.getName();
                    // Every part uses the form field name headimage and a PNG content type, and
                    // ".png" is appended to the file name, so photo.jpg is sent as photo.jpg.png.
                    out.write(new StringBuffer()
                            .append("\r\n")
                            .append("--").append("----WebKitFormBoundaryE2qSSb6cS8YZyT4w").append("\r\n")
                            .append("Content-Disposition: form-data; name=\"headimage\";filename=\"" + fileName + ".png" + "\"\r\n")
                            .append("Content-Type:image/png\r\n\r\n").toString().getBytes());

                    in = new DataInputStream(new FileInputStream(file));
                    int bytes = 0;
                    byte[] bufferOut = new byte[1024];
                    // Copies the file in 1024-byte chunks; read returns -1 at end of file, which
                    // ends the loop.
                    while ((bytes = in.read(bufferOut)) != -1) {
                        out.write(bufferOut, 0, bytes);
                    }
                    in.close();
                }
            }
            // The trailing two dashes after the boundary mark the end of the multipart body.
            byte[] endData = ("\r\n--" + "----WebKitFormBoundaryE2qSSb6cS8YZyT4w" + "--" + "\r\n").getBytes();
            out.write(endData);
            out.flush();
            // Reading the input stream is what sends the request and waits for the reply; an error
            // status makes getInputStream throw, which leads to the empty result.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String strLine = "";
            String strResponse = "";
            while ((strLine = reader.readLine()) != null) {
                strResponse += strLine + "\n";
            }
            // Each line gets a trailing newline, so a one-line reply {"ok":1} comes back as
            // {"ok":1} followed by a newline.
            return strResponse;
        } catch (Exception e) {
            System.out.println("send post error.");
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(in);
        }
        return "";
    }

    /**
     * Asks the proxy selector for this URL and opens either a direct connection or one through the
     * chosen proxy.
     */
    private static HttpURLConnection openTrustedConnection(URL url) throws Exception {
        java.net.Proxy proxy = ProxyUtils.selectProxy(SystemUtil.getAppContext(), url.toURI());
        HttpURLConnection conn;
        // A null, NO_PROXY or non-HTTP proxy such as SOCKS all lead to a direct connection.
        if ((proxy == null) || (proxy == java.net.Proxy.NO_PROXY) || (proxy.type() != Proxy.Type.HTTP)) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection(proxy);
        }
        return conn;
    }

    /**
     * Divides in float and formats with two decimals, so 1 of 3 gives "0.33" and 2 of 3 gives
     * "0.67".
     */
    public static String formatRatio(int count, int total) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String result = decimalFormat.format((float)count / total);
        // When 0 of 0 gives NaN and the formatter renders it as the text NaN, the result becomes
        // "0"; a non-zero count over a total of 0 gives infinity, which this check does not catch.
        if (result.equals("NaN")) {
            result = "0";
        }
        return result;
    }
    /**
     * Same division as formatRatio with one decimal place, so 1 of 3 gives "0.3"; there is no NaN
     * replacement here.
     */
    public static String formatRatioOneDecimal(int count, int total) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String result = decimalFormat.format((float)count / total);
        return result;
    }

    /**
     * Splits the seconds into days, hours, minutes and seconds: 3725 gives "01:02:05" and 90061
     * gives "1天01:01:01".
     */
    public static String formatDuration(int durationInSecond) {
        int secondTemp = durationInSecond % 60;
        int minuteTemp = durationInSecond / 60;
        int hourTemp = minuteTemp / 60;
        int day = hourTemp / 24;

        int hour = hourTemp % 24;
        int minute = minuteTemp % 60;
        int second = secondTemp;

        String result = "";
        // Day, hour and minute appear only when they are greater than zero, so 45 seconds gives
        // just "45".
        if (day > 0) {
            result = result + day + "天";
        }
        if (hour > 0) {
            result = result + padTwoDigits(hour) + ":";
        }
        if (minute > 0) {
            result = result + padTwoDigits(minute) + ":";
        }
        // Seconds always appear, zero-padded to two digits.
        result = result + padTwoDigits(second);
        return result;
    }

    /**
     * Adds a leading zero only for values 0 to 9, so 7 gives "07" while 12 and negative numbers
     * stay as they are.
     */
    private static String padTwoDigits(int value) {
        if (value >= 0 && value < 10) {
            return "0" + value;
        } else {
            return "" + value;
        }
    }

    /**
     * Reports whether a Glide image load succeeded (true) or failed (false).
     */
    public interface OnLoadListener {
        void onLoaded(boolean loaded);
    }
}
