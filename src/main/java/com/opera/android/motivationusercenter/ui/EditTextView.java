/*
 * Draws a fixed-length code entry: a row of maxLength cells shown as underlines, with each typed
 * character centered above its cell's line. The view sizes itself from the cell width and spacing
 * rather than the layout spec. Text is cut to maxLength, the caret is held at the end, and the
 * selection action mode is blocked. initialize must run defaults, then attributes, then the cell
 * array, then paints, in that order. onSizeChanged must run before onDraw, because it fills the
 * cell geometry and background bounds that onDraw reads.
 */
package com.opera.android.motivationusercenter.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeEditText;

public class EditTextView extends NightModeEditText {

    private Paint borderPaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    /**
     * Background rectangle, rebuilt from the reported view size on each size change.
     */
    private RectF bounds;

    private float density;

    /**
     * One entry per character slot, filled by layoutCells and read by onDraw.
     */
    private CellBounds[] cells;

    private int viewHeight;
    private int viewWidth;

    /**
     * background
     */
    private int backgroundColor;

    /**
     * bottom line
     */
    private float strokeWidth;

    private float cellWidth;
    private float cellSpacing;
    /**
     * Fixed measured height (50dp by default), separate from viewHeight, which holds the size the
     * system reports.
     */
    private float height;
    private int maxLength;
    private int borderColor;

    private int textColor;
    private float textSize;

    /**
     * Distance from the view's bottom edge up to the text baseline.
     */
    private float textBaselineOffset;

    /**
     * Number of characters drawn; onTextChanged keeps it at or below maxLength.
     */
    private int textLength;

    public EditTextView(Context context) {
        super(context);
        initialize(null);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    /**
     * setDefaults must come first because readAttributes uses the current values as fallbacks. The
     * cell array and paints are built last so they pick up the final maxLength, colors and size.
     */
    private void initialize(AttributeSet attrs) {
        density = getContext().getResources().getDisplayMetrics().density;
        setDefaults();
        readAttributes(attrs);
        updateHintHighlight();
        initPaints();
    }

    private void updateHintHighlight() {
        // Only allocates the slots; the entries stay null until layoutCells runs from
        // onSizeChanged.
        cells = new CellBounds[maxLength];
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);

        setCursorVisible(true);

        // 禁用复制、粘贴等操作
        setLongClickable(true);
        // Returning false from onCreateActionMode cancels the action mode, so no selection menu is
        // ever shown.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Whenever the selection collapses to a caret, the caret is moved to the end, so input is
        // only ever appended or deleted at the end.
        if (selStart == selEnd) {
            setSelection(getText().length());
        }
    }

    private void readAttributes(AttributeSet attrs) {
        // Absent attributes keep the defaults. A null attrs reads nothing, leaving every default
        // in place.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EditTextView);
        try {
            borderColor = typedArray.getColor(4, borderColor);
            maxLength = typedArray.getInt(1, maxLength);
            textColor = typedArray.getInt(2, textColor);
            textSize = typedArray.getDimension(3, textSize);
            backgroundColor = typedArray.getColor(0, backgroundColor);
        } finally {
            typedArray.recycle();
        }
    }

    private void setDefaults() {
        strokeWidth = 1 * density;

        cellWidth = 60 * density;
        cellSpacing = 20 * density;
        textSize = 24 * density;

        textBaselineOffset = 6 * density;

        borderColor = Color.parseColor("#DEDEDE");
        textColor = Color.parseColor("#333333");
        height = 50 * density;
        maxLength = 6;

        backgroundColor = Color.parseColor("#ffffff");
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // With the defaults at density 2, the width is (120 + 40) * 6 - 40 = 920 px, with no
        // trailing gap after the last cell.
        int realWidth = (int) ((cellWidth + cellSpacing) * maxLength - cellSpacing);
        // The superclass is given the computed width and fixed height, while the fields below keep
        // the reported size for drawing.
        super.onSizeChanged(realWidth, (int) this.height, oldWidth, oldHeight);
        viewHeight = height;
        viewWidth = width;
        updateBounds();
        layoutCells();
    }

    private void updateBounds() {
        bounds = new RectF(0, 0, viewWidth, viewHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size from the spec is replaced, so the view is always (cellWidth +
        // cellSpacing) * maxLength - cellSpacing wide and height tall.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int realWidth = (int) ((cellWidth + cellSpacing) * maxLength - cellSpacing);
        setMeasuredDimension(realWidth, (int) height);
    }

    private void layoutCells() {
        for (int i = 0; i < maxLength; i++) {
            cells[i] = createCell(i, cellWidth);
        }
    }

    private CellBounds createCell(int row, float cellSize) {
        // Cell i starts i steps of width plus spacing from the left; at density 1, cell 2 spans
        // 160 to 220.
        float left = row * (cellSize + cellSpacing);
        // Top and bottom are both the view height, so each cell is a horizontal line along the
        // bottom edge.
        float top = viewHeight;
        float right = left + cellSize;
        float bottom = top;

        return new CellBounds(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(bounds, backgroundPaint);
        // Every cell gets its underline, including empty ones; characters are then drawn only for
        // the first textLength cells.
        for (int i = 0; i < cells.length; i++) {
            CellBounds cellBounds = cells[i];

            float left = cellBounds.getLeft();
            float top = cellBounds.getTop();
            float right = cellBounds.getRight();
            float bottom = cellBounds.getBottom();

            drawLine(left, top, right, bottom, canvas);
        }

        for (int i = 0; i < textLength; i++) {
            drawCharacter(cells[i].getLeft(), cells[i].getRight(), getText().toString().charAt(i), canvas);
        }
    }

    private void drawLine(float left, float bottom, float right, float top, Canvas canvas) {
        canvas.drawLine(left, bottom, right, top, borderPaint);
    }

    private void drawCharacter(float left, float right, Character character, Canvas canvas) {
        // Midpoint of the cell; with the paint centered, the glyph is centered on this x.
        float pos = left + (right - left) / 2.0f;
        float yy = this.viewHeight - this.textBaselineOffset;
        canvas.drawText(String.valueOf(character), pos, yy, textPaint);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        textLength = text.toString().length();

        Editable editable = getText();
        int len = editable.length();
        // Longer text, such as a 7-character paste with maxLength 6, is cut to its first 6
        // characters.
        if (len > maxLength){
            setText(editable.subSequence(0, maxLength));
            textLength = maxLength;
        }
    }

    /**
     * Holder for one cell's endpoints; top and bottom are equal, so it describes a line segment
     * rather than a box.
     */
    class CellBounds {
        float left;
        float top;
        float right;
        float bottom;

        public CellBounds(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getRight() {
            return right;
        }

        public float getBottom() {
            return bottom;
        }
    }
}
