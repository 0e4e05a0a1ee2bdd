/*
 * Draws a round control: a filled track disc, an optional progress arc, and either centred text or
 * an icon, with an optional badge near the top right. Colours come in day and night pairs chosen
 * by nightMode. nightMode is read at construction, refreshed on attach and changed through
 * setNightMode, which also re-tints the icon and badge. The view measures itself as a square twice
 * its size value, using dragSize while a drag tracked by ViewTouchTracer is under way and
 * normalSize otherwise. setDraggable must be called before the view is attached for the drag
 * tracker to be wired up.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ColorUtils;
import com.opera.android.utilities.ViewTouchTracer;

public class RingProgressView extends View implements NightModeListener {
    private Paint       paint;
    private RectF       progressBounds;

    private Drawable    icon;
    private Drawable    badge;
    private String      text = "";
    private float       progressAngle;

    private boolean     nightMode;

    private int         trackColorDay;
    private int         trackColorNight;
    private int         progressColorDay;
    private int         progressColorNight;

    /**
     * Radii in pixels: the view is 2 × size across, so the default of 60 gives 120 × 120.
     */
    private int         normalSize;
    private int         dragSize;
    private int         strokeWidth;
    /**
     * Gap between the disc edge and the outer edge of the progress stroke.
     */
    private int         strokeInset;

    private int         textSize;
    private int         textColorDay;
    private int         textColorNight;

    private boolean     showProgress = true;
    private boolean     showText;
    private boolean     showBadge;
    private boolean     draggable;

    private ColorStateList tintList;
    private final ViewTouchTracer dragTracker = new ViewTouchTracer();
    /**
     * Latches true once any drag starts; nothing here resets it.
     */
    private boolean     dragged;

    public RingProgressView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RingProgressView(Context context, AttributeSet attrs, int defaultAttributes) {
        super(context, attrs, defaultAttributes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressBounds = new RectF();

        nightMode = SettingsManager.getInstance().isNightMode();

        if( attrs != null ) {
            Resources.Theme theme = context.getTheme();
            TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.RingProgress, 0, 0);

            // Read by index from the RingProgress styleable; the night colours fall back to the
            // day ones when unset.
            normalSize         = a.getDimensionPixelSize(2, 60);
            dragSize           = a.getDimensionPixelSize(3, 60);
            strokeWidth        = a.getDimensionPixelSize(10, 15);
            strokeInset        = a.getDimensionPixelSize(7, 0);
            progressColorDay   = a.getColor(5,  0xFFFFFFFF);
            trackColorDay      = a.getColor(0,  0xE52598F9);
            textColorDay       = a.getColor(11, -1);
            progressColorNight = a.getColor(6,  progressColorDay);
            trackColorNight    = a.getColor(1,  trackColorDay);
            textColorNight     = a.getColor(12, textColorDay);
            textSize           = a.getDimensionPixelSize(13, 14);

            icon  = a.getDrawable(4);
            if( icon != null ) {
                // Bounds sit at the origin at intrinsic size; onDraw translates the canvas to
                // position the drawable.
                Rect bounds = new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                icon.setBounds(bounds);
            }

            badge = a.getDrawable(9);
            if( badge != null ) {
                Rect bounds = new Rect(0, 0, badge.getIntrinsicWidth(), badge.getIntrinsicHeight());
                badge.setBounds(bounds);
            }

            tintList = a.getColorStateList(8);

            a.recycle();

            // Tints the icon and badge for the night mode read above.
            applyTint();
        }

        // Preview values, used only in the layout editor.
        if( isInEditMode() ) {
            setProgress(0.4F);
            setShowText(true); setText("5");
        }

    }

    private void applyTint() {
        if( tintList != null ) {
            tintDrawable(tintList, icon);
            tintDrawable(tintList, badge);
        }
    }

    private void tintDrawable(ColorStateList list, Drawable drawable) {
        if( drawable != null ) {
            // Night mode picks the colour for nightModeState, and day mode the default state.
            // MULTIPLY scales the drawable's colours, so the white fallback leaves them unchanged.
            final int[] state = nightMode ? NightModeHelper.nightModeState : new int[0];
            drawable.setColorFilter(list.getColorForState(state, 0xFFFFFFFF), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setIconResource(int resId) {
        icon = getResources().getDrawable(resId);
        if( icon != null ) {
            // Tinted only if a tint list came from attributes.
            if( tintList != null ) tintDrawable(tintList, icon);

            Rect bounds = new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            icon.setBounds(bounds);
            // Text, when shown, replaces the icon, so a redraw is needed only when the icon is
            // visible.
            if( !showText ) invalidate();
        }
    }

    public void setText(String text) {
        this.text = text;
        if( showText ) invalidate();
    }

    public void setShowProgress(boolean progressEnabled) {
        if( showProgress != progressEnabled ) {
            showProgress = progressEnabled;
            invalidate();
        }
    }

    public void setShowText(boolean showText) {
        if( this.showText != showText ) {
            this.showText = showText;
            invalidate();
        }
    }

    public void setShowBadge(boolean showBadge) {
        if( this.showBadge != showBadge ) {
            this.showBadge = showBadge;
            invalidate();
        }
    }

    public void setTrackTint(ColorStateList list) {
        if( list != null ) {
            // The day colour comes from the default state, and the night colour from
            // nightModeState, falling back to the day colour.
            trackColorDay = list.getColorForState(new int[0], 0xE52598F9);
            trackColorNight = list.getColorForState(NightModeHelper.nightModeState, trackColorDay);
            invalidate();
        }
    }

    public void setProgress(float progress) {
        // Fraction of a full turn; for example, 0.25 sweeps 90 degrees.
        progressAngle = 360f * progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { updateSize(); }

    private void updateSize() {
        int size = isDragActive() ? dragSize : normalSize;
        setMeasuredDimension(2 * size, 2 * size);
    }

    private boolean isDragActive() { return draggable && dragTracker.isDragging(); }

    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public boolean isDragged() { return dragged; }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = isDragActive() ? dragSize : normalSize;

        int trackColor = nightMode ? trackColorNight : trackColorDay;
        // During a drag, the track colour is passed through ColorUtils.applyFactor with 0.8.
        paint.setColor(isDragActive() ? ColorUtils.applyFactor(trackColor, 0.8f) : trackColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size, size, size, paint);

        if( showProgress ) {
            paint.setColor(nightMode ? progressColorNight : progressColorDay);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // Half the stroke is added because a stroke straddles its path. With strokeWidth 15,
            // inset 0 and size 60, the arc's oval spans 7.5 to 112.5 and the stroke's outer edge
            // touches the disc.
            float insetValue = strokeInset + (float) strokeWidth / 2;
            progressBounds.set(insetValue, insetValue, 2 * size - insetValue, 2 * size - insetValue);
            // Starts at 12 o'clock (-90 degrees) and sweeps clockwise by progressAngle.
            canvas.drawArc(progressBounds, -90, progressAngle, false, paint);
        }

        float dx = 0, dy = 0;
        if( showText ) {
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(nightMode ? textColorNight : textColorDay);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits textSize/3 below the centre to roughly centre the glyphs
            // vertically; textSize 14 gives an offset of 4 through integer division.
            canvas.drawText(text, size, size + textSize / 3, paint);
        } else if( icon != null ) {
            // The translation that centres the icon is kept in dx and dy so that the badge step
            // can undo it.
            dx = size - icon.getIntrinsicWidth() / 2;
            dy = size - icon.getIntrinsicHeight() / 2;
            canvas.translate(dx, dy);
            icon.draw(canvas);
        }

        if( showBadge && badge != null ) {
            // Subtracting dx and dy cancels any icon translation, which puts the badge's top-left
            // at (5·size/4, size/4), for example (75, 15) for size 60.
            canvas.translate(5 * size / 4f - dx, (float) size / 4 - dy);
            badge.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Picks up night-mode changes made while the view was detached.
        if( !isInEditMode() ) setNightMode(SettingsManager.getInstance().isNightMode());

        // The tracker is wired up only if draggable was already set when the view attaches.
        if( draggable ) {
            dragTracker.setView(this);
            dragTracker.setOnDragListener(new ViewTouchTracer.OnDragListener() {
                @Override
                public void onDragStateChanged(boolean dragged) {
                    // Sets dragged only to true, so isDragged reports whether any drag has
                    // happened.
                    if( !RingProgressView.this.dragged && dragged ) RingProgressView.this.dragged = true;
                    // updateSize sets the measured size for the new drag state; then subclasses
                    // get onDragChanged, and the tracker is given the current position.
                    updateSize();
                    onDragChanged(dragged);
                    dragTracker.setPosition(getLeft(), getTop());
                }
            });
        }
    }

    protected void onDragChanged(boolean dragged) {}

    @Override
    public void setNightMode(boolean nightModeEnabled) {
        if( nightModeEnabled != nightMode) {
            nightMode = nightModeEnabled;
            applyTint();
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the tracker's reference to this view.
        if( draggable ) dragTracker.setView(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if( !draggable ) return super.dispatchTouchEvent(event);
        // The drag tracker sees each event first; when it consumes one, normal dispatch is
        // skipped.
        return dragTracker.handleTouchEvent(event) || super.dispatchTouchEvent(event);
    }
}
