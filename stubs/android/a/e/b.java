/*
 * Stand-in: the image loader type of an outside image library, named by its obfuscated name.
 */
package android.a.e;

import android.widget.ImageView;

public interface b {
    /** loads the image at url into the view */
    void a(String url, ImageView imageView);
}
