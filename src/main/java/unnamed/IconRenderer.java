/*
 * Renders site icons. createSiteIcon first asks IconLoader for a stored or downloaded icon and
 * otherwise paints a placeholder, then rounds the corners. Placeholders fill the background with
 * the favicon's dominant color, or with a palette color chosen by the URL's hash. They then draw
 * either the favicon or the site's first letter, according to the active IconStyle.
 * createRoundedIcon is a separate path that clips any bitmap to a rounded square on white.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.opera.android.utilities.BitmapEffectProvider;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.DomainUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class IconRenderer {

    /**
     * All three styles use bundled glyphs. DRARINO_12 draws a white letter with no circle and
     * ignores favicons.
     */
    private static IconStyle style = IconStyle.DRARINO_12;

    /**
     * Loaded once when the class initializes, so the context must already be available through
     * SystemUtil.
     */
    private static final Resources resources = SystemUtil.getContext().getResources();
    private static final int[] colors = resources.getIntArray(R.array.site_icon_bg_colors);
    private static final int cornerRadius = resources.getDimensionPixelSize(R.dimen.favorite_corner_radius);

    /**
     * Each style sets three switches: whether a favicon replaces the letter, whether a white
     * circle is drawn under it, and whether a letter may use a bundled drawable instead of text.
     */
    enum IconStyle {
        DRARINO_10 {
            @Override
            public boolean preferFavIcon() {
                return true;
            }

            @Override
            public boolean shouldDrawCircle() {
                return true;
            }

            @Override
            public boolean useBundledIcon() {
                return true;
            }
        },

        DRARINO_11 {
            @Override
            public boolean preferFavIcon() {
                return false;
            }

            @Override
            public boolean shouldDrawCircle() {
                return false;
            }

            @Override
            public boolean useBundledIcon() {
                return true;
            }
        },

        DRARINO_12 {
            @Override
            public boolean preferFavIcon() {
                return false;
            }

            @Override
            public boolean shouldDrawCircle() {
                return false;
            }

            @Override
            public boolean useBundledIcon() {
                return true;
            }
        };

        public abstract boolean preferFavIcon();

        public abstract boolean shouldDrawCircle();

        public abstract boolean useBundledIcon();
    }

    /**
     * Keeps the part of getDomain's result before the first dot, so "example.com" gives "example";
     * a result without a dot is kept whole.
     */
    private static String extractSiteName(String url) {
        String host = DomainUtils.getDomain(url, 1);
        int pos = host.indexOf('.');
        if (pos != -1) host = host.substring(0, pos);
        return host;
    }

    /**
     * Floods the canvas within its current clip, which is what keeps createRoundedIcon's corners
     * unfilled.
     */
    private static void fillBackground(Canvas canvas, Paint paint, int bgcolor) {
        canvas.drawColor(bgcolor);
    }


    /**
     * Only ASCII capital letters and digits map to a drawable named site_icon_ plus the lower-case
     * character. getIdentifier returns 0 when no such drawable exists, and 0 is also returned for
     * any other character; both cases lead to plain text.
     */
    private static int getBundledIconId(char c) {
        if ('A' <= c && c <= 'Z' || '0' <= c && c <= '9') {
            c = Character.toLowerCase(c);
            Context ctx = SystemUtil.getContext();
            return ctx.getResources().getIdentifier("site_icon_" + c, "drawable", ctx.getPackageName());
        }
        return 0;
    }

    private static void drawLetter(Canvas canvas, Paint paint, int width, int height, String host, int textColor) {
        int cx = width / 2;

        final Typeface typeface = Typeface.create((String) null, Typeface.BOLD);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        // Text size is width / 2.8 * 1.4, which is half the width: 48 px for a 96 px icon.
        paint.setTextSize((int) (width / 2.8f * 1.4f));
        paint.setTextAlign(Paint.Align.CENTER);
        char c = Character.toUpperCase(host.charAt(0));

        int resId;
        if (style.useBundledIcon()) {
            resId = getBundledIconId(c);
        } else resId = 0;
        if (resId != 0) {
            Drawable drawable = SystemUtil.getContext().getResources().getDrawable(resId);
            // The glyph fills the middle half of the icon, from cx/2 to 3cx/2 on both axes (24 to
            // 72 for width 96), which assumes a square icon. SRC_ATOP tints it to textColor.
            drawable.setBounds(new Rect(cx / 2, cx / 2, cx * 3 / 2, cx * 3 / 2));
            drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            drawable.draw(canvas);
        } else {
            Rect rect = new Rect();

            char[] cc = {c};
            paint.getTextBounds(cc, 0, 1, rect);
            // drawText positions text by its baseline, so a baseline at (height + glyph height) /
            // 2 centers the glyph's bounds vertically.
            float cy = (height + rect.height()) / 2.0f;
            canvas.drawText(cc, 0, 1, width / 2.0f, cy, paint);
        }
    }

    private static void drawFavicon(Canvas canvas, Paint paint, int width, int height, Bitmap icon) {
        int w = icon.getWidth();
        int h = icon.getHeight();

        // The longest favicon side is scaled to width / 2.8 * 1.2, about 43% of the width. For
        // width 96, a 16x16 favicon becomes 41x41 and is offset by 27 on each axis.
        int size = (int) (width / 2.8f * 1.2f);
        float scale = (float) size / Math.max(w, h);
        w = (int) (w * scale);
        h = (int) (h * scale);
        Rect rect = new Rect(0, 0, w, h);
        rect.offset((width - w) / 2, (height - h) / 2);
        canvas.drawBitmap(icon, null, rect, paint);
    }

    private static void drawCircle(Canvas canvas, Paint paint, int width, int height) {
        final float cx = width / 2.0f;
        final float cy = height / 2.0f;
        paint.setColor(0xffffffff);
        // A radius of width / 2.8 makes the circle span about 71% of the width.
        canvas.drawCircle(cx, cy, width / 2.8f, paint);
    }

    /**
     * Returns null when no site name can be extracted. RGB_565 has no alpha, so the result is
     * opaque.
     */
    private static Bitmap renderIcon(int width, int height, Bitmap favIcon, String url) {
        String host = extractSiteName(url);
        if (TextUtils.isEmpty(host)) return null; // invalid url

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int bgcolor;
        // Even styles that never draw the favicon take their background color from it when one is
        // supplied.
        if (favIcon != null) bgcolor = BitmapUtils.findDominantColorOfBitmap(favIcon, true);
        else {
            // The remainder lies between -(length-1) and length-1, so its absolute value is a
            // valid index even for negative hash codes.
            int colorIndex = Math.abs(url.hashCode() % colors.length);
            bgcolor = colors[colorIndex];
        }
        fillBackground(canvas, paint, bgcolor);

        if (style.shouldDrawCircle()) drawCircle(canvas, paint, width, height);

        // With a circle, the letter is drawn in the background color on the white circle; without
        // one, it is white on the background.
        if (style.preferFavIcon() && favIcon != null) {
            drawFavicon(canvas, paint, width, height, favIcon);
        } else drawLetter(canvas, paint, width, height, host, style.shouldDrawCircle() ? bgcolor : Color.WHITE);

        return bitmap;
    }

    /**
     * ARGB_8888 keeps the corners outside the clip transparent, and the white fill shows through
     * any transparent parts of src. Returns null for a null src.
     */
    public static Bitmap createRoundedIcon(int width, int height, Bitmap src) {
        if (src == null) return null;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF rect = new RectF(0.0f, 0.0f, width, height);

        rect.offset(0, 0);

        Path path = new Path();
        // The radius is a fifth of the shorter side, using integer division: 192x192 gives 38.
        float radius = width > height ? height / 5 : width / 5;

        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        fillBackground(canvas, paint, Color.WHITE);

        canvas.drawBitmap(src, null, rect, paint);

        return bitmap;
    }

    public static Bitmap renderLetterIcon(int width, int height, String url) {
        return renderIcon(width, height, null, url);
    }

    /**
     * A recycled stored favicon is treated as absent, which leaves a letter placeholder on a
     * palette background.
     */
    public static Bitmap renderWithStoredFavicon(int width, int height, String url) {
        Bitmap favIcon = WebpageFaviconStore.getInstance().loadFavicon(url);
        if (favIcon != null && favIcon.isRecycled()) favIcon = null;
        return renderIcon(width, height, favIcon, url);
    }

    public static Bitmap createIcon(int width, int height, String url) {
        return createSiteIcon(null, width, height, url);
    }

    /**
     * Throws for a non-positive size. Redirect-host URLs skip IconLoader and go straight to the
     * placeholder; other URLs use the placeholder only when IconLoader returns null.
     */
    public static Bitmap createSiteIcon(BaseGridItem item, int width, int height, String url) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("w:" + width + ", h:" + height);

        Bitmap bitmap;
        String key = DrarinoUrlUtils.getOriginalUrl(url);
        if (DrarinoUrlUtils.isRedirectHost(key)) {
            bitmap = renderWithStoredFavicon(width, height, key);
        } else {
            bitmap = IconLoader.getInstance().loadIconWithInfo(item, width, height, url);
            if (bitmap == null) bitmap = renderWithStoredFavicon(width, height, key);
        }

        if (bitmap == null) return null;
        // The unrounded bitmap is recycled right after rounding, so only roundedIcon may be used
        // afterwards.
        Bitmap roundedIcon = BitmapEffectProvider.roundCorners(resources, bitmap, width, height, cornerRadius);
        bitmap.recycle();
        return roundedIcon;
    }
}
