/*
 * Static helpers that pick the theme color and apply it as a flat tint. getThemeColor returns the
 * stored major color when theme_has_color is on, otherwise the start page background color. The
 * tint helpers wrap a color in a color matrix filter and attach it to a drawable or an ImageView,
 * and updateImageTint switches an image between that tint and none.
 */
package com.opera.android;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.DrarinoBackgroundView;
import com.opera.android.utilities.MathUtils;

public class ThemeUtils
{

    // Blends overlay over color, weighted by the overlay's alpha.
    public static int blendColors(int color, int overlay)
    {
        // For example an overlay with alpha 51 gives 0.2, and each channel pair goes to
        // MathUtils.lerpInt with that fraction. Color.rgb makes the result fully opaque whatever
        // alpha either input had.
        float alpha = (float)Color.alpha(overlay) / 255F;
        return Color.rgb(blendChannel(Color.red(color), Color.red(overlay), alpha), blendChannel(Color.green(color), Color.green(overlay), alpha), blendChannel(Color.blue(color), Color.blue(overlay), alpha));
    }

    private static int blendChannel(int i, int j, float f)
    {
        return MathUtils.lerpInt(i, j, f);
    }

    /**
     * The matrix zeroes every source color channel and adds the tint's red, green and blue as
     * constant offsets while alpha passes through unchanged. As a result every pixel takes the
     * tint color and keeps its own transparency.
     */
    private static ColorFilter createTintFilter(int i)
    {
        return new ColorMatrixColorFilter(new float[] {
            0.0F, 0.0F, 0.0F, 0.0F, Color.red(i), 0.0F, 0.0F, 0.0F, 0.0F, Color.green(i), 
            0.0F, 0.0F, 0.0F, 0.0F, Color.blue(i), 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
        });
    }

    public static void applyThemeTint(Drawable drawable)
    {
        setDrawableTint(drawable, getThemeColor());
    }

    public static void clearImageTint(ImageView imageview)
    {
        imageview.setColorFilter(null);
    }

    public static int getThemeColor()
    {
        SettingsManager settingsmanager = SettingsManager.getInstance();
        if(settingsmanager.getBoolean("theme_has_color"))
            return settingsmanager.getInteger("theme_major_color");
        else
            return DrarinoBackgroundView.getBackgroundColor();
    }

    /**
     * On when settings_ui_color equals 1.
     */
    public static boolean isThemeColorEnabled()
    {
        return SettingsManager.getInstance().getInteger("settings_ui_color") == 1;
    }

    public static void setDrawableTint(Drawable drawable, int i)
    {
        drawable.setColorFilter(createTintFilter(i));
    }

    public static void setImageTint(ImageView imageview, int i)
    {
        imageview.setColorFilter(createTintFilter(i));
    }

    public static void updateImageTint(ImageView imageview, boolean enabled)
    {
        if(enabled)
        {
            setImageTint(imageview, getThemeColor());
            return;
        } else
        {
            clearImageTint(imageview);
            return;
        }
    }
}
