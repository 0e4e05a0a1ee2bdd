/*
 * Counts compressed and uncompressed bytes used on a mobile network, both for the current month
 * and in total. The counts are kept in a singleton and saved as a Bundle. init must run first: it
 * sets whether mobile is active, builds a user id from the device and subscriber ids, loads saved
 * counts and registers an EventHandler. recordUsage adds to the counts and posts a
 * SaveDataUsageOperation; the EventHandler takes that operation and calls saveState. Before counts
 * are used or saved, the month counters are reset whenever the calendar month has changed.
 */
package com.opera.android.marketing;

import android.content.Context;
import android.os.Bundle;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.compressionstats.CompressionStatsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

public class DataUsageManager {
	
	/**
	 * Set by init and by connectivity events; recordUsage ignores all data while it is false.
	 */
	boolean active;

	private String userId;

	private long monthStart;
	private long monthUncompressed;
	private long monthCompressed;
	private long totalUncompressed;
	private long totalCompressed;
	
	private DataUsageChangeListener changeListener = null;
	
	public interface DataUsageChangeListener { 
		 void onUsageChanged(long saved, long compressed); 
	}
	
	private static DataUsageManager instance;

	public static DataUsageManager getInstance(){
		if( null == instance){
			instance = new DataUsageManager();
		}
		return instance;	
	}
	
	private DataUsageManager(){
		
		
	}
	/**
	 * Keeps the current zero counts unless the saved bundle exists, has version 1 and belongs to
	 * the same user id. After loading, it applies the month rollover so that a saved old month
	 * does not carry over.
	 */
	private void loadState(Context context){
		Bundle b = DrarinoUtils.loadBundle(context, "DrarinoDataUsage", "DrarinoDataUsage");
		if (b == null)
			return;

		if (b.getInt("VERSION") != 1)
			return;

		String userId = b.getString("USER_ID");
		if (userId == null || !userId.equals(this.userId))
			return;

		this.monthStart = b.getLong("mMonth");

		this.totalUncompressed = b.getLong("mTotalMobileUncompressedSize");
		this.totalCompressed = b.getLong("mTotalMobileCompressedSize");
		this.monthUncompressed = b
				.getLong("mThisMonthMobileUncompressedSize");
		this.monthCompressed = b.getLong("mThisMonthMobileCompressedSize");

		rollOverMonthIfNeeded();
	}
	
	/**
	 * On a month change, CompressionStatsManager gets both the new and the old month. Only the
	 * monthly counters reset; the totals keep growing.
	 */
	private void rollOverMonthIfNeeded() {
		long month = DrarinoUtils.getCurrentMonth();
		if (month != this.monthStart) {
			CompressionStatsManager.getInstance().resetCounters(month, this.monthStart);
			this.monthUncompressed = 0;
			this.monthCompressed = 0;
			this.monthStart = month;
		}
	}
	/**
	 * The listener gets the saved bytes, clamped at 0, and the compressed bytes before the
	 * counters change. A save is posted after every call.
	 */
	public void recordUsage(long compressedBytes, long uncompressedBytes) {
		if (!active)
			return;
		// notify the listener
		if (null != changeListener) {
			changeListener.onUsageChanged((uncompressedBytes - compressedBytes > 0 ? 
					uncompressedBytes - compressedBytes : 0),compressedBytes);
		}

		rollOverMonthIfNeeded();
		
		this.monthCompressed += compressedBytes;
		this.monthUncompressed += uncompressedBytes;
		
		this.totalCompressed += compressedBytes;
		this.totalUncompressed += uncompressedBytes;
		
		EventDispatcher.post(new SaveDataUsageOperation());
	}

	static class EventHandler {
		final DataUsageManager manager;

		EventHandler(DataUsageManager manager) {
			this.manager = manager;
		}

		public void onConnectivityChanged(ConnectivityChangedEvent event) {
			manager.active = event.mobile;
		}

		public void onSaveDataUsage(SaveDataUsageOperation operation) {
			manager.saveState(SystemUtil.getContext());
		}
	}

	public void init(Context context){
		this.active = DeviceInfoUtils.isMobileNetwork(context);
		this.userId = DeviceInfoUtils.getDeviceId(context)
				+ DeviceInfoUtils.getSubscriberId2(context);
		loadState(context);
		EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
	}

	void setChangeListener(DataUsageChangeListener listener) {
		this.changeListener = listener;
	}

	/**
	 * For example, 30 compressed bytes of 100 uncompressed gives 100 - 30 = 70. Missing data, or
	 * compressed data not smaller than uncompressed, gives 0, and the result never goes above 99.
	 */
	public int compressionPercent(long compressedBytes, long uncompressedBytes) {
		int percent;
		if (compressedBytes <= 0 || uncompressedBytes <= 0
				|| compressedBytes >= uncompressedBytes)
			percent = 0;
		else
			percent = 100 - (int) (100 * compressedBytes / uncompressedBytes);
		return Math.min(99, percent);
	}
	public long getMonthCompressed() {
		return monthCompressed;
	}

	public long getMonthUncompressed() {
		return monthUncompressed;
	}

	public int getMonthSavedPercent() {
		return compressionPercent(getMonthCompressed(), getMonthUncompressed());
	}

	public long getTotalCompressed() {
		return totalCompressed;
	}

	public long getTotalUncompressed() {
		return totalUncompressed;
	}

	public int getTotalSavedPercent() {
		return compressionPercent(getTotalCompressed(), getTotalUncompressed());
	}

	/**
	 * Rolls over the month before writing, so the saved month always matches the counters stored
	 * with it.
	 */
	public void saveState(Context c){
		Bundle b = new Bundle();
		b.putInt("VERSION", 1);
		rollOverMonthIfNeeded();

		b.putLong("mMonth", this.monthStart);

		b.putLong("mTotalMobileUncompressedSize", this.totalUncompressed);
		b.putLong("mTotalMobileCompressedSize", this.totalCompressed);

		b.putLong("mThisMonthMobileUncompressedSize", this.monthUncompressed);
		b.putLong("mThisMonthMobileCompressedSize", this.monthCompressed);

		b.putString("USER_ID", this.userId);

		DrarinoUtils.saveBundle(c, b, "DrarinoDataUsage", "DrarinoDataUsage");
	}
}
