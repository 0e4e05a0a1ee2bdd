/*
 * Shows the end-user agreement from a raw HTML resource and hands the user's choice back. Back
 * pops the fragment stack, and accept calls the hosting activity through the Listener interface,
 * which the activity is expected to implement.
 */
package com.opera.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;

import java.io.InputStream;

public class OperaStartEULAFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_button) {
            getFragmentManager().popBackStackImmediate(); // go back
        } else if (id == R.id.accept_button) {
            Listener listener;
            // The cast below throws ClassCastException if the activity lacks Listener, since
            // asserts are normally disabled at runtime on Android.
            assert getActivity() instanceof Listener; // activity should implement this interface
            listener = (Listener) getActivity();
            listener.onEulaAccepted();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.opera_start_eula_fragment, container, false);
        view.findViewById(R.id.back_button).setOnClickListener(this);
        view.findViewById(R.id.accept_button).setOnClickListener(this);
        TextView eulaTextView = (TextView) view.findViewById(R.id.eula);

        String eulaText;
        InputStream inputStream = null;
        // Any failure while reading leaves the eula view without text, and the finally block still
        // closes the stream.
        try {
            inputStream = getResources().openRawResource(R.raw.eula);
            // The buffer is sized by available() and filled with a single read, and new String
            // decodes it with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            eulaText = new String(buffer);
            // Html.fromHtml turns the markup into styled text for the TextView.
            eulaTextView.setText(Html.fromHtml(eulaText));
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        return view;
    }

    public interface Listener {
      void onEulaAccepted();
    }
}
