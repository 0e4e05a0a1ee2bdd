/*
 * Receives the outcome of a sync request from XMLRequest. onDocument walks the response with the
 * listener in LinkClient$XMLHandler$1, which calls back here to find the response handler for a
 * type and to parse item elements into LinkData. onError routes failures by code and ends the
 * round through LinkClient.onSyncFinished(false). Both callbacks first clear LinkClient.request,
 * so no request counts as in flight.
 */
package com.opera.android.oupengsync;

import android.text.format.Time;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class LinkClient$XMLHandler
	implements XMLRequest.Listener
{

	final LinkClient client;
	private final boolean assertionsOff;

	LinkClient$XMLHandler(LinkClient linkclient)
	{
		client = linkclient;
		// Records whether assertions are enabled for LinkClient, so the checks in parseLinkData
		// run only then.
		assertionsOff = !LinkClient.class.desiredAssertionStatus();
	}

	/**
	 * i is a handler type index. A name that is not a known type gives a negative index, the array
	 * access then throws, and onDocument reports that as error 3.
	 */
	LinkResponseHandler getResponseHandler(int i)
	{
		return client.responseHandlers[i];
	}

	LinkResponseHandler getHandlerForElement(Element el)
	{
		return getResponseHandler(client.dataTypeIndex(el.getNodeName()));
	}

	/**
	 * Returns the text of the first direct child named s. The result is an empty string if that
	 * child has no text, and null if there is no such child, so callers leave a field untouched
	 * when its tag is absent.
	 */
	private String getChildText(Element el, String s)
	{
		NodeList nodelist = el.getChildNodes();
		if(nodelist != null)
		{
			for(int i = 0; i < nodelist.getLength(); i++)
			{
				Node node = nodelist.item(i);
				if(s.equals(node.getNodeName()))
				{
					String s1 = node.getTextContent();
					return s1 == null ? "" : s1;
				}
			}

		}
		return null;
	}

	final LinkResponseHandler getHandlerForDataType(Element el)
	{
		return getResponseHandler(client.dataTypeIndex(el.getAttribute("datatype")));
	}

	final boolean isDataElement(Element elm)
	{
		return client.dataTypeIndex(elm.getNodeName()) >= 0;
	}

	/**
	 * Builds the LinkData subclass matching the element's tag and fills only the fields whose
	 * child tags are present. The status attribute becomes operation through syncStateIndex, so
	 * "added" gives 1 and a status not in the list gives a negative value. The id attribute
	 * becomes name.
	 */
	final LinkData parseLinkData(Element elm)
	{
		int handlerType = client.dataTypeIndex(elm.getNodeName());
		if(!assertionsOff && handlerType < 0)
			throw new AssertionError();
		LinkData r = null;
		switch(handlerType)
		{
		case 0:
			r = new SearchEngineData();
			SearchEngineData data = (SearchEngineData)r;
			String s = getChildText(elm, "title");
			if(s != null)
				data.title = s;
			s = getChildText(elm, "uri");
			if(s != null)
				data.uri = s;
			s = getChildText(elm, "key");
			if(s != null)
				data.keyword = s;
			s = getChildText(elm, "encoding");
			if(s != null)
				data.suggestUrl = s;
			s = getChildText(elm, "post_query");
			if(s != null)
				data.postQuery = s;
			break;

		case 1:
			r = new FavoriteData();
			FavoriteData favoritedata = (FavoriteData)r;
			String s1 = getChildText(elm, "parent");
			if(s1 != null)
				favoritedata.folderUuid = s1;
			s1 = getChildText(elm, "previous");
			if(s1 != null)
				favoritedata.parentUuid = s1;
			s1 = getChildText(elm, "title");
			if(s1 != null)
				favoritedata.title = s1;
			s1 = getChildText(elm, "uri");
			if(s1 != null)
				favoritedata.url = s1;
			break;

		case 2:
			r = new FavoriteFolderData();
			FavoriteFolderData favoritefolderdata = (FavoriteFolderData)r;
			String s2 = getChildText(elm, "title");
			if(s2 != null)
				favoritefolderdata.title = s2;
			s2 = getChildText(elm, "previous");
			if(s2 != null)
				favoritefolderdata.parentUuid = s2;
			break;

		case 3:
			r = new TypedHistoryData();
			TypedHistoryData typedhistorydata = (TypedHistoryData)r;
			String s3 = getChildText(elm, "content");
			if(s3 != null)
				typedhistorydata.url = s3;
			s3 = getChildText(elm, "last_typed");
			if(s3 != null)
			{
				Time time = new Time();
				// A last_typed value that fails to parse leaves lastVisitTime unchanged. A parsed
				// value is divided by 1000 to store seconds, the inverse of the scaling
				// SendDocument writes.
				if(time.parse3339(s3))
					typedhistorydata.lastVisitTime = (int)(time.toMillis(true) / 1000L);
			}
			break;

		case 4:
			r = new BookmarkData();
			BookmarkData bookmarkdata = (BookmarkData)r;
			String s4 = getChildText(elm, "parent");
			if(s4 != null)
				bookmarkdata.folderUuid = s4;
			s4 = getChildText(elm, "title");
			if(s4 != null)
				bookmarkdata.title = s4;
			s4 = getChildText(elm, "previous");
			if(s4 != null)
				bookmarkdata.parentUuid = s4;
			s4 = getChildText(elm, "uri");
			if(s4 != null)
				bookmarkdata.url = s4;
			break;

		case 5:
			r = new BookmarkFolderData();
			BookmarkFolderData bookmarkfolderdata = (BookmarkFolderData)r;
			String s5 = getChildText(elm, "title");
			if(s5 != null)
				bookmarkfolderdata.title = s5;
			s5 = getChildText(elm, "previous");
			if(s5 != null)
				bookmarkfolderdata.parentUuid = s5;
			break;
		}
		if(!assertionsOff && r == null)
			throw new AssertionError();
		r.handlerType = handlerType;
		r.operation = client.syncStateIndex(elm.getAttribute("status"));
		r.name = elm.getAttribute("id");
		return r;
	}

	/**
	 * Codes 100 to 199 go to AuthClient as login errors. Code 2 is what LinkClient.cancelSync
	 * passes, and it gets no retry. Any other code starts a limited retry, and in every case the
	 * round ends as failed.
	 */
	@Override
	public void onError(int type, String s)
    {
        client.request = null;
        if(type >= 100 && type < 200)
            client.authClient.onLoginError(type, s);
        else if(type != 2)
            client.retryHandler.retryOnError(type, s);
        client.onSyncFinished(false);
    }

    /**
     * Handlers may already hold tokens and items when a later error element or exception stops the
     * walk. onSyncFinished(true) runs only after the whole document was traversed. Failures go
     * through onError instead, with code 3 for anything other than a server error.
     */
    @Override
    public void onDocument(Document document)
    {
        client.request = null;
        boolean flag = false;
        try {
        	ElementTraverser eltraverser = new ElementTraverser(new LinkClient$XMLHandler$1(this));
        	eltraverser.traverse(document.getDocumentElement());
        	flag = true;
        } catch (LinkServerException ex) {
        	onError(ex.code, ex.message);
        } catch (Exception exception) {
        	onError(3, exception.getMessage());
        }
        if(flag)
            client.onSyncFinished(true);
    }
}
