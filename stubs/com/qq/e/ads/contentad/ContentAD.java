/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the content feed's
 * callbacks.
 */
package com.qq.e.ads.contentad;

import java.util.List;

public class ContentAD {
    private ContentAD() {
    }

    public interface ContentADListener {
        void onContentADLoaded(List<ContentAdData> list);

        void onContentADStatusChanged(ContentAdData data);

        void onContentADError(ContentAdData data, int errorCode);

        void onADVideoLoaded(ContentAdData data);
    }
}
