/*
 * Base for pushed items that show an icon decoded from a file the subclass names. When decoding
 * fails, a default drawable is used instead. Otherwise the bitmap is scaled to a width and height
 * that subclasses may override.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.File;

abstract class LeftScreenPushedItem {
  abstract File getIconFile();
  
  protected Drawable getIcon() {
    return loadIcon(getIconFile());
  }
  
  private Drawable loadIcon(File path) {
    // decodeFile returns null for a missing or undecodable file, which selects the default icon
    // below.
    Bitmap src = BitmapFactory.decodeFile(path.getAbsolutePath());
    
    Context context = SystemUtil.getContext();
    if (src == null) {
      return context.getResources().getDrawable(R.drawable.leftscreen_default_icon);
    } else {
      Bitmap dst = src;
      if (shouldScale()) {
        // Passing false turns off filtering, so scaling samples pixels without smoothing.
        dst = Bitmap.createScaledBitmap(dst, getIconWidth(), getIconHeight(), false);
      }
      return new BitmapDrawable(context.getResources(), dst);
    }
  }
  
  /**
   * Both dimensions default to the top-sites icon size, which gives a square icon.
   */
  protected int getIconWidth() {
    return PushedTopSitesManager.iconSize;
  }
  
  protected int getIconHeight() {
    return PushedTopSitesManager.iconSize;
  }
  
  protected boolean shouldScale() {
    return true;
  }
}
