package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarino.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The publish time that news cards and the last-position tip show: just now, minutes, hours, and
 * a date for old or future times.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFlowUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void publishTimeGoesFromJustNowToMinutesToHours() {
        long now = System.currentTimeMillis();
        assertEquals(context.getString(R.string.publish_just_now),
                NewsFlowUtils.formatPublishTime(context, now - 30 * 1000L));
        assertEquals("2" + context.getString(R.string.publish_minute_ago),
                NewsFlowUtils.formatPublishTime(context, now - 150 * 1000L));
        assertEquals("1" + context.getString(R.string.publish_hour_ago),
                NewsFlowUtils.formatPublishTime(context, now - 90 * 60 * 1000L));
    }

    @Test
    public void oldAndFutureTimesShowTheDate() {
        long now = System.currentTimeMillis();
        long old = now - 19 * 3600 * 1000L;
        long future = now + 3600 * 1000L;
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        assertEquals(format.format(new Date(old)), NewsFlowUtils.formatPublishTime(context, old));
        assertEquals(format.format(new Date(future)),
                NewsFlowUtils.formatPublishTime(context, future));
        assertTrue(NewsFlowUtils.formatPublishTime(context, old).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }
}
