/*
 * Common contract for feed cards: each builds its own view for a channel and list position, and
 * CardType gives each card kind a fixed numeric value.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface GuideCard {
    enum CardType {
        HOTWORD(1),
        CHANNEL_GUIDE(2);

        int value;
        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    View createView(Context context, ChannelContract channel, int position, ViewGroup parent);
}
