/*
 * Full-screen tip fragment that shows one image with a close button. The image and tip id travel
 * in the fragment arguments, so an instance recreated by the framework rebuilds them in onCreate.
 * Tapping close or rotating into landscape pops the fragment manager's back stack. Detaching marks
 * the tip as shown through TipManager, so it is recorded however the tip went away.
 */
package com.opera.android.tip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarino.browser.R;

public class ModalTip extends Fragment {

    private int imageResId = 0;

    private int tipId;

    /**
     * Used by the framework when it restores the tip; the image and id come back from the
     * arguments in onCreate.
     */
    public ModalTip() {
    }

    public ModalTip(int imageResId, int tipId) {
        this.imageResId = imageResId;
        this.tipId = tipId;
        Bundle args = new Bundle();
        args.putInt("image_res_id", imageResId);
        args.putInt("tip_id", tipId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read back even when the constructor already set the fields, so both
        // creation paths end with the same values; the no-argument constructor sets no arguments
        // itself.
        imageResId = getArguments().getInt("image_res_id");
        tipId = getArguments().getInt("tip_id");
    }

    final void dismiss() {
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait changes leave the tip up; a change into landscape dismisses it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.modal_tip, container, false);
        ((ImageView)rootView.findViewById(R.id.tip_image)).setImageResource(imageResId);
        rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        TipManager.markTipShown(tipId);
        super.onDetach();
    }
}
