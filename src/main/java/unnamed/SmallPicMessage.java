/*
 * Small-picture message whose display mode is copied from MessagesManager at construction, so a
 * later change of that mode does not alter messages already built. createSample builds one with a
 * remote image URL, no icon and an id taken from nanoTime.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.opera.android.messages.MessagesManager;

public class SmallPicMessage extends BaseMessage {
    public SmallPicMessage(String url, String text, String source,
            String messageId, String imgUrl, Drawable icon) {
        super(url, text, source, messageId, imgUrl, icon, MessagesManager.PicSize.SMALL_PIC,
                MessagesManager.getInstance().getDisplayMode());

    }

    public static SmallPicMessage createSample() {
        return new SmallPicMessage(
                "www.baidu.com",
                "百度小图测试网址，点击打开百度小图测试网址，点击打开",
                "baidu message",
                String.valueOf(System.nanoTime()),
                "https://ss0.bdstatic.com/5aV1bjqh_Q23odCf/static/superman/img/logo/bd_logo1_31bdc765.png",
                null);
    }

    @Override
    public MessagesManager.MessageSource getMessageType() {
        return MessagesManager.MessageSource.PRELOAD_NEWS_MSG;
    }
}
