/*
 * Event for a user-info change. Each constructor fills one kind of data (avatar, name and id, or
 * login state) and leaves the other fields at their defaults.
 */
package com.opera.android.usercenter;

import android.graphics.Bitmap;

/**
 * 用户信息更新事件
 */
public class UserInfoUpdateEvent {
	public Bitmap avatar;
	public String userName;
	public String userId;
	public boolean loggedIn;

	public UserInfoUpdateEvent(Bitmap bitmap) {
		avatar = bitmap;
	}

	public UserInfoUpdateEvent(String userName, String userId) {
		this.userName = userName;
		this.userId = userId;
	}

	public UserInfoUpdateEvent(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
