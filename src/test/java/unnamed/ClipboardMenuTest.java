package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press in the omnibox being edited offers the clipboard: "paste and go" opens it. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMenuTest {
    private final List<NavigationRequest> requests = new ArrayList<NavigationRequest>();

    @Subscribe
    public void onNavigation(NavigationRequest request) {
        requests.add(request);
    }

    @Test
    public void aLongPressOffersTheCopiedUrlWhichPasteAndGoOpens() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        EventDispatcher.register(this);
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, " http://example.com/copied "));
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        main.findViewById(R.id.url_field).performLongClick();
        AppStart.idle();

        View menu = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.clipboard_copy).getVisibility()); // the field is empty
        View pasteGo = menu.findViewById(R.id.clipboard_paste_go_or_search);
        assertTrue(pasteGo.isShown() && pasteGo.getWidth() > 0 && pasteGo.getHeight() > 0);
        pasteGo.performClick();
        AppStart.idle();
        assertEquals(1, requests.size());
        assertEquals("http://example.com/copied", requests.get(0).url);
        assertEquals(BrowserController.OpenSource.UiLink, requests.get(0).source);
    }
}
