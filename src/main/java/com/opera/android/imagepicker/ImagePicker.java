/*
 * Runs one image pick or camera capture at a time through external activities, optionally followed
 * by a crop, and reports a FileProvider Uri or an error code to a Listener. start fills the shared
 * Request and launches the first activity. onActivityResult, fed by the host activity, checks each
 * result, chains to the crop step when needed, and ends through finish or finishWithWrapper. The
 * pending flag guards the shared Request: both end paths clear it, and results arriving while it
 * is false are ignored.
 */
package com.opera.android.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *               图片选择器
 *
 *                singleton
 */
public class ImagePicker {

    /* package */ static final boolean sdkAtLeast16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    private static final ImagePicker instance = new ImagePicker();
    /**
     * One mutable request reused by every start; its fields describe the current request only
     * while pending is true.
     */
    private final Request request = new Request();
    /**
     * Set by start and cleared by finish or finishWithWrapper; while it is set, another start
     * fails with error 5.
     */
    private boolean pending = false;

    private ImagePicker() {}

    public static ImagePicker getInstance() {
        return instance;
    }

    /**
     * Codes raised in this class: 0 canceled, 1 external storage not mounted, 2 result not matched
     * or not copied, 3 no activity started, 4 other non-OK result, 5 busy.
     */
    private void finish(int error) {
        if (!pending)
            return;
        // Error 1 is raised before start assigns primary and target, so cleanup is skipped for it.
        if (error != 1) {
            // Sdcard none, nothing happened actually, so se do not cleanup.
            request.primary.cleanup();

            // target is assigned for this request only when crop is set; otherwise it may still
            // refer to an earlier request's wrapper.
            if (request.crop)
                request.target.cleanup();
        }
        request.listener.onError(error);
        pending = false;
    }

    private void finishWithWrapper(UriWrapper wrapper) {
        if (!pending)
            return;
        Uri finalUri;
        if (request.crop) {
            // the result image is in request.target,
            // the picked or captured one is no longer needed.
            request.primary.cleanup();

            // For the external storage wrapper, getResultUri copies into the files dir and deletes
            // its file, so the result may be null and leads to error 2.
            finalUri = request.target.getResultUri();
        } else {
            finalUri = request.primary.getResultUri();
        }
        if (finalUri != null)
            request.listener.onImagePicked(finalUri);
        else
            request.listener.onError(2);
        pending = false;
    }

    private boolean matchesResult(Intent intent, Uri expectedUri) {
        Uri resultUri;
        // A missing result intent or data Uri counts as a match, since the activity was asked to
        // write straight to the expected Uri.
        if (intent == null || intent.getData() == null)
            return true;
        resultUri = intent.getData();
        // A different returned Uri is accepted if its content copies into the expected Uri; the
        // source is kept.
        return resultUri.equals(expectedUri) || copyUri(resultUri, expectedUri, false);
    }

    /**
     * Copy file contents pointed by given from uri to given to uri.
     *
     * @param from uri
     * @param to   uri
     * @return true if success, false otherwise.
     */
    public static boolean copyUri(Uri from, Uri to, boolean deleteSource) {
        // Opens the destination first, then the source. An IOException or SecurityException yields
        // false. Both streams are closed quietly on every path, and with deleteSource the source
        // is deleted even when the copy failed.
        Context context = SystemUtil.getContext();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            out = context.getContentResolver().openAssetFileDescriptor(to, "rw").createOutputStream();
            in = context.getContentResolver().openInputStream(from);
            FileUtils.copyStream(in, out);
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (deleteSource) {
                context.getContentResolver().delete(from, null, null);
            }
        }
        return true;
    }

    /**
     * The authority string must match the FileProvider the app declares, or
     * FileProvider.getUriForFile throws IllegalArgumentException.
     */
    public Uri getUriForFile(String name) {
        Context context = SystemUtil.getContext();
        // NOTE: we saved request.primary/request.target file into
        // getFilesDir(), so here assume this files are inside files dir.
        return FileProvider.getUriForFile(context,
                "com.drarino.browser.fileprovider",
                new File(context.getFilesDir(), name));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 30001 pick, 30002 capture, 30003 crop
        if (!(requestCode >= 30001 && requestCode <= 30003)) {
            // not our activity result
            return;
        }

        if (!pending)
            return;

        // RESULT_CANCELED gives error 0; any other code that is not RESULT_OK gives error 4.
        if (resultCode != Activity.RESULT_OK) {
            int error = 4;
            if (resultCode == Activity.RESULT_CANCELED) {
                error = 0;
            }
            finish(error);
            return;
        }
        // An image has been picked.
        switch (requestCode) {
            case 30001:
            case 30002:
                if (!matchesResult(intent, request.primary.getUri())) {
                    finish(2);
                    return;
                }
                // result map to request.primary now.

                if (request.crop) {

                    // When the crop activity starts, pending stays true and the flow resumes at
                    // request code 30003.
                    boolean allowed = IntentUtils.cropImage(request.primary.getUri(), request.target.getUri(),
                            request.aspectX, request.aspectY);
                    if (!allowed)
                        finish(3);
                } else {
                    finishWithWrapper(request.primary);    // no crop needed.
                }
                break;
            case 30003:
                // cropped image result at request.target now.
                if (!matchesResult(intent, request.target.getUri())) {
                    finish(2);
                    return;
                }
                finishWithWrapper(request.target);
        }
    }

    void start(String name, boolean fromCamera, boolean crop, int x, int y, Listener listener) {
        if (pending) {
            // busy with another request
            listener.onError(5);
            return;
        }

        // Set request
        request.listener = listener;
        pending = true;

        // Below API 16 the factory always picks the external storage wrapper, so storage must be
        // mounted.
        if (!sdkAtLeast16 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // sdcard required but unavailable.
            finish(1);
            return;
        }
        request.crop = crop;
        if (request.crop) {
            // With crop, the picked or captured image goes to a temporary file and only the
            // cropped output is written under name.
            request.primary = UriWrapperFactory.create("image_picker_tmp.png");
            request.target = UriWrapperFactory.create(name);
        } else {
            request.primary = UriWrapperFactory.create(name);
        }
        request.aspectX = x;
        request.aspectY = y;

        boolean allowed;
        if (fromCamera) {
            allowed = IntentUtils.captureImage(request.primary.getUri());
        } else {
            allowed = IntentUtils.pickImage(request.primary.getUri());
        }

        // A failed launch ends the request with error 3 at once; otherwise the result arrives
        // through onActivityResult.
        if (!allowed)
            finish(3);
    }

    public interface Listener {
        void onImagePicked(Uri uri);
        void onError(int errorCode);
    }

    static class Request {
        // parameters of pending request
        ImagePicker.Listener listener;
        boolean crop;
        int aspectX;
        int aspectY;
        UriWrapper primary;   // result uri from pick or capture
        UriWrapper target;    // result uri from crop.
    }

}
