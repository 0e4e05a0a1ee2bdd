/*
 * Runnable that steps the held part back one history entry when run.
 */
package com.opera.android.browser;

class HistoryPart$3 implements Runnable
{
	HistoryPart part;
			
	public void run()
	{
		part.goBack();
	}
}
