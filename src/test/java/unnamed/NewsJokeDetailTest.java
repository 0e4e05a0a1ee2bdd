package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping a joke opens its topic page, whose jokes come from the joke server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NewsJokeDetailTest extends NewsTestBase {
    @Test
    public void tappingAJokeShowsTheJokesOfItsTopic() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        ((View) NewsFlowTest.findText(main.getWindow().getDecorView(), "Jokes").getParent()).performClick();
        NewsServer.settle();
        View row = NewsFlowTest.findText(((NewsFlowPager) main.findViewById(R.id.news_main_view)).getCurrentPage().getView(), "Local joke");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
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
