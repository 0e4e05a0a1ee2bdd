/*
 * Starts the invite-friends share. A pluggable handler gets the first chance to act. If none is
 * set or it declines, a share entity is built from app resources with a fixed image, text and
 * link, then posted as a one-key share event.
 */
package com.opera.android.share;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.opera.android.EventDispatcher;
import com.opera.android.onekeyshare.OneKeyShareEvent;
import com.opera.android.onekeyshare.ShareEntity;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

/**
 * 单件类 <em>(singleton)</em>，负责邀请好友功能中中执行固定动作的模块
 */
public class InviteFriendsManager {
	/**
	 * Created eagerly when the class loads, so getInstance needs no lazy check.
	 */
	private static InviteFriendsManager instance  = new InviteFriendsManager();
	
	private InviteFriendsManager() {}
	
	public synchronized static InviteFriendsManager getInstance() {
		return instance;
	}
	
	/**
	 * 执行邀请好友功能
	 * @param isInvite
	 * 为<em>true</em>时分享内容带有邀请标题
	 */
	public void share(boolean isInvite) {
		// Default sharing runs when extraHandler is null or its handle call returns false; a true
		// result means the handler has consumed the request.
		if(extraHandler == null || !extraHandler.handle(isInvite)){
			Resources resources = SystemUtil.getMainActivity().getResources();
			ShareEntity entity = ShareEntity.create();
			// A non-invite share carries an empty title rather than null.
			String title = isInvite ? resources.getString(R.string.drarino_invite_friends_title) : "";
			entity.setTitle(title);
			entity.setOriginalImage(BitmapFactory.decodeResource(resources, R.drawable.gift_b));
			entity.setText(resources.getString(R.string.drarino_invite_friends_text));
			entity.setUrl("http://portal.example");
			EventDispatcher.post(new OneKeyShareEvent(entity));
		}
	}
	
	private static ExtraInviteFriendsHandler extraHandler = null;

	/**
	 * 处理分享请求的行为的接口类
	 */
	public interface ExtraInviteFriendsHandler {
	    public abstract boolean handle(boolean isInvite);
	}
}
