package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bottom bar's Video tab shows the video channel's list open, with no favourites above it. */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest extends NewsTestBase {
    @Test
    public void theVideoTabShowsItsListOpen() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        main.findViewById(R.id.bottom_navigation_bar_video).performClick();
        NewsServer.settle();

        NewsFlowContainer page = (NewsFlowContainer) ((ViewGroup) main.findViewById(R.id.fragment_content)).getChildAt(0);
        assertEquals(0, page.getController().getState());
        // Not pushed down by the collapsed offset (the favourites' room on the start page).
        View headline = NewsFlowTest.findText(page, "Local headline");
        int[] at = new int[2];
        headline.getLocationInWindow(at);
        int collapsed = main.getResources().getDimensionPixelOffset(R.dimen.drarino_favorite_container_height)
                - main.getResources().getDimensionPixelSize(R.dimen.newsflow_tab_height);
        assertTrue(headline.isShown());
        assertTrue(String.valueOf(at[1]), at[1] < collapsed);
    }
}
