/*
 * Object that page scripts call into once it is registered on a part's browser view under the name
 * OperaCallback. Ad-filter queries, orientation locking and the open-in-new-tab flag run directly
 * on the calling thread. Calls that touch the part or its views are posted to a main-looper
 * handler and run later, in order. Pending posts are dropped with clearPending, which the part
 * calls before replacing the callback and when it destroys its view.
 */
package com.opera.android.browser;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.opera.android.EventDispatcher;
import com.opera.android.JsInterface;
import com.opera.android.OperaMainActivity;
import com.opera.android.adfilter.AdFilterManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

class HistoryPart$WebKitJsCallback extends JsInterface
{
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whatever thread the
	 * script call arrives on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	final HistoryPart part;
	/**
	 * Rotation to restore in unlockOrientation; it is -1 until lockOrientation has run, so an
	 * unlock without a prior lock requests the unspecified orientation.
	 */
	private int savedOrientation = -1 /*SCREEN_ORIENTATION_UNSPECIFIED*/;

	
	/**
	 * WebKit js callback constructor
	 *
	 * @param part
	 *		the part this callback belongs to
	 */
	HistoryPart$WebKitJsCallback( final HistoryPart part )
	{
		this.part = part;
	}

	void clearPending()
	{
		// The null token removes every runnable this callback has posted and not yet run, so none
		// acts on the part after the callback is replaced or the view is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Used by WebKit.js to get the element hiding selectors of a domain
	 *
	 * @param domain
	 *		the current domain
	 * @return the selectors for the domain
	 */
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public String getSelectorsForDomain( String domain )
	{
		return AdFilterManager.getInstance().getHiddenElementSelectors(domain);
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public boolean matchUrl( String url, int type, String domain, boolean isThirdParty )
	{
		return AdFilterManager.getInstance().shouldBlockRequest
				(url, type, domain, isThirdParty);
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void setFullscreen(final boolean fullscreen)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				part.setFullscreenMode(fullscreen);
			}
		});
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void historyBack()
	{
		historyGo(-1);
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void historyForward()
	{
		historyGo(1);
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void historyGo( final int count )
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// The part's role is checked when the runnable runs, not when the script called,
				// so a part that is no longer current ignores the request. Negative counts go back
				// and positive ones forward; historyBack and historyForward pass -1 and 1.
				if(part.isCurrent())
					part.owner.goBackOrForward( count );
			}
		});
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void historyPushState( final String title, final String url )
	{
		// Nothing is posted when the part has no view at the time of the call.
		if( part.browserView != null )
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					part.browserView.pushHistoryState( title, url );
				}
			});
		}
	}
	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public boolean lockOrientation()
	{
		OperaMainActivity ctx = SystemUtil.getActivity();
		// The saved value comes from the rotation setting, not from the activity's current
		// requested orientation.
		savedOrientation = SettingsManager.getInstance().getScreenRotation().rotationValue;
		int orientation1 = DeviceInfoUtils.getScreenOrientationCode(ctx);
		// Keeps reverse portrait if the screen is already in it and otherwise locks to normal
		// portrait. Example: a landscape screen gives PORTRAIT and the method returns true; a
		// reverse-portrait screen keeps REVERSE_PORTRAIT and the method returns false.
		int orientation2 = orientation1 == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
				? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT 
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		ctx.setRequestedOrientation( orientation2 );
		part.browserView.setOrientation( orientation2 );		
		// True when the orientation had to change
		return orientation1 == orientation2 ? false : true;
	}

	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void unlockOrientation()
	{
		// Restores the rotation recorded by the last lockOrientation on both the activity and the
		// view.
		SystemUtil.getActivity().setRequestedOrientation( savedOrientation );
		part.browserView.setOrientation( savedOrientation );
	}
	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void setOpenInNewTab()
	{
		// Sets a one-shot flag that the next shouldOverrideUrlLoading call on any of the owner's
		// parts consumes, which lets that load go ahead in the view.
		part.owner.paused = true;
	}
	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void preload(final String url, final String hosturl) 
	{
		// Deferred to the UI thread, where the part either preloads the URL or keeps it until it
		// is ready to show.
		handler.post(new Runnable()
		{
			public void run()
			{
				part.loadUrlOrDefer(url, hosturl);
			}
		});
	}

	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void setVideoSrc(final String posterUrl, final String posterFile, 
			final String textFile)
	{

		handler.post(new Runnable()
		{
			public void run()
			{

				// part.active is read when the event is built, so it reflects the part's state at
				// run time.
				EventDispatcher.post(new VideoDetectedEvent(
						posterUrl, posterFile, textFile,
						part.active));
			}
		});
	}
	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public boolean shouldCheckUrlViaJS()
	{
		// True only on API levels below Honeycomb, and only while the ad filter is enabled.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
		AdFilterManager.getInstance().isEnabled();
	}

	/**
	 * Used by Webkit.js to signal touch event ended
	 */
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void webTouchOver()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Touch is handed back to the page only if the view is not itself handling a
				// touch.
				if(part.browserView != null && !part.browserView.isHandlingTouch())
					part.setTouchDisallowed(false);
			}
		});
	}

	/**
	 * Used by WebKit.js to signal touch event started
	 *
	 * @param rightTouch
	 *		whether touch is right of the center
	 * @param middleHeight
	 *		whether touch started in the middle
	 */
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void webTouchStart( final boolean rightTouch, final boolean middleHeight )
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(part.browserView != null)
				{
					// Touch is disallowed when the touch began right of center or when the view is
					// already handling one. The middle-height flag goes to the view only for the
					// current part.
					part.setTouchDisallowed(rightTouch || part.browserView.isHandlingTouch());
					
					if (part.isCurrent())
						part.browserView.setTouchInMiddle(middleHeight);

					
				}
			}
		});
	}
	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void setHasMediaPlaying(final boolean hasMediaPlaying)
	{
		if(part.browserView != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Checked again at run time because the view can be dropped between posting
					// and running.
					if(part.browserView != null)
						part.browserView.setHasMediaPlaying(hasMediaPlaying);
				}
			});
		}
	}
	
	@JavascriptInterface
	@SuppressWarnings(value = { "unused" })
	public void receiveCurrentEditText(String text, String selector) {
	}


}
