/*
 * Mutable wrapper for one Android Adapter, reassignable through the public field.
 */
package unnamed;

import android.widget.Adapter;

public class AdapterHolder {

    public Adapter adapter;

    public AdapterHolder(Adapter adapter) {
        this.adapter = adapter;
    }
}
