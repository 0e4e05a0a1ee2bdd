/*
 * Uploads the entity's image as JPEG over HTTP POST on a worker thread and reports the outcome
 * through Listener on the thread that built the uploader. The image comes from the entity's
 * in-memory original bitmap or, failing that, from its image path. The server reply is JSON, and
 * its FILE_NAME, when present, becomes the entity's new image URL. UploadThread updates the entity
 * and then posts MSG_UPLOAD_SUCCESS or MSG_UPLOAD_FAILED to ResultHandler, which calls the
 * listener, so the listener already sees the updated URL. Every start launches a new thread.
 */
package com.opera.android.onekeyshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.IOUtils;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.json.JSONObject;

public class ShareImageUploader {
    /**
     * Message codes sent from UploadThread to ResultHandler.
     */
    static final int MSG_UPLOAD_FAILED = 2;
    static final int MSG_UPLOAD_SUCCESS = 1;
    final ShareEntity entity;
    // Delivers the upload result back on the creating thread
    final Handler handler;
    final Listener listener;
    final String token;

    ShareImageUploader(ShareEntity shareentity, String token, Listener listener)
    {
        // A Handler built without a Looper argument binds to the current thread's Looper, so the
        // constructor must run on a thread that has one, such as the main thread.
        handler = new ResultHandler(this);
        entity = shareentity;
        this.token = token;
        this.listener = listener;
    }

    public void start()
    {
        // Returns at once; the result arrives later through the handler.
        new UploadThread(this).start();
    }



    static class ResultHandler extends Handler
    {

        final ShareImageUploader uploader;

        @Override
        public void handleMessage(Message message)
        {
            // Other message codes are ignored.
            switch(message.what)
            {
            default:
                break;

            case ShareImageUploader.MSG_UPLOAD_SUCCESS:
                uploader.listener.onUploadSuccess(uploader.entity);
                break;

            case ShareImageUploader.MSG_UPLOAD_FAILED:
                uploader.listener.onUploadFailed(uploader.entity);
                break;
            }
        }

        ResultHandler(ShareImageUploader shareimageuploader)
        {
            uploader = shareimageuploader;
        }
    }

    static class UploadThread extends Thread
    {

        private static final boolean assertionsOff = !ShareImageUploader.class.desiredAssertionStatus();

        final ShareImageUploader uploader;

        @Override
        public void run()
        {
            boolean isUploadSuccess = false;
            OutputStream out = null;
            Bitmap bitmap = null;
            ByteArrayInputStream bytearrayinputstream = null;
            BufferedReader br = null;
            HttpURLConnection httpUrlConnection = null;
            try
            {
                // Checked only with assertions enabled: the entity needs either an original bitmap
                // or an image path.
                if(!assertionsOff && TextUtils.isEmpty(uploader.entity.getImagePath()) && uploader.entity.getOriginalImage() == null) {
                    throw new AssertionError();
                }

                // An in-memory bitmap takes priority over the path.
                if(uploader.entity.getOriginalImage() != null){
                     bitmap = uploader.entity.getOriginalImage();
                } else {
                    // decodeFile returns null for an unreadable file; getWidth below then throws,
                    // and the catch reports failure.
                    bitmap = BitmapFactory.decodeFile(uploader.entity.getImagePath());
                }

                int i = bitmap.getWidth();
                int j = bitmap.getHeight();
                final String endPoint = "http://images.example/upload?suffix=jpg&w=%s&h=%s";
                // Locale.US keeps the digits ASCII; an 800 by 600 image yields w=800&h=600 in the
                // query.
                final String UPLOAD_URL = String.format(
                        Locale.US,
                        endPoint,
                        i, j);
                URL url = new URL(UPLOAD_URL);

                httpUrlConnection = (HttpURLConnection) url.openConnection();
                // The connect attempt gives up after 5 seconds, and reads give up after 30.
                httpUrlConnection.setConnectTimeout(5000);
                httpUrlConnection.setReadTimeout(30000);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestProperty("AuthType", "Passport");
                // The token passed to the constructor is sent unchanged, with a fixed auth type.
                httpUrlConnection.setRequestProperty("Auth",  uploader.token);
                httpUrlConnection.setRequestProperty("content-type",
                        "application/octet-stream");

                byte[] imageData = ShareImageUtils.toJpegBytes(bitmap);
                // The MD5 is taken over exactly the bytes written below, letting the server check
                // the body.
                String md5 = DrarinoUtils.md5(imageData);
                httpUrlConnection.setRequestProperty("X-Content-MD5", md5);

                bytearrayinputstream = new ByteArrayInputStream(imageData);
                out = new DataOutputStream(httpUrlConnection.getOutputStream());
                int l = imageData.length;
                // The body is the raw JPEG bytes, matching the octet-stream content type.
                out.write(imageData, 0, l);
                StringBuffer buffer = new StringBuffer();
                br = new BufferedReader(new InputStreamReader(
                        httpUrlConnection.getInputStream()));
                String line = null;
                // Collects the whole response, line by line, into one string for JSON parsing.
                while ((line = br.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                JSONObject json = new JSONObject(buffer.toString());
                // A reply without FILE_NAME leaves isUploadSuccess false even when the HTTP
                // exchange succeeded.
                if(json.has("FILE_NAME")){
                    String imgName = (String) json.get("FILE_NAME");

                    final String imgUrl = "http://images.example/dl/0/0/%s";
                    // The returned file name is substituted into the download URL pattern and
                    // replaces the entity's image URL.
                    uploader.entity.setImageUrl(String.format(imgUrl, imgName));

                    isUploadSuccess = true;
                }
            } catch (Exception e) {
                // Any exception, such as a non-JSON reply or a network error, maps to failure.
                isUploadSuccess = false;
            } finally{
                // Streams and the connection are released whether or not the upload succeeded.
                IOUtils.closeQuietly(out);
                IOUtils.closeAllQuietly(bytearrayinputstream, br);
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }

            int msgId;
            if (isUploadSuccess) {
                msgId = ShareImageUploader.MSG_UPLOAD_SUCCESS;
            } else {
                msgId = ShareImageUploader.MSG_UPLOAD_FAILED;
            }
            // Posted after cleanup, so the listener runs on the handler's thread once the
            // connection is closed.
            uploader.handler.sendEmptyMessage(msgId);
        }


        UploadThread(ShareImageUploader uploader)
        {
            this.uploader = uploader;
        }
    }

    interface Listener
    {

        public abstract void onUploadSuccess(ShareEntity shareentity);

        public abstract void onUploadFailed(ShareEntity shareentity);
    }
}
