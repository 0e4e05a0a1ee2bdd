package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.OperaMainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture channel's sub-channel tabs and albums, served by the picture server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailTest extends NewsTestBase {
    @Test
    public void aSubChannelTabLoadsItsOwnAlbums() throws Exception {
        View page = NewsChannelsTest.openChannel(launchWithNews().get(), "Pictures");
        List<String> requests = server.requests;
        requests.clear();
        TextView scenery = NewsFlowTest.findText(page, "Scenery");
        ((View) scenery.getParent()).performClick();
        NewsServer.settle();
        assertTrue(NewsFlowTest.findText(page, "Scenery").isActivated());
        // The new sub-channel has loaded nothing yet, so it asks from the start (the first one is past 5).
        assertEquals(1, requests.size());
        assertTrue(requests.toString(), requests.get(0).startsWith("/v1/meitu/albums?") && requests.get(0).endsWith("&seq=0")
                && requests.get(0).contains("channel=scenery"));
    }

    @Test
    public void tappingAnAlbumShowsItsPicturesOneByOne() throws Exception {
        OperaMainActivity main = launchWithNews().get();
        View row = NewsChannelsTest.openChannel(main, "Pictures").findViewById(R.id.picture_count);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        NewsServer.settle();

        // The album's pictures are asked for and fetched.
        String asked = server.requests.toString();
        assertTrue(asked, asked.contains("/v1/meitu/album?") && asked.contains("&id=1") && asked.contains("/1.png") && asked.contains("/2.png"));
        View album = main.getSupportFragmentManager().findFragmentByTag("NewsAlbumDetailFragment").getView();
        assertEquals("1/2", ((TextView) album.findViewById(R.id.full_photo_count)).getText().toString());
        assertTrue(album.findViewById(R.id.full_photo_count).isShown());
    }
}
