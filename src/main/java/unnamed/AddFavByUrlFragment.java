/*
 * Shows a popup where the user types a URL to add as a favorite, with a suggestion popup filtered
 * by the typed text. onCreateView wires the action button, the text watcher and the Enter/Done
 * key. onViewCreated then switches the window to ADJUST_NOTHING, focuses the input, shows the
 * keyboard and creates the SuggestionPopup. saveUrl validates and normalizes the URL, stores the
 * favorite, closes the popup and runs the onAdded callback. close undoes the keyboard changes
 * before the base close runs.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import com.opera.android.autocomplete.Suggestion;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

public class AddFavByUrlFragment extends PopupFragment {

    private SuggestionPopup suggestions;
    private AddFavAdapter source;

    /**
     * Optional callback run after a favorite is saved and the popup has closed; null skips it.
     */
    private Runnable onAdded;

    private EditText urlInput;
    /**
     * Window keyboard mode in effect before this popup opened, captured in onViewCreated and put
     * back by close.
     */
    private IMEController.KeyboardMode keyboardMode;

    AddFavByUrlFragment(AddFavAdapter source, Runnable onAdded) {
        this.onAdded = onAdded;
        this.source = source;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.add_fav_by_url_fragment,
                container, false);

        // A click landing on the root view itself dismisses the popup.
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        urlInput = (EditText) ret.findViewById(R.id.url_input);

        final TextView action = (TextView) ret.findViewById(R.id.action);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUrl();
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The one button both cancels and adds: empty text shows the cancel label, and
                // saveUrl closes on empty text.
                boolean isTextEmpty = TextUtils.isEmpty(s);
                action.setText(isTextEmpty ? R.string.cancel_button : R.string.favorite_plus_title);

                // The suggestion popup is shown while there is text and hidden once it is cleared;
                // filtering runs with the current text either way.
                updateSuggestions(!isTextEmpty);
                suggestions.filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME Done action, which comes with no key event, or a hardware Enter
                // on key release only, so a single press does not save twice on down and up;
                // returning true consumes the event.
                if ((event == null && actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP)) {
                    saveUrl();
                    return true;
                }

                return false;
            }
        });

        return ret;
    }

    private void saveUrl() {
        String url = urlInput.getText().toString();
        if (TextUtils.isEmpty(url)) { // cancel current operation
            close();
        } else if (!UrlUtils.isWebUrl(url)) {
            // The popup stays open after an invalid URL so the user can correct it.
            OpThemedToast.makeText(getActivity(), R.string.tooltip_invalid_url,
                    0).show();
        } else { // ok to save
            if (url.indexOf("://") == -1) { // protocol prefix not present
                url = "http://" + url;
            }
            Suggestion suggestion = suggestions.getSuggestion();
            // NOTE: use domain name as default title if match failed
            String title;
            if (suggestion != null && suggestion.getUrl().equals(url)) {
                title = suggestion.getTitle();
            } else {
                title = DrarinoUtils.Text.nullToEmpty(Uri.parse(url).getHost());
            }

            final int id = FavoriteManager.getInstance().addFavorite(title,
                    url, (String) null);
            // The id returned by addFavorite is passed on to NotificationManager2.
            NotificationManager2.getInstance().addNotificationId(id);

            OpThemedToast.makeText(getActivity(), R.string.tooltip_added_to_speed_dial,
                    0).show();

            // This page leaves the back stack first, so onAdded's pop takes the add page under it.
            close();
            if (onAdded != null) {
                onAdded.run();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The current mode is saved before being overridden so that close can restore it.
        keyboardMode = IMEController.getKeyboardMode();
        IMEController.setKeyboardMode(getActivity().getWindow(), IMEController.KeyboardMode.ADJUST_NOTHING);
        urlInput.requestFocus();
        IMEController.showKeyboard(urlInput);

        // The popup draws its suggestions from the adapter passed in and is tied to the URL input.
        suggestions = new SuggestionPopup(getActivity(), source, urlInput);
    }

    @Override
    public void close() {
        // The keyboard is hidden and the window mode restored before super.close runs.
        IMEController.hideKeyboard(urlInput);
        IMEController.restoreKeyboardMode(getActivity().getWindow(), keyboardMode);
        suggestions.hide();
        super.close();
    }

    private void updateSuggestions(boolean shouldShow) {
        if (shouldShow) {
            suggestions.show(urlInput);
        } else {
            suggestions.hide();
        }
    }
}
