/*
 * Stand-in: the intent builder of the bundled image cropper (an outside library), named by its
 * obfuscated name. It builds a crop intent for the source image with the aspect ratio and the
 * output uri that it was given.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class m {
    private final int aspectX;
    private final int aspectY;
    private final Uri outputUri;
    private Uri sourceUri;

    public m(int aspectX, int aspectY, Uri outputUri) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputUri = outputUri;
    }

    /** setSourceImage */
    public m a(Uri source) {
        this.sourceUri = source;
        return this;
    }

    /** getIntent */
    public Intent a(Context context) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", aspectX);
        intent.putExtra("outputY", aspectY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return intent;
    }
}
