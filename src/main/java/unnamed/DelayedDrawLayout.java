/*
 * Locks the activity to portrait once inflated and, on the first onDraw, schedules a UI-thread
 * callback after getDelayMillis, which is 1000 ms unless overridden. When the callback runs,
 * delayElapsed becomes true and onDelayElapsed posts a DelayEvent through EventDispatcher.
 * Subclasses can change the delay or the reaction.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

public class DelayedDrawLayout extends NightModeFrameLayout
{
	public DelayedDrawLayout(Context context)
	{
		super(context);
	}

	public DelayedDrawLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private boolean firstDraw = true;
	protected boolean delayElapsed = false;

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		SystemUtil.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Schedule the delayed callback once, on the first draw.
		if (firstDraw) {

			delayRunnable = new Runnable() {
				@Override
				public void run()
				{
					delayElapsed = true;
					onDelayElapsed();
				}
			};
			ThreadUtils.postOnUiThreadDelayed(delayRunnable, getDelayMillis());
			// Cleared after scheduling so that later draws do not schedule again.
			firstDraw = false;
		}
	}

	private Runnable delayRunnable = null;

	public void onDelayElapsed()
	{
		ThreadUtils.removeCallbacks(delayRunnable);
		EventDispatcher.post(new DelayEvent());
	}

	protected long getDelayMillis()
	{
		return 1000;
	}

	public static class DelayEvent {}
}
