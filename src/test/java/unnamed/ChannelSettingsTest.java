package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;


import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.newsflow.channelmanager.ChannelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Managing the news channels from the channel strip's add button. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSettingsTest extends NewsTestBase {
    @Test
    public void removingAndAddingBackAChannelMovesItToTheEnd() throws Exception {
        OperaMainActivity main = launchWithNews().get();

        // The channel strip shows in news mode, which a speed dial of the action kind opens.
        FavoriteManager.getInstance().addFavorite("Video", "action://video", null);
        FavoriteManager.getInstance().findByUrl("action://video").onActivate();
        NewsServer.settle();
        android.view.View add = main.findViewById(R.id.news_channel_add);
        assertTrue(add.isShown() && add.getWidth() > 0 && add.getHeight() > 0);
        assertTrue(main.findViewById(R.id.news_channel_tab).isShown() && main.findViewById(R.id.news_channel_tab).getWidth() > 0 && main.findViewById(R.id.news_channel_tab).getHeight() > 0);
        add.performClick();
        AppStart.idle();
        ChannelSettingsFragment settings = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelSettingsFragment) {
                settings = (ChannelSettingsFragment) f;
            }
        }
        assertTrue(main.findViewById(R.id.my_channels_list_view).isShown() && main.findViewById(R.id.my_channels_list_view).getWidth() > 0 && main.findViewById(R.id.my_channels_list_view).getHeight() > 0);
        assertTrue(main.findViewById(R.id.edit).isShown() && main.findViewById(R.id.edit).getWidth() > 0 && main.findViewById(R.id.edit).getHeight() > 0);
        main.findViewById(R.id.edit).performClick();
        AppStart.idle();
        assertTrue(settings.editing);
        // The grids' items are not laid out under this host, so taps start at the item handler
        // that a tap on an item reaches.
        settings.myChannelsAdapter.onItemClick(null, 0); // the first channel stays
        settings.myChannelsAdapter.onItemClick(null, 1); // Video
        settings.myChannelsAdapter.onItemClick(null, 1); // Pictures is not removable either
        assertEquals(3, settings.myChannelsAdapter.getItemCount());
        assertEquals(1, settings.availChannelsAdapter.getItemCount());
        settings.availChannelsAdapter.onItemClick(null, 0);
        assertTrue(main.findViewById(R.id.back).isShown() && main.findViewById(R.id.back).getWidth() > 0 && main.findViewById(R.id.back).getHeight() > 0);
        main.findViewById(R.id.back).performClick();
        NewsServer.settle();

        assertNull(main.findViewById(R.id.my_channels_list_view));
        StringBuilder ids = new StringBuilder();
        for (ChannelContract channel : ChannelManager.getInstance().getChannels()) {
            ids.append(channel.getId()).append(' ');
        }
        assertEquals("tuijian meitu joke shipin ", ids.toString());
    }
}
