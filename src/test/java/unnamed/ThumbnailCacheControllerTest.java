package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.drarino.browser.R;
import com.opera.android.AppStart;
import com.opera.android.OperaMainActivity;
import com.opera.android.favorites.SpeedDialTest;
import com.opera.android.utilities.ThumbnailProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheControllerTest {
    @Test
    public void aSpeedDialsThumbnailShowsInItsTileAndIsKeptInTheDiskCache() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        int id = FavoriteManager.getInstance().addFavoriteWithThumbnail("One", "http://localhost/one.html", png.toByteArray());
        for (int i = 0; i < 5; i++) {
            AppStart.idle();
            Thread.sleep(200);
        }
        ImageView image = (ImageView) SpeedDialTest.tile(main, "One").findViewById(R.id.grid_image);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        String[] cached = new File(ThumbnailProvider.getCacheDirectory()).list();
        assertEquals(1, cached.length);
        assertEquals(true, cached[0].startsWith("favorite_IMG_" + id));
    }
}
