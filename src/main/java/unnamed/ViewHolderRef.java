/*
 * Holds one view in a mutable public field so it can be shared and replaced by reference.
 */
package unnamed;

import android.view.View;

public class ViewHolderRef {
    public View view;

    public ViewHolderRef(View view) {
        this.view = view;
    }
}
