package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A joke takes one vote; tapping it opens its topic page, whose jokes come from the joke server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NewsJokeDetailTest extends NewsTestBase {
    @Test
    public void aJokeTakesOneVoteAndATapShowsTheJokesOfItsTopic() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        View row = NewsFlowTest.findText(NewsChannelsTest.openChannel(main, "Jokes"), "Local joke");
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
        server.requests.clear();

        row.performClick();
        NewsServer.settle();
        assertTrue(server.requests.toString(), server.requests.size() == 1
                && server.requests.get(0).startsWith("/client/topicDetail?") && server.requests.get(0).contains("tid=j1")
                && !server.requests.get(0).contains("sort=")); // a topic is asked for without load type or order
        View topic = main.getSupportFragmentManager().findFragmentByTag("NewsJokeDetailFragment").getView();
        assertNotNull(NewsFlowTest.findText(topic.findViewById(R.id.joke_list), "Local joke"));
    }
}
