/*
 * Abstract holder for one displayable message: the link it opens, its text, a source label, an id,
 * an optional image URL and drawable icon, a picture size and a display mode. The constructor sets
 * every field except dismissed, and the getters read them back. Each subclass reports which
 * message source it comes from through getMessageType.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.opera.android.messages.MessagesManager;

public abstract class BaseMessage {

    private Drawable icon;
    private String url;
    private String text;
    private String imageUrl;
    private String source;
    private String messageId;
    private boolean dismissed = false;
    private MessagesManager.PicSize picType;
    private MessagesManager.DisplayMode notifyType;

    public BaseMessage(String url, String text, String source,
            String messageId, String imgUrl, Drawable icon, MessagesManager.PicSize ptype,
            MessagesManager.DisplayMode notifyType) {
        this.url = url;
        this.text = text;
        this.source = source;
        this.icon = icon;
        this.picType = ptype;
        this.messageId = messageId;
        this.imageUrl = imgUrl;
        this.notifyType = notifyType;
    }
    
    public String getUrl() {
        return this.url;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getText() {
        return this.text;
    }
    
    public String getSource() {
        return this.source;
    }
    
    public MessagesManager.PicSize getPicType() {
        return this.picType;
    }

    public MessagesManager.DisplayMode getNotifyType() {
        return this.notifyType;
    }
    
    /**
     * Each subclass returns a fixed constant here, so a message's origin depends only on its
     * concrete type.
     */
    public abstract MessagesManager.MessageSource getMessageType();
}
