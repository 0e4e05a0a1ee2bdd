package com.opera.android.imagepicker;

import android.net.Uri;

// Content uri from FileProvider, file is in files dir of current application.
class NormalUriWrapper extends UriWrapper {
        private final Uri uri;
        NormalUriWrapper(String name) {
            uri = ImagePicker.getInstance().getUriForFile(name);
        }
        @Override
        Uri getUri() {
            return uri;
        }

        @Override
        Uri getResultUri() {
            return uri;
        }

        @Override
        void cleanup() {
            // nothing
        }

        @Override
        public String toString() {
            return "NormalUriWrapper(" + uri.toString() + ")";
        }
    }
