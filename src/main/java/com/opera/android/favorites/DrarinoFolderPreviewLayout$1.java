/*
 * Callback that updatePreview gives each IconLoader together with its cell slot, 0 to 3. A loaded
 * bitmap is stored in that slot of the layout's shared bitmaps array, which onDraw reads, and both
 * callbacks schedule a redraw.
 */
package com.opera.android.favorites;

import android.graphics.Bitmap;

import unnamed.IconLoadListener;

// Stores the loaded icon of one preview cell and redraws the layout.
final class DrarinoFolderPreviewLayout$1
    implements IconLoadListener
{

    final DrarinoFolderPreviewLayout layout;
    final int index;

    DrarinoFolderPreviewLayout$1(DrarinoFolderPreviewLayout oupengfolderpreviewlayout, int i)
    {
        layout = oupengfolderpreviewlayout;
        index = i;
    }

    @Override
    public final void onInvalidated()
    {
        layout.invalidate();
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap)
    {
        layout.bitmaps[index] = bitmap;
        layout.invalidate();
    }
}
