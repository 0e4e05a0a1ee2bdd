package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageBrowserViewTest {
    @Test
    public void theStartPageStateCanBeTakenAsAHistoryList() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        TabSession part = main.getTabManager().getCurrentTab().getTabController().currentPart;
        assertTrue(part.browser instanceof PageBrowserView);

        PageBrowser.HistoryList list = part.browser.getStateAsList();

        assertEquals(1, list.size());
        assertEquals(part.browser.getHistory().getEntry(0).getTitle(), list.getEntry(list.getSelectedIndex()).getTitle());
    }
}
