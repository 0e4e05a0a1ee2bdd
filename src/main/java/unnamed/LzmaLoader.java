package unnamed;

import com.opera.android.utilities.SystemUtil;

/**
 * Loads the lzma native library and reports its load status.
 */
public class LzmaLoader {
	// The static block below has finished before any instance exists.
	private LoadStatus status = LoadStatus.SUCCESSFUL;
	private LoadCallback callback;
	
	static {
		// Runs once, on the class's first use, before any instance exists.
		SystemUtil.loadLibrary("lzma");
	}
		
	/**
	 * Report library load status: successful <tt>true</tt>/ unsuccessful <tt>false</tt> 
	 * 
	 */
	public interface LoadCallback {
		public void onLoaded(boolean isSuccessful);
	}
	
	enum LoadStatus {
		SUCCESSFUL,
		FAILED,
		UNFINISHED;
	}
	
	/** Check operation status
	 * @return <tt>true</tt> if init was successful.
	 */
	public boolean isSuccessful() {
		return status == LoadStatus.SUCCESSFUL;
	}
	
	/**
	 * Register callback. If loading is not unfinished, the callback is invoked
	 * at once with the result of {@link #isSuccessful()}; otherwise it is stored.
	 */
	public void whenLoaded(LoadCallback callback) {
		// Only one pending callback is kept. Registering again while loading is unfinished
		// replaces the earlier one.
		if (status != LoadStatus.UNFINISHED)
			callback.onLoaded(isSuccessful());
		else
			this.callback = callback;
	}

}
