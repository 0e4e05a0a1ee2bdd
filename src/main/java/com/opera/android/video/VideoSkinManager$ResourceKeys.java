package com.opera.android.video;

/**
 * Has no members, only a default constructor.
 */
public class VideoSkinManager$ResourceKeys {

    public VideoSkinManager$ResourceKeys()
    {
        return;
    }
}
