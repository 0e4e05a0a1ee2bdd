/*
 * Keeps an image in a dot-prefixed file on external storage. Activities write to its file Uri, and
 * getResultUri copies the file into a FileProvider Uri in the files dir, then deletes it.
 */
package com.opera.android.imagepicker;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

class SdcardUriWrapper extends UriWrapper {
        private final File file;
        private final String name;
        private final Uri uri;

        SdcardUriWrapper(String name) {
            this.name = name;
            file = new File(Environment.getExternalStorageDirectory(), ".prefix_prefix_" + name);
            uri = Uri.fromFile(file);
        }

        @Override
        Uri getUri() {
            return uri;
        }

        @Override
        Uri getResultUri() {
            Uri publicUri = ImagePicker.getInstance().getUriForFile(name);
            boolean success = ImagePicker.copyUri(uri, publicUri, false);
            cleanup();
            // Null when the copy fails; the file is deleted either way.
            return success ? publicUri : null;
        }

        @Override
        void cleanup() {
            file.delete();
        }

        @Override
        public String toString() {
            return "SdcardUriWrapper(" + name + ")[with " + file + " as backend]";
        }
    }
