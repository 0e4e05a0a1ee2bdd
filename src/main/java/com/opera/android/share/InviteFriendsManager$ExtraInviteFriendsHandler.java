package com.opera.android.share;

/**
 * 处理分享请求的行为的接口类
 */
public interface InviteFriendsManager$ExtraInviteFriendsHandler {
    public abstract boolean handle(boolean isInvite);
}
