package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.GridView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;
import com.opera.android.utilities.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisitedSiteSuggestionTest {
    @Test
    public void aVisitedSiteIsOfferedOnTheAddPageAndBecomesASpeedDial() throws Exception {
        // A saved site list whose only place is the client's visited-sites channel "h".
        File dir = RuntimeEnvironment.getApplication().getDir("add_fav", Context.MODE_PRIVATE);
        FileUtils.writeText("{\"result\":0,\"payload\":{\"placeholder\":[\"h\"],\"standby\":{},"
                + "\"suggestions\":{},\"more\":{}}}", new File(dir, "config.json"));
        OperaMainActivity main = AppStart.launch().get();
        for (String url : new String[] {"often.html", "once.html", "often.html"}) {
            PageLoadTest.open(main, "http://localhost/" + url);
        }
        main.findViewById(R.id.bottom_navigation_bar_home_button).performClick();
        AppStart.idle();

        SpeedDialTest.tap(SpeedDialTest.tile(main, main.getString(R.string.favorite_plus_title)));
        GridView sites = (GridView) main.findViewById(R.id.fav_list);
        AddFavAdapter.SiteSuggestion site = (AddFavAdapter.SiteSuggestion) sites.getChildAt(0).getTag();
        assertEquals("http://localhost/often.html", site.url);
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        AppStart.idle();
        main.findViewById(R.id.done_container).performClick();
        AppStart.idle();
        assertNotNull(FavoriteManager.getInstance().findByUrl(site.url));
        assertNotNull(SpeedDialTest.tile(main, site.name));
    }
}
