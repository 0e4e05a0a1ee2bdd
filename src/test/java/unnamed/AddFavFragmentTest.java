package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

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
public class AddFavFragmentTest {
    /** The site list of an earlier fetch from the speed dial server, as the adapter keeps it. */
    private static void writeSiteList() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("add_fav", Context.MODE_PRIVATE);
        FileUtils.writeText("{\"result\":0,\"payload\":{\"placeholder\":[\"f\"],\"standby\":{},"
                + "\"suggestions\":{\"f\":[{\"url\":\"http://localhost/site.html\",\"name\":\"Site\"}]},"
                + "\"more\":{}}}", new File(dir, "config.json"));
    }

    @Test
    public void aCheckedSiteOfTheAddPageBecomesASpeedDialOnDone() throws Exception {
        writeSiteList();
        OperaMainActivity main = AppStart.launch().get();
        SpeedDialTest.tap(SpeedDialTest.tile(main, main.getString(R.string.favorite_plus_title)));
        GridView sites = (GridView) main.findViewById(R.id.fav_list);
        AddFavAdapter.SiteSuggestion site = (AddFavAdapter.SiteSuggestion) sites.getChildAt(0).getTag();
        sites.performItemClick(sites.getChildAt(0), 0, 0);
        AppStart.idle();
        assertEquals(main.getString(R.string.ok_button),
                ((TextView) main.findViewById(R.id.done)).getText().toString());

        main.findViewById(R.id.done_container).performClick();
        AppStart.idle();
        assertNotNull(FavoriteManager.getInstance().findByUrl(site.url));
        assertNotNull(SpeedDialTest.tile(main, site.name));
    }

    @Test
    public void aTypedAddressFindsTheSiteWhateverItsCase() throws Exception {
        writeSiteList();
        OperaMainActivity main = AppStart.launch().get();
        // A keyboard capitalises the first letter.
        assertEquals(1, new AddFavSearchProvider(new AddFavAdapter(main, true))
                .getSuggestions("Http://localhost").size());
    }
}
