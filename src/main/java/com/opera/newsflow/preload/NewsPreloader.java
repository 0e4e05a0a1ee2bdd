/*
 * Preloads news from the first channel. startPreload runs only when the network is up and no
 * preload is pending; it takes a partial wake lock, listens on channel 0 and calls loadChannel.
 * The listener's first onResult passes the callback either the unread, unliked items of a changed,
 * non-empty page, sorted and cut to the configured preload count, or null. It then detaches,
 * clears channel and releases the wake lock.
 */
package com.opera.newsflow.preload;

import android.content.Context;
import android.os.PowerManager;

import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channelmanager.ChannelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ChannelContract;
import unnamed.NewsFlowItem;
import unnamed.NewsFlowUtils;
import unnamed.NewsItem2;

public class NewsPreloader {

	public interface PreloadCallback {
		  void onPreloaded(List<NewsFlowItem> result);
	}

	/**
	 * Non-null only while a preload waits for its result. startPreload uses it as the busy flag
	 * and onResult clears it.
	 */
	private ChannelContract channel;
	private PowerManager.WakeLock wakeLock;
	private PreloadCallback callback;

	public boolean canPreload() {
		return NewsFlowUtils.isNetworkAvailable();
	}

	public void startPreload(PreloadCallback callback) {
		if(!canPreload()) return;

		if(channel != null) return;

		PowerManager pm = (PowerManager) SystemUtil.getContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NewsPreloader");
		// Not reference-counted, so the single release in onResult frees it. The 300 * 1000 ms
		// timeout (five minutes) frees it anyway if no result ever arrives.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(300 * 1000/*milliseconds*/);

		channel = ChannelManager.getInstance().getChannelAt(0);
		channel.addListener(channelListener);

		this.callback = callback;

		loadChannel(channel);
	}

    private final ChannelContract.ChannelListener channelListener = new ChannelContract.EmptyCallback() {
        @Override
        public void onResult(boolean changed, ChannelContract.ResultPage page) {
            // A result that arrives after the preload has finished is ignored.
            if (channel == null) return;

            if (callback != null) {
                if (changed && !page.isEmpty()) {
                    List<NewsFlowItem> li = new ArrayList<NewsFlowItem>();
                    for (int i = 0; i < page.size(); i++) {
                        NewsItem2 item = page.get(i);
                        if (item instanceof NewsFlowItem) {
                            NewsFlowItem ni = (NewsFlowItem) item;
                            if (!ni.isRead() && !ni.isLiked()) {
                                li.add(ni);
                            }
                        }
                    }
                    int maxCount = OnlineConfiguration.getInstance().getConfig().message.preloadCount;
                    // Orders by getVideo() from highest to lowest, since rhs is compared with lhs.
                    // At most preloadCount items are then passed on: for example, 12 kept items
                    // with a count of 5 give the first 5.
                    Collections.sort(li, new Comparator() {
                        @Override
                        public int compare(Object arg0, Object arg1) {
                            return compareByTime((NewsFlowItem) arg0, (NewsFlowItem) arg1);
                        }

                        public int compareByTime(NewsFlowItem lhs, NewsFlowItem rhs) {
                            return rhs.getVideo().compareTo(lhs.getVideo());
                        }
                    });
                    callback.onPreloaded(li.subList(0, Math.min(maxCount, li.size())));
                } else {
                    callback.onPreloaded(null);
                }
            }

            channel.removeListener(channelListener);
            channel = null;

            // release() can throw if the timeout already let the lock go, so any Throwable is
            // swallowed.
            try {
                wakeLock.release();
            } catch (Throwable e) {
            }
        }

        @Override
        public void onEnd() {}
    };
    
    /**
     * Disables the channel when it reports nothing more to load; otherwise does nothing.
     */
    private void loadChannel(ChannelContract channel) {
		if(!channel.hasMore()) {
			channel.setEnabled(false);	
		}
    }
}
