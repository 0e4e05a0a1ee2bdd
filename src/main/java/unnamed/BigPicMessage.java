/*
 * Big-picture message that is meant to be shown only inside a time window; createSample builds one
 * for exercising the display path.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.opera.android.messages.MessagesManager;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class BigPicMessage extends BaseMessage {
    private long startTime;
    private long endTime;

    public BigPicMessage(String url, String text, String source, String messageId,
            String imgUrl, Drawable icon, MessagesManager.PicSize psize, long startTime,
            long endTime, MessagesManager.DisplayMode notifyType) {
        super(url, text, source, messageId, imgUrl, icon, psize, notifyType);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The sample has no image URL and uses a bundled drawable as its icon. Its id comes from
     * nanoTime, so each call gets a distinct id, and its window runs from 0 to Long.MAX_VALUE, so
     * isInPeriod is true for it.
     */
    public static BigPicMessage createSample() {
        Drawable msgIcon = SystemUtil.getContext().getResources()
                .getDrawable(R.drawable.startpage_bg);
        return new BigPicMessage("www.google.com",
                "谷歌google大图测试网址，点击打开谷歌google大图测试网址，点击打开", "qq message",
                String.valueOf(System.nanoTime()), null, msgIcon, MessagesManager.PicSize.BIG_PIC,
                0, Long.MAX_VALUE, MessagesManager.DisplayMode.NOTIFICATION_IF_SCREENLOCK_FAILED);
    }

    @Override
    public MessagesManager.MessageSource getMessageType() {
        return MessagesManager.MessageSource.CNM_PUSH_MSG;
    }

    public boolean isInPeriod() {
        // Milliseconds are divided by 1000, so startTime and endTime must be epoch seconds, and
        // both bounds are inclusive; e.g. start 100, end 200 and a clock of 150500 ms gives 150,
        // which is inside.
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime >= this.startTime && currentTime <= this.endTime) {
            return true;
        }
        return false;
    }
}
