/*
 * Shows a drop-down list of autocomplete suggestions under an EditText. filter passes typed text
 * to AddFavSuggestionAdapter, and getSuggestion returns its first item. Clicking or choosing go on
 * a suggestion writes the suggestion's URL into the EditText with the cursor at the end. show and
 * hide only reposition, open or close the PopupWindow.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.ReflectUtils;
import com.tencent.mtt.R;

class SuggestionPopup {

    final EditText editText;
    private final View contentView;
    private final PopupWindow popupWindow;

    private AddFavSuggestionAdapter suggestionAdapter;

    SuggestionPopup(Context context, AddFavAdapter adapter, EditText editText) {
        contentView = createContentView(context);

        // Below Android M the popup fills the parent's height; from M on it wraps its content.
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
        // INPUT_METHOD_NEEDED keeps the soft keyboard available while the popup is open.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        ListView suggestionList = (ListView) contentView.findViewById(R.id.suggestion_list);
        suggestionAdapter = new AddFavSuggestionAdapter(new Suggestion.SuggestionClickListener() {
            @Override
            public void onSuggestionClick(Suggestion suggestion) {
                String url = suggestion.getUrl();
                setEditText(url);
            }

            @Override
            public void onSuggestionGo(Suggestion suggestion) {
                String url = suggestion.getUrl();
                setEditText(url);
            }

            // Requires a non-null URL. The selection is placed at the URL's length, so the cursor
            // ends after the text. editText is read at click time, so assigning it after the
            // adapter is built is enough.
            private void setEditText(String url) {
                Check.notNull(url);
                SuggestionPopup.this.editText.setText(url);
                SuggestionPopup.this.editText.setSelection(url.length());
            }
        }, adapter);
        suggestionList.setAdapter(suggestionAdapter);
        this.editText = editText;
    }

    void filter(String text) {
        suggestionAdapter.updateSuggestions(null, text, null);
    }

    Suggestion getSuggestion() {
        return suggestionAdapter.getFirstItem();
    }

    void show(View anchor) {
        // A popup already showing is only repositioned against the anchor; passing -1 keeps its
        // current width and height.
        if (popupWindow.isShowing()) {
            popupWindow.update(anchor, -1, -1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setOverlapAnchorCompat();
            }

            popupWindow.showAsDropDown(anchor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupWindow.update();
            }
        }
    }

    /**
     * Calls PopupWindow.setOverlapAnchor(false) through reflection, so the drop-down opens below
     * the anchor instead of over it.
     */
    private void setOverlapAnchorCompat() {
        final Class<?>[] params = new Class<?>[]{boolean.class};
        ReflectUtils.invokeMethod(popupWindow, "setOverlapAnchor", params, false);
    }

    void hide() {
        popupWindow.dismiss();
    }

    private View createContentView(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        return factory.inflate(R.layout.add_favorite_suggestion, null, false);
    }

}
