/*
 * Shows the user agreement as a fragment page. A shared frame layout gets the agreement layout in
 * its content area, and its back button pops the fragment back stack. The text comes from a raw
 * HTML resource chosen by getTextResource, which subclasses can override to show a different
 * document.
 */
package com.opera.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.utilities.IOUtils;
import com.drarino.browser.R;

import java.io.InputStream;

public class DrarinoEULAFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The frame is inflated without attaching, and the agreement layout is then inflated
        // straight into the frame's content slot.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.drarino_fragment, container, false);
        inflater.inflate(R.layout.opera_start_eula_fragment, (FrameLayout) root.findViewById(R
                .id.fragment_content));
        ((ViewGroup) root.findViewById(R.id.back_button).getParent()).setVisibility(View.GONE);
        // Only the fragment's own back button leaves the page, by popping the back stack.
        root.findViewById(R.id.fragment_back_button).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.fragment_back_button) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        TextView eula = (TextView) root.findViewById(R.id.eula);
        InputStream eulaInputStream = null;
        try {
            // The buffer is sized by available() and filled with a single read. Any failure is
            // swallowed, and the text view keeps whatever text it already had.
            eulaInputStream = getResources().openRawResource(getTextResource());
            byte[] buffer = new byte[eulaInputStream.available()];
            eulaInputStream.read(buffer);
            // new String(buffer) decodes with the platform default charset before Html.fromHtml
            // turns the markup into styled text.
            eula.setText(Html.fromHtml(new String(buffer)));
        } catch (Exception ignore) {
        } finally {
            IOUtils.closeQuietly(eulaInputStream);
        }
        ((TextView) root.findViewById(R.id.fragment_title_text)).setText(getResources().getString
                (R.string.settings_eula_button));
        return root;
    }

    /** The raw resource that the page shows: the user agreement. */
    protected int getTextResource() {
        return R.raw.eula;
    }
}
