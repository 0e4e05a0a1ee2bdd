package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoUtilsTest {

    @Test
    public void sizesColoursAndUrls() {
        assertEquals("900 B", IoUtils.formatFileSize(900));
        assertEquals("1.5 KB", IoUtils.formatFileSize(1536));
        assertEquals("120 MB", IoUtils.formatFileSize(120L * 1024 * 1024));
        assertEquals(150, IoUtils.interpolate(100, 200, 0.5f));
        assertEquals("http://h/p?q=a%20b&n=1", IoUtils.buildUrl("http://h/p", new String[] {"q", "a b", "n", "1"}));
        assertEquals("http://h/p", IoUtils.buildUrl("http://h/p", new String[0]));
    }
}
