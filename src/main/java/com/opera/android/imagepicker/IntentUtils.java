/*
 * Builds and launches the intents for picking, capturing and cropping an image, each asking the
 * receiving app to write its output to a given Uri. Launches use request code 30001 for pick,
 * 30002 for capture and 30003 for crop, which ImagePicker.onActivityResult dispatches on. They
 * report false when startActivityForResult throws ActivityNotFoundException.
 */
package com.opera.android.imagepicker;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.android.camera.m;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

class IntentUtils {

    private static void putCropExtras(Intent intent, int x, int y) {
        // Output width and height equal the aspect values, so setAspect(200, 200) asks for a 200
        // by 200 PNG; return-data false asks that no bitmap be put into the result intent.
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", x);
        intent.putExtra("aspectY", y);
        intent.putExtra("outputX", x);
        intent.putExtra("outputY", y);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);
    }

    @TargetApi(16)
    private static void putOutputUri(Intent intent, Uri outputUri) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Lets the receiving app read and write outputUri, which a FileProvider content Uri needs.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // From API 16, grant flags apply to the Uris in ClipData, so the output Uri is placed
        // there as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newRawUri("output", outputUri));
        }
    }

    private static boolean startActivity(Intent intent, int requestCode) {
        try {
            SystemUtil.getActivity().startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean pickImage(Uri outputUri) {
        return startActivity(createPickIntent(outputUri), 30001);
    }

    static boolean cropImage(Uri inputUri, Uri outputUri, int x, int y) {
        return startActivity(createCropChooserIntent(inputUri, outputUri, x, y), 30003);
    }

    private static Intent createCropIntent(Uri inputUri, Uri outputUri, int x, int y) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(inputUri, "image/*");
        putOutputUri(cropIntent, outputUri);
        putCropExtras(cropIntent, x, y);
        if (!DrarinoUtils.isIntentAvailable(cropIntent)) {
            cropIntent = null;
        }
        return cropIntent;
    }

    static boolean captureImage(Uri outputUri) {
        return startActivity(createCaptureIntent(outputUri), 30002);
    }

    private static Intent createCaptureIntent(Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, (Uri) null);
        putOutputUri(intent, outputUri);
        return intent;
    }

    // falls back to the bundled cropper when no app handles the crop intent
    private static Intent createCropChooserIntent(Uri inputUri, Uri outputUri, int x, int y) {
        Intent cropIntent = createCropIntent(inputUri, outputUri, x, y);
        if (cropIntent == null) {
            m c = new m(x, y, outputUri);
            c.a(inputUri);
            cropIntent = c.a(SystemUtil.getContext());
        }
        return cropIntent;
    }

    private static Intent createPickIntent(Uri outputUri) {
        // The picker returns the chosen Uri in the result data, and ImagePicker.matchesResult
        // copies it into outputUri when the two differ.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, (Uri) null)
                .setType("image/*");
        putOutputUri(intent, outputUri);
        return intent;
    }

}
