/*
 * Dispatches each element of a server response to the registered LinkResponseHandler. A data
 * element delivers the type's new sync token, a resync element a reset, and an item element a
 * parsed LinkData. An error element aborts the traversal with LinkServerException, and interval
 * elements update LinkClient's timers.
 */
package com.opera.android.oupengsync;

import org.w3c.dom.Element;

class LinkClient$XMLHandler$1
	implements ElementTraverser.Listener
{

	final LinkClient$XMLHandler xmlHandler;

	LinkClient$XMLHandler$1( LinkClient$XMLHandler xmlhandler)
	{
		xmlHandler = xmlhandler;
	}

	@Override
	public void onElement(Element current)
		throws LinkServerException
	{
		String s = current.getNodeName();
		if(s.equals("data"))
		{
			int i = xmlHandler.client.dataTypeIndex(current.getAttribute("datatype"));
			LinkResponseHandler linkresponsehandler = xmlHandler.getResponseHandler(i);
			if(linkresponsehandler != null)
				linkresponsehandler.onToken(i, current.getAttribute("syncstate"));
			return;
		}
		if(s.equals("resync"))
		{
			LinkResponseHandler linkresponsehandler = xmlHandler.getHandlerForDataType(current);
			if(linkresponsehandler != null)
				linkresponsehandler.onReset(xmlHandler.client.dataTypeIndex(current.getAttribute("datatype")));
			return;
		}
		// Types with no registered response handler are skipped silently.
		if(xmlHandler.isDataElement(current))
		{
			LinkResponseHandler linkresponsehandler = xmlHandler.getHandlerForElement(current);
			if(linkresponsehandler != null)
				linkresponsehandler.onItem(xmlHandler.parseLinkData(current));
			return;
		}
		if(s.equals("error"))
			throw new LinkServerException(Integer.parseInt(current.getAttribute("code").trim()), current.getTextContent());
		// Intervals arrive in seconds and are stored in milliseconds, so 60 becomes 60000. A
		// non-numeric value throws NumberFormatException, which onDocument reports as error 3.
		if(s.equals("poll_interval"))
			xmlHandler.client.pollInterval = Integer.parseInt(current.getTextContent().trim()) * 1000;
		else if(s.equals("send_interval"))
			xmlHandler.client.sendInterval = Integer.parseInt(current.getTextContent().trim()) * 1000;
	}
}
