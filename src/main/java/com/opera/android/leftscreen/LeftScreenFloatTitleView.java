/*
 * A header row made of an icon, a title, a subtitle that carries an up or down arrow, and a
 * separate arrow view. setActive switches the row between its active and inactive looks: bold
 * title, up arrow and visible arrow view, or the reverse. The setters compare against what is
 * already shown and skip updates that would change nothing. All view fields are filled in
 * onFinishInflate, so they must not be called before inflation completes.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeRelativeLayout;

public class LeftScreenFloatTitleView extends NightModeRelativeLayout {
    /**
     * The arrow drawable last put on the subtitle; 0 means none yet, so the first setActive call
     * always sets one.
     */
    private int mHeadArrow = 0;
    private View mArrowView;
    private TextView mSubTitleView;
    private TextView mTitleView;

    public LeftScreenFloatTitleView(Context context) {
        super(context);
    }

    public LeftScreenFloatTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final Drawable getIcon() {
        // Index 0 of getCompoundDrawables is the left drawable, which is where setIcon places the
        // icon.
        return this.mTitleView.getCompoundDrawables()[0];
    }

    public final void setIcon(final Drawable icon) {
        // This is a reference comparison, so an equal but distinct Drawable is still applied.
        if (getIcon() != icon) {
            this.mTitleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    public final String getTitle() {
        return this.mTitleView.getText().toString();
    }

    public final void setTitles(final String title, final String subTitle) {
        // A null title compares unequal and is still passed to setText.
        if (!getTitle().equals(title)) {
            this.mTitleView.setText(title);
        }
        if (!getSubtitle().equals(subTitle)) {
            this.mSubTitleView.setText(subTitle);
        }
    }

    public final String getSubtitle() {
        return this.mSubTitleView.getText().toString();
    }

    public final void setActive(final boolean active) {
        int i = View.VISIBLE;
        // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL.
        this.mTitleView.setTypeface(null, active ? 1 : 0);
        final int fitleArrow = active ? R.drawable.discovery_float_cellheader_arrow_up : R.drawable.discovery_float_cellheader_arrow_down;
        // The drawable is reset only when the arrow direction changes; for example, calling
        // setActive(true) twice updates it once.
        if (this.mHeadArrow != fitleArrow) {
            this.mSubTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, fitleArrow, 0);
            this.mHeadArrow = fitleArrow;
        }
        final View view = this.mArrowView;
        if (!active) {
            // The arrow keeps its space when hidden.
            i = View.INVISIBLE;
        }
        view.setVisibility(i);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.mTitleView = (TextView) findViewById(R.id.discovery_float_title);
        final View findViewById = findViewById(R.id.discovery_float_date);
        // The date view is set to GONE, so it takes up no space in the row.
        findViewById.setVisibility(View.GONE);
        this.mSubTitleView = (TextView) findViewById(R.id.discovery_float_date_arrow);
        this.mArrowView = findViewById(R.id.discovery_float_title_arrow);
        // The arrow view starts hidden and appears only after setActive(true).
        this.mArrowView.setVisibility(View.INVISIBLE);
    }
}
