/*
 * Provides the game service for the SPHINX runtime. Its shell listener tears the shell down when a
 * game exits and logs whether the exit succeeded.
 */
package com.opera.android.sphinx;

import com.opera.android.statistic.EventLogger;
import com.opera.spx.BaseShellListener;
import com.opera.spx.GameService;
import com.opera.spx.Shell;
import com.opera.spx.ShellListener;

/**
 * SPINX游戏服务类
 */
public class SphinxService extends GameService {

	public final static String TAG = "SphinxService";

	@Override
	public ShellListener getShellListener() {
		return shellListener;
	}

	// Shell退出时的回调：释放Shell并记录统计事件
	protected ShellListener shellListener = new BaseShellListener() {
		@Override
		public void onExit(int exitCode) {
			Shell shell = Shell.getInstance();
			shell.deinit();

			// Exit code 0 logs an invoke event; any other code logs a failure event.
			String event = exitCode == 0 ? EventLogger.Name.SPHINX_INVOKE.getValue()
					: EventLogger.Name.SPHINX_FAIL.getValue();
			EventLogger.logEventFlagged(EventLogger.Scope.UI, true, event);
		}
	};
}
