/*
 * Builds the first-run welcome screen: a welcome line containing the app name, and an info
 * paragraph whose _EULA_LINK_ placeholder becomes a colored clickable link. Tapping the link posts
 * a ShowEulaOperation through EventDispatcher, while the continue button calls the hosting
 * activity's Listener. bindWelcomeText is static, so any view with the same ids can be bound
 * without the fragment.
 */
package com.opera.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;

public class OperaStartWelcomeFragment extends Fragment implements View.OnClickListener {
    public static void bindWelcomeText(View view) {
        // Welcome text
        String welcome = view.getResources().getString(R.string.generic_welcome,
                                                       view.getResources().getString(R.string.app_name_title));
        ((TextView) view.findViewById(R.id.welcome_text)).setText(welcome);

        // Info text
        String infoText = view.getResources().getString(R.string.start_info);
        String linkText = view.getResources().getString(R.string.start_info_eula_link_button);
        // The index is taken before the replace, so it marks where the link text begins in the new
        // string. For "Read _EULA_LINK_." it is 5, and the span covers 5 to 5 plus the link text
        // length. The placeholder must be present, since a -1 start is out of range for setSpan.
        int linkTextStart = infoText.lastIndexOf("_EULA_LINK_");
        infoText = infoText.replace("_EULA_LINK_", linkText);

        // Make it clickable
        Spannable spannable = new SpannableStringBuilder(infoText);
        int foregroundColor = view.getResources().getColor(R.color.opera_start_eula_link_text_color);
        spannable.setSpan(new EulaLinkSpan(foregroundColor), linkTextStart,
                          linkTextStart + linkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        TextView infoTextView = (TextView) view.findViewById(R.id.info_text);
        infoTextView.setText(spannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.continue_button) {
            Listener listener;
            // The cast below throws ClassCastException if the activity lacks Listener, since
            // asserts are normally disabled at runtime on Android.
            assert getActivity() instanceof Listener; // activity should implement this interface
            listener = (Listener) getActivity();
            listener.onContinueClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.opera_start_welcome_fragment, container, false);
        view.findViewById(R.id.continue_button).setOnClickListener(this);
        bindWelcomeText(view);

        return view;
    }

    /**
     * Draws the link in the given color and, when tapped, posts a request to show the agreement
     * instead of opening a URL.
     */
    static class EulaLinkSpan extends ClickableSpan {
      private final int color;

      public EulaLinkSpan(final int color) {
          this.color = color;
      }

      @Override
      public void onClick(View widget) {
          EventDispatcher.post(new ShowEulaOperation());
      }

      @Override
      public void updateDrawState(TextPaint dstPaint) {
          // Only the color is set and super.updateDrawState is not called, so the default link
          // underline is not applied.
          dstPaint.setColor(color);
      }
    }

    public interface Listener {
      void onContinueClicked();
    }

    /**
     * Empty marker; its type alone tells subscribers to show the agreement.
     */
    static class ShowEulaOperation {
    }
}
