/*
 * Pairs each traffic comparison with a string resource, an icon resource and a byte divisor, and
 * renders text saying how many units a byte count equals. Resources and a prefix string are loaded
 * once in the static initializer from SystemUtil's context, so that context must exist before the
 * class is first used. getText reads whatever value withValue last set on the constant.
 */
package com.opera.android.compressionstats;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

enum Talker {
    DUMMY(R.string.trash_talk_dummy, R.drawable.traffic_dummy, 0),
    QQ(R.string.trash_talk_qq, R.drawable.traffic_qq, 5120),
    IMAGE(R.string.trash_talk_image, R.drawable.traffic_image, 51200),
    NOVEL(R.string.trash_talk_novel, R.drawable.traffic_novel, 102400),
    WECHAT_VOICE(R.string.trash_talk_wechat_voice, R.drawable.traffic_wechat_voice, 102400),
    SONG(R.string.trash_talk_song, R.drawable.traffic_song, 1048576),
    GAME(R.string.trash_talk_game, R.drawable.traffic_game, 2097152),
    WEB(R.string.trash_talk_web, R.drawable.traffic_web, 2097152),
    DRAMA(R.string.trash_talk_drama, R.drawable.traffic_drama, 52428800),
    MOVIE(R.string.trash_talk_movie, R.drawable.traffic_movie, 524288000);
    
    private static final Resources resources;
    private static final String trashTalkPrefix;
    private long value;
    private final int iconResId;
    private final int textResId;
    private final int unitDivisor;

    static {
        resources = SystemUtil.getContext().getResources();
        trashTalkPrefix = resources.getString(R.string.traffic_trash_talk);
    }

    private Talker(int textResId, int iconResId, int unitDivisor) {
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.unitDivisor = unitDivisor;
    }

    Talker withValue(long value) {
        this.value = value;
        return this;
    }

    // A zero divisor means the text takes no count argument and no prefix
    String getText() {
        // Example: SONG with value 3145728 formats 3145728 / 1048576 = 3 into its string, after
        // the prefix. Integer division drops any remainder, so values below the divisor show 0.
        return this.unitDivisor == 0 ? resources.getString(this.textResId) : new StringBuilder(String.valueOf(trashTalkPrefix)).append(resources.getString(this.textResId, Long.valueOf(this.value / ((long) this.unitDivisor)))).toString();
    }

    Drawable getIcon() {
        return resources.getDrawable(this.iconResId);
    }
}
