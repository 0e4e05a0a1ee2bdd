package unnamed;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A headline that the user reads stays in the feed, for the user's return from its article. */
@RunWith(RobolectricTestRunner.class)
public class NewsReadTest extends NewsTestBase {
    @Test
    public void aReadHeadlineStaysInTheList() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        View row = (View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Local headline").getParent();
        View list = row;
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        int cards = ((RecyclerView) list).getAdapter().getItemCount();

        row.performClick();
        NewsServer.settle();

        assertEquals(cards, ((RecyclerView) list).getAdapter().getItemCount());
    }
}
