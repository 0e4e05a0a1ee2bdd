package com.opera.android.video;

/**
 * Skin coordinate. Parsing accepts x and y only in [0,1].
 */
public class VideoSkinManager$Point {
    public float x;
    public float y;

    public VideoSkinManager$Point()
    {
        return;
    }
}
