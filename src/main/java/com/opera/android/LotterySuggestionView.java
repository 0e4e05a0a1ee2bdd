/*
 * Displays a lottery draw result: title, phase, draw time, a machine number for the FC3D phase
 * type, a row of number balls and a data-source description. bind fills these from the item cast
 * to LotterySuggestion and makes the row clickable, and a click returns the item to the listener.
 * The same view can be bound again with a different split of lucky and secondary numbers, so
 * luckyBackgrounds lets each ball get back its first background after it was restyled as a
 * secondary ball.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.HighlightableSuggestionView;
import unnamed.JsonSuggestionItem;
import unnamed.LotterySuggestion;
import com.opera.android.autocomplete.Suggestion;

public class LotterySuggestionView extends HighlightableSuggestionView implements View.OnClickListener {
    private Suggestion.SuggestionClickListener listener;

    protected LotterySuggestion data;

    // Original ball backgrounds, keyed by child index, kept before the secondary style is applied.
    private final SparseArray<Drawable.ConstantState> luckyBackgrounds = new SparseArray<Drawable.ConstantState>();

    public LotterySuggestionView(Context context) {
        super(context);
    }

    public LotterySuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LotterySuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(final Suggestion.SuggestionClickListener listener, Suggestion data, boolean highlight) {
        this.listener = listener;
        this.data = (LotterySuggestion) data;
        bindTitle();
        String phase = this.data.getPhase();
        // The phase and draw time are inserted into formatted string resources rather than shown
        // raw.
        setTextAt(R.id.lottery_suggestion_phase, getResources().getString(R.string.enhanced_suggestion_lottery_phase, phase));
        String timeDraw = this.data.getTimeDraw();
        setTextAt(R.id.lottery_suggestion_timedraw, getResources().getString(R.string.enhanced_suggestion_lottery_timeDraw, timeDraw));

        final String phaseType = this.data.getPhaseType();
        if ("FC3D".equals(phaseType)) {
            String machineNumber = this.data.getSjh();
            setTextAt(R.id.lottery_suggestion_machine_number, getResources().getString(R.string.lottery_suggestion_machine_number, machineNumber));
        }

        fillLuckyNumbers();

        int resourceId = R.id.lottery_suggestion_datasource;
        bindDescription(resourceId);

        setOnClickListener(this);
    }

    /**
     *  Fills the number balls: lucky numbers first, then secondary numbers, and hides the remaining balls.
     */
    private void fillLuckyNumbers() {
        // set luckynumber
        final String[] luckyNumbers = this.data.getLuckyNumbers();
        final int luckyNumber_size = luckyNumbers.length;
        final ViewGroup luckyNumbersLayout = (ViewGroup) findViewById(R.id.lottery_suggestion_luckynumbers);
        for (int i = 0; i < luckyNumber_size; i++) {
            View viewChild = luckyNumbersLayout.getChildAt(i);
            // Lucky numbers beyond the number of ball children are not shown.
            if (viewChild == null) {
                // avoid exception, exit
                break;
            }

            final TextView tvBall = (TextView) viewChild.findViewById(R.id.lottery_luckynumber);
            if (tvBall != null) {
                tvBall.setVisibility(View.VISIBLE);
                tvBall.setText(luckyNumbers[i]);
                // Only a ball once used as a secondary ball has a saved entry, and restoring it
                // undoes the secondary background; a null saved state clears the background.
                if (luckyBackgrounds.indexOfKey(i) >= 0) {
                    Drawable.ConstantState state = luckyBackgrounds.get(i);
                    // newDrawable gives each ball its own drawable instance built from the shared
                    // state.
                    tvBall.setBackgroundDrawable(state != null ? state.newDrawable(getResources()) : null);
                }
            }
        }
        // set secondarynumbers
        final String[] secondaryNumbers = this.data.getSecondaryNumbers();
        // A null secondary array counts as zero numbers.
        final int secondaryNumber_size = (secondaryNumbers != null ? secondaryNumbers.length : 0);
        for (int i = 0; i < secondaryNumber_size; i++) {
            // Secondary balls continue right after the lucky ones. Example: 6 lucky and 1
            // secondary use children 0 to 6.
            View viewChild = luckyNumbersLayout.getChildAt(luckyNumber_size + i);
            if(viewChild == null){
                // avoid exception, exit
                break;
            }

            final TextView tvBall = (TextView) viewChild.findViewById(R.id.lottery_luckynumber);
            if (tvBall != null) {
                tvBall.setVisibility(View.VISIBLE);
                tvBall.setText(secondaryNumbers[i]);
                // The original background is saved only the first time an index is styled as
                // secondary, so a later pass does not save the secondary background over it.
                // Example: a first bind with 5 lucky and 2 secondary saves children 5 and 6; a
                // later bind with 6 lucky restores child 5 from that entry.
                if (luckyBackgrounds.indexOfKey(luckyNumber_size + i) < 0) {
                    Drawable bg = tvBall.getBackground();
                    luckyBackgrounds.put(luckyNumber_size + i, bg != null ? bg.getConstantState() : null);
                }
                tvBall.setBackgroundResource(R.drawable.lottery_suggestion_rear_luckynumber_round_bg);
            }
        }
        final int countShown = luckyNumber_size + secondaryNumber_size;
        final int child_size = luckyNumbersLayout.getChildCount();
        // Balls past the shown count are hidden, so showing fewer numbers than a previous bind
        // leaves no stale balls.
        if (countShown < child_size) {
            for (int i = countShown; i < child_size; i++) {
                View viewChild = luckyNumbersLayout.getChildAt(i);
                if(viewChild == null){
                    // avoid exception, exit
                    break;
                }
                View viewHide = viewChild.findViewById(R.id.lottery_luckynumber);
                if (viewHide != null) {
                    viewHide.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // With no listener bound, a click is ignored.
        if (listener != null) {
            listener.onSuggestionClick(data);
        }
    }

    @Override
    public JsonSuggestionItem getItem() {
        return data;
    }

    @Override
    public TextView getTitleView() {
        return (TextView)findViewById(R.id.lottery_suggestion_title);
    }

}
