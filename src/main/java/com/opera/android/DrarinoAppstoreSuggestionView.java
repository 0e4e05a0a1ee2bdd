/*
 * Renders app-store suggestions as list rows. The static createView picks the row class from the
 * suggestion's source type. bind fills the icon, title, info and status lines and the action
 * button. setTitle and setTextWithHighlight turn <em>-tagged text into bold coloured spans.
 * onClick sets the suggestion's description according to which child was tapped, then hands the
 * click to the superclass. The nested ActionButton maps a download state to a label, icon, enabled
 * flag and background level, and getViewType2 gives each source type a view-type number.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingsManager;

import unnamed.AbstractSuggestionView;
import unnamed.AppStoreSuggestion;
import unnamed.AppstoreDownloadSuggestionView;
import com.opera.android.autocomplete.Suggestion;
import unnamed.SuggestionView;

public class DrarinoAppstoreSuggestionView extends AbstractSuggestionView
{
    /**
     * The suggestion is cast to AppStoreSuggestion before the switch, so any other suggestion kind
     * fails with a ClassCastException. APP sources get the download view and READ sources get this
     * class. Any other source throws RuntimeException.
     */
    public static SuggestionView createView(Context context, Suggestion sug) {
        AppStoreSuggestion.SourceType type = ((AppStoreSuggestion) sug).getSource();
        switch (type) {
        case APP:
        case APP_ON_SEARCHVIEW:
            return new AppstoreDownloadSuggestionView(context);
        case READ:
        case READ_ON_SEARCHVIEW:
            return new DrarinoAppstoreSuggestionView(context);
        default:
            throw new RuntimeException("Got invalid ChannelType for app store");
        }
    }

    public DrarinoAppstoreSuggestionView(Context context)
    {
        super(context);
        // The layout is inflated into this view itself, so the findViewById calls in bind and
        // setTitle resolve against it. AbsListView.LayoutParams give a full-width row whose height
        // wraps its content.
        inflate(context, R.layout.app_store_suggestion_view, this);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void bind(Suggestion.SuggestionClickListener clickListener, Suggestion sug, boolean nightMode)
    {
        // The superclass binding runs first, and the source-specific setup below is layered on top
        // of it.
        super.bind(clickListener, sug, nightMode);
        AppStoreSuggestion appSug = (AppStoreSuggestion) sug;

        // icon
        ImageView icon = (ImageView) findViewById(R.id.icon);
        Bitmap iconBitmap = appSug.getIcon();
        // A suggestion with no loaded bitmap falls back to a bundled drawable chosen by source
        // type.
        if (iconBitmap != null) {
            icon.setImageBitmap(iconBitmap);
        } else {
            icon.setImageResource(getDefaultIcon(appSug, nightMode));
        }

        // title
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(appSug.getTitle());
        name.setTextColor(getTitleColor(nightMode));

        // fill text
        TextView info = (TextView) findViewById(R.id.info);
        CharSequence fillTxt = appSug.getFillText();
        // GONE rather than INVISIBLE, so an empty fill text takes no space and the row shrinks.
        if (!TextUtils.isEmpty(fillTxt)) {
            info.setVisibility(View.VISIBLE);
            info.setText(fillTxt);
            info.setTextColor(getUrlColor(nightMode));
        } else {
            info.setVisibility(View.GONE);
        }

        TextView status = (TextView) findViewById(R.id.status);
        // The status line shows the suggestion's icon URL text and is hidden the same way when
        // that text is empty.
        CharSequence iconUrl = appSug.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            status.setVisibility(View.VISIBLE);
            status.setText(iconUrl);
            status.setTextColor(getUrlColor(nightMode));
        } else {
            status.setVisibility(View.GONE);
        }

        // action button
        ActionButton button = (ActionButton) findViewById(R.id.action_button);

        // icon width & height
        int iconWidth = R.dimen.sug_app_icon_width;
        int iconHeight = R.dimen.sug_app_icon_height;
        // The icon width always uses the app width, while READ and READ_ON_SEARCHVIEW sources swap
        // in the read height. These are resource ids, converted to pixels below.
        switch (appSug.getSource()) {
            case READ:
            case READ_ON_SEARCHVIEW:
                iconHeight = R.dimen.sug_read_icon_height;
                break;
            default:
                break;
        }
        // The icon's existing params object is changed in place; no new LayoutParams object is
        // created.
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = this.getContext().getResources().getDimensionPixelSize(iconWidth);
        params.height = this.getContext().getResources().getDimensionPixelSize(iconHeight);

        // button text
        AppStoreSuggestion.DownloadState state = appSug.getState();
        // The button reflects the suggestion's download state, and its taps come back to this
        // view's onClick.
        button.setState(state);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // A tap on the action button puts the package name into the description, and any other
        // view restores the original description. The description is set before super.onClick, so
        // the superclass acts on the updated value.
        int id = v.getId();
        AppStoreSuggestion appSug = (AppStoreSuggestion) suggestion;
        if(id == R.id.action_button){
            appSug.setDescription(appSug.getPackageName());
        }else{
            appSug.setDescription(appSug.getOriginalDescription());
        }

        super.onClick(v);
    }

    /**
     * The nightMode argument is not used. READ sources get the read icon and every other source
     * gets the app icon.
     */
    protected static int getDefaultIcon(AppStoreSuggestion appSug, boolean nightMode)
    {
        switch (appSug.getSource()) {
            case READ:
            case READ_ON_SEARCHVIEW:
                return R.drawable.read_sug_default_icon;
            default:
                return R.drawable.app_sug_default_icon;
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        TextView titleView = (TextView) findViewById(R.id.name);
        // The highlight reads the suggestion's own title, not the title argument.
        // setTextWithHighlight ignores its pattern, so only <em> tags in the text decide what is
        // highlighted. READ sources also get the fill text in the info line highlighted the same
        // way.
        setTextWithHighlight(titleView, title, suggestion.getTitle());

        // for channel sug
        AppStoreSuggestion.SourceType type = ((AppStoreSuggestion) suggestion).getSource();
        if (type == AppStoreSuggestion.SourceType.READ  || type == AppStoreSuggestion.SourceType.READ_ON_SEARCHVIEW) {
            TextView descriptionView = (TextView) findViewById(R.id.info);
            setTextWithHighlight(descriptionView, title, suggestion.getFillText());
        }
    }

    @Override
    public void setTextWithHighlight(TextView view, CharSequence pattern, CharSequence txt)
    {
        // txt must not be null. Example: "a<em>bc</em>d<em>e</em>" becomes "abcde". The first pair
        // gives emStart 1 and emEnd 7, so the span is [1, 7-0-4) = [1,3), which covers "bc". The
        // second pair gives emStart 13 and emEnd 18 with offset 9, so the span is [4,5), which
        // covers "e".
        String original = txt.toString();
        int emStart = original.indexOf("<em>", 0);
        String replaceEmTag = original.replace("<em>", "")
                                      .replace("</em>", "");
        if (emStart >= 0) {
          // Separate <em></em> positions.
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            SpannableString str = new SpannableString(replaceEmTag);
            int color = R.color.drarino_suggestion_highlight_color;
            if (SettingsManager.getInstance().isNightMode()) {
                color = R.color.drarino_suggestion_highlight_color_night_mode;
            }
            ForegroundColorSpan fcSpan = new ForegroundColorSpan(getResources().getColor(color));
            int offset = 0;
            while (emStart != -1) {
                // The search for the closing tag starts just past "<em>". An opening tag with no
                // closing tag ends the loop: later text stays unstyled but still has its tags
                // removed.
                int emEnd = original.indexOf("</em>", emStart + 4);
                if (emEnd == -1) {
                    break;
                }
                // Fresh span objects are created for each pair because attaching the same span
                // object again would only move it to the new range.
                str.setSpan(new ForegroundColorSpan(fcSpan.getForegroundColor()), emStart - offset, emEnd - offset - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new StyleSpan(styleSpan.getStyle()), emStart - offset, emEnd - offset - 4, 0);
                emStart = original.indexOf("<em>", emEnd + 5);
                // Each <em></em> pair removes 9 characters (4 plus 5), so later original positions
                // shift left by 9 per pair already handled.
                offset += 9;
            }
            view.setText(str, TextView.BufferType.SPANNABLE);
        } else {
            view.setText(original);
        }
    }

    /**
     * A frame layout whose child TextView R.id.content carries the label. Its background
     * drawable's level selects the look for each state.
     */
    public static class ActionButton extends NightModeFrameLayout
    {

        public ActionButton(Context context)
        {
            super(context);
        }

        public ActionButton(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public ActionButton(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        public void setState(AppStoreSuggestion.DownloadState state) {
            int iconDrawable = 0;
            int textId;
            boolean enabled = true;
            int backgroundLevel = 0;

            // INVALID returns before anything is looked up, so the button keeps whatever it showed
            // before.
            if (state == AppStoreSuggestion.DownloadState.INVALID) {
                return;
            }

            TextView button = (TextView) findViewById(R.id.content);

            // NOT_START shows the download icon at level 1. DOWNLOADING is disabled at level 2.
            // DOWNLOADED and INSTALLED use level 3 without an icon. READ shows the read icon at
            // level 0. Other states fall back to the read label with no icon at level 0.
            switch (state) {
            case NOT_START:
                textId = R.string.downloads_title;
                iconDrawable = R.drawable.app_sug_download;
                backgroundLevel = 1;
                break;
            case DOWNLOADING:
                textId = R.string.drarino_download_notification_inprogress;
                enabled = false;
                backgroundLevel = 2;
                break;
            case DOWNLOADED:
                textId = R.string.plugin_button_install;
                backgroundLevel = 3;
                break;
            case INSTALLED:
                textId = R.string.download_open_button;
                backgroundLevel = 3;
                break;
            case READ:
                textId = R.string.read;
                iconDrawable = R.drawable.app_sug_read;
                backgroundLevel = 0;
                break;
            default:
                textId = R.string.read;
                break;
            }

            // Only DOWNLOADING clears enabled, and the flag is set on the frame, not on the inner
            // TextView.
            setEnabled(enabled);

            button.setText(textId);
            // An icon id of 0 clears any left drawable left over from an earlier state.
            button.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, 0, 0, 0);

            // A button without a background skips the level change; the text and icon are still
            // updated.
            Drawable background = getBackground();
            if (background != null) {
                background.setLevel(backgroundLevel);
            }
        }
    }

    /**
     * Returns 3 for READ sources and 2 for all other sources. A non-AppStoreSuggestion throws
     * RuntimeException before the cast.
     */
    public static int getViewType2(Suggestion sug) {
        if (!(sug instanceof AppStoreSuggestion)) {
            throw new RuntimeException("Got wrong suggestion type for AppstoreSuggestionView");
        }

        AppStoreSuggestion.SourceType type = ((AppStoreSuggestion) sug).getSource();
        switch (type) {
        case READ:
        case READ_ON_SEARCHVIEW:
            return 3;
        default:
            return 2;
        }
    }
}
