package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voting on a joke of the joke channel: the joke server hears one vote per joke. */
@RunWith(RobolectricTestRunner.class)
public class JokeVoteTest extends NewsTestBase {
    @Test
    public void aJokeTakesOneVote() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Jokes").getParent()).performClick();
        NewsServer.settle();
        View row = NewsFlowTest.findText(((NewsFlowPager) main.findViewById(R.id.news_main_view)).getCurrentPage().getView(), "Local joke");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        server.requests.clear();

        row.findViewById(R.id.good_wrap).performClick();
        row.findViewById(R.id.bad_wrap).performClick(); // refused: the joke has its vote
        row.findViewById(R.id.good_wrap).performClick();
        NewsServer.settle();
        assertEquals("1", ((TextView) row.findViewById(R.id.good)).getText().toString());
        assertEquals(server.requests.toString(), 1, server.requests.size());
        assertTrue(server.requests.contains("/client/like?id=j1"));
    }
}
