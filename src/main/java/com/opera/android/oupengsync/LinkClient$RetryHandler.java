/*
 * Caps error retries at three. Each retry pulls the next sync to within 2000 ms, and LinkClient
 * resets the count after a successful sync.
 */
package com.opera.android.oupengsync;

class LinkClient$RetryHandler
{

	final LinkClient client;
	private int retryCount = 0;

	LinkClient$RetryHandler(LinkClient client)
	{
		this.client = client;
		retryCount = 0;
	}

	void resetRetryCount()
	{
		retryCount = 0;
	}

	void retryOnError(int i, String s)
	{
		if(retryCount < 3)
		{
			retryCount++;
			client.notifyRemoteChanged(2000);
		}
	}


}
