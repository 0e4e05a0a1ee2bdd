package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.DrarinoEULAFragment;

/**
 * The agreement pages that the about settings, the start screen and the user center open: the
 * user agreement (Normal) or the privacy policy (Privacy), each read from its raw text that the
 * app ships. The page kind is kept in the arguments under "type".
 */
public class ContentPages extends DrarinoEULAFragment {

    public enum ContentPage {
        Normal, Privacy
    }

    public ContentPages() {
    }

    public ContentPages(ContentPage page) {
        Bundle args = new Bundle();
        args.putSerializable("type", page);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (isPrivacy()) {
            ((TextView) root.findViewById(R.id.fragment_title_text)).setText(R.string.content_page_privacy);
        }
        return root;
    }

    @Override
    protected int getTextResource() {
        return isPrivacy() ? R.raw.privacy : super.getTextResource();
    }

    private boolean isPrivacy() {
        return getArguments() != null && getArguments().getSerializable("type") == ContentPage.Privacy;
    }
}
