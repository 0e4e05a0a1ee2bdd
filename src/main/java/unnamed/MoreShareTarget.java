/*
 * A share tile that opens the full list instead of launching an app. It posts a ShowMoreShareEvent
 * built from the title, text and linkUrl arguments, draws its icon and label from resources, and
 * is never recorded as a recent choice.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.opera.android.EventDispatcher;
import com.tencent.mtt.R;

public class MoreShareTarget extends ResolveShareTarget {
    public MoreShareTarget(Context context, int priority) {
        super(context, null, priority);
    }

    @Override
    public void launch(Bundle args) {
        String title = args.getString("title");
        String text = args.getString("text");
        String linkUrl = args.getString("linkUrl");
        EventDispatcher.post(new ShowMoreShareEvent(title, text, linkUrl));
    }

    @Override
    public Drawable getIcon() {
        return context.getResources().getDrawable(R.drawable.moreshare);
    }

    @Override
    public CharSequence getLabel() {
        return context.getResources().getString(R.string.add_fav_more);
    }

    @Override
    public boolean isRecordable() {
        // Returning false stops ShareFragment from notifying listeners, so tapping this tile never
        // enters the recent list.
        return false;
    }
}
