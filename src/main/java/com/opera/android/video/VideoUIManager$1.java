package com.opera.android.video;

/**
 * Has no members, only a package-private constructor.
 */
class VideoUIManager$1 {

    VideoUIManager$1()
    {
        return;
    }
}
