/*
 * Feedback form screen: the user picks a category, writes a description and an optional contact,
 * and submits through FeedbackManager. Both required fields are checked before sending, and each
 * has a visible error cue. The submit button stays disabled until a result arrives. Results come
 * back as FeedbackSendEvent through the thread event handler, which is registered only between
 * onResume and onPause. They are shown in a dialog whose buttons reset the form and may close the
 * screen. Touch listeners let a description field whose text overflows scroll inside the outer
 * scroll view.
 */
package com.opera.android.feedback;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.ThreadEventDispatcher;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.settings.CloseSettingsViewEvent;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.drarino.browser.R;

public class FeedbackFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds "1", "2" or "3" for the chosen radio button and is sent as the category parameter;
     * empty means nothing is chosen, which blocks submission.
     */
    String category = "";
    LinearLayout rootView;
    TextView descriptionView;
    /**
     * The original hint color and text are captured in onCreateView so restoreHint can undo the
     * error cue set by showEmptyError.
     */
    private ColorStateList hintColors;
    private CharSequence hintText;
    private final FeedbackFragment$ThreadEventHandler eventHandler = new FeedbackFragment$ThreadEventHandler(this);

    private String deviceInfo = "";
    OperaDialog dialog;
    /**
     * Wall-clock time of the last onResume; the handler ignores send events with an older
     * timestamp.
     */
    long resumeTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TextView title;

        rootView = (LinearLayout)(inflater.inflate(R.layout.drarino_fragment, container, false));
        // The feedback form is inflated into the content container of the shared fragment frame.
        inflater.inflate(R.layout.activity_drarino_feedback_main, (FrameLayout)(rootView.findViewById(R.id.fragment_content)));

        title = (TextView)(rootView.findViewById(R.id.fragment_title_text));
        title.setText(getResources().getString(R.string.feedback_title));
        rootView.findViewById(R.id.fragment_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(v.getId() == R.id.fragment_back_button) {
                    IMEController.hideKeyboard(rootView);
                    // The dialog is dismissed before the pop so it does not outlive the fragment.
                    if(dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });

        descriptionView = (TextView)rootView.findViewById(R.id.feedback_description);
        hintColors = descriptionView.getHintTextColors();
        hintText = descriptionView.getHint();
        // Tapping or focusing the description clears the empty-field error cue.
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreHint();
            }
        });
        descriptionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    restoreHint();
                }
            }
        });

        rootView.findViewById(R.id.submit).setOnClickListener(this);

        RadioGroup categoryView = (RadioGroup)rootView.findViewById(R.id.feedback_category);
        categoryView.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == rootView.findViewById(R.id.feedback_bug_report).getId()) {
                            category = "1";
                        }
                        else if (checkedId == rootView.findViewById(R.id.feedback_advise).getId()) {
                            category = "2";
                        }
                        else if (checkedId == rootView.findViewById(R.id.feedback_complishment).getId()) {
                            category = "3";
                        }

                        // Any choice hides the "pick a category" cue shown by onClick; reset's
                        // clearCheck also lands here with no match and hides it too.
                        setCategoryTitleVisible(false);
                    }
                }
        );


        // Deal with the scroll view and editor contact

        rootView.findViewById(R.id.feedback_scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the outer scroll view hand interception back to it, undoing the block
                // set by the description's own listener.
                if (isTextClipped(descriptionView)) {
                    descriptionView.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        descriptionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView tv = (TextView) v;
                if (isTextClipped(tv)) {
                    // While the text overflows, the parent must not take the gesture, so the field
                    // can scroll its own lines; returning false keeps normal handling.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregistered while paused, so a result posted during that time is not shown; onResume
        // registers again.
        ThreadEventDispatcher.unregister(eventHandler);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enabled here so a button left in the sending state is usable again after returning to
        // the screen.
        setSubmitState(true);

        // The connection type is captured on each resume and sent with the next submission.
        String info = String.valueOf(DeviceInfoUtils.getConnectionType(rootView.getContext()));

        deviceInfo = (info != null)?info:"";
        resumeTime = System.currentTimeMillis();

        ThreadEventDispatcher.register(eventHandler);
    }

    @Override
    public void onClick(View v) {
        String description = "";
        String contact = "";

        if (v.getId() != R.id.submit)
            return;

        description = String.valueOf(descriptionView.getText());
        // Both checks run before the return so both error cues can show at once.
        if (TextUtils.isEmpty(description)) {
            showEmptyError();

            View descriptionTitle = rootView.findViewById(R.id.feedback_desp_title);
            // Scrolls to the bottom of the description title, which brings the field and its error
            // hint into view.
            final int y = descriptionTitle.getBottom();
            ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.feedback_scrollview);
            scrollView.smoothScrollTo(0, y);
        }

        if (TextUtils.isEmpty(category)) {
            setCategoryTitleVisible(true);
        }

        if (TextUtils.isEmpty(description) || TextUtils.isEmpty(category)) {
            return;
        }

        contact = String.valueOf(((TextView) rootView.findViewById(R.id.feedback_contact)).getText());
        // Disabled until showResultDialog runs or the fragment resumes, so repeated clicks do not
        // send the form again meanwhile.
        setSubmitState(false);

        FeedbackManager manager = FeedbackManager.getInstance();

        // The timestamp is the click time; the handler compares it with resumeTime.
        manager.submit(
                category,
                description,
                contact,
                deviceInfo,
                System.currentTimeMillis()
        );
    }

    final void setCategoryTitleVisible(boolean visible) {
        TextView title = (TextView)rootView.findViewById(R.id.feedback_category_title);
        ViewGroup.LayoutParams params = title.getLayoutParams();
        // The title is collapsed to zero height rather than hidden, so it keeps its place in the
        // layout.
        params.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        title.setLayoutParams(params);
    }

    private void setSubmitState(boolean en) {
        TextView submitButton = (TextView)rootView.findViewById(R.id.submit);

        submitButton.setEnabled(en);
        submitButton.setBackgroundResource(en ? R.drawable.blue_button : R.drawable.button);
        submitButton.setText(
                en? R.string.feedback_submit: R.string.feedback_submiting
        );
    }

    private void showEmptyError() {
        ColorStateList colors;
        colors = getResources().getColorStateList(R.color.feedback_error_cue);

        descriptionView.setHint(R.string.feedback_empty_desp);
        descriptionView.setHintTextColor(colors);
    }

    final void restoreHint() {
        descriptionView.setHint(hintText);
        descriptionView.setHintTextColor(hintColors);
    }

    final void reset() {
        descriptionView.setText("");
        RadioGroup group = (RadioGroup)rootView.findViewById(R.id.feedback_category);
        // clearCheck reports no selection to the listener, which matches no button and leaves
        // category unchanged, so category is cleared explicitly.
        group.clearCheck();
        category = "";
    }

    private boolean isTextClipped(TextView view) {
        // Example: a height of 200 with 10 padding top and bottom leaves 180; 5 lines of 40 give
        // 200, which exceeds it, so the text counts as clipped.
        int visibleHeight = view.getHeight() - view.getPaddingBottom() - view.getPaddingTop();
        int textHeight = view.getLineHeight() * view.getLineCount();

        return (textHeight > visibleHeight);
    }

    void showResultDialog(boolean success) {
        // A result that arrives while a dialog is still open is dropped.
        if (dialog != null && dialog.isShowing())
            return;

        dialog = new OperaDialog(rootView.getContext());

        dialog.setMessage(
                success ?
                R.string.feedback_submit_success_content :
                R.string.feedback_submit_fail_content
        );

        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Either button clears the form; the positive one also leaves the screen and posts
                // CloseSettingsViewEvent.
                reset();

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if (isVisible())
                        getFragmentManager().popBackStackImmediate();

                    EventDispatcher.post(new CloseSettingsViewEvent());
                }
            }
        };

        dialog.setPositiveButton(
                success ?
                        R.string.feedback_back :
                        R.string.feedback_submit_fail_confirm,
                listener
        );

        // Only a successful send offers a second button, which just resets the form for another
        // entry.
        if (success)
            dialog.setNegativeButton(R.string.feedback_edit_another, listener);

        dialog.show();
        dialog.refreshLayout();

        // Ends the sending state started in onClick.
        setSubmitState(true);
    }
}
