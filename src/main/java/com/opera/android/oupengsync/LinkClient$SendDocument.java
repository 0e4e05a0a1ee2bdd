/*
 * Builds the XML request body of one sync round. LinkClient calls reset, then listeners fill the
 * builder through the LinkRequestBuilder calls addToken, addData, addReset and addRemoveAll.
 * buildDocument then assembles a link root holding client_info, the optional actions element and
 * one data element per type that was given a token. Items become elements at once and wait in
 * per-type lists until the build, and the next reset drops all of it.
 */
package com.opera.android.oupengsync;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class LinkClient$SendDocument
	implements LinkRequestBuilder
{

	final LinkClient client;
	/**
	 * Sync token per handler type index (0..5). A type gets a data element in the request only if
	 * its slot is non-null.
	 */
	private final String syncStates[];
	/**
	 * Item elements per handler type. Folder types 2 and 5 are stored under 1 and 4, so their own
	 * slots stay null.
	 */
	private final List dataLists[];
	private DocumentBuilder documentBuilder;
	private Element actions;
	/**
	 * Created by reset. Every createElement call uses it, so reset must run before any add call or
	 * buildDocument.
	 */
	private Document document;

	LinkClient$SendDocument(LinkClient client)
	{
		this.client = client;
		syncStates = new String[6];
		dataLists = new List[6];
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			documentBuilder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException ex)
		{
            OpLog.logError("link", "create DocumentBuilder failed");
		}
	}

	/**
	 * Derives the device value as the md5 of the device id followed by the package name.
	 */
	private String createClientId(Context context)
	{
		String s = DeviceInfoUtils.getDeviceId(context);
        s = s + context.getPackageName();
        return DrarinoUtils.md5(s.getBytes());
	}

	Document newDocument()
	{
		return documentBuilder.newDocument();
	}

	private Element createElement(String name)
	{
		return document.createElement(name);
	}

	/**
	 * An empty or null text still yields the element, only without content, so the tag is always
	 * sent.
	 */
	private Element createTextElement(String name, String s1)
	{
		Element element = createElement(name);
		if(!TextUtils.isEmpty(s1))
			element.setTextContent(s1);
		return element;
	}

	/**
	 * i indexes the sync state names, so 0 gives status "deleted", 1 "added" and 2 "modified".
	 */
	private Element createDataElement(int handlerType, String name, int i)
	{
		Element element = createElement(client.getDataType(handlerType));
		element.setAttribute("status", client.getSyncState(i));
		element.setAttribute("id", name);
		return element;
	}

	private void addDatatypeAction(String tag, int dataType)
	{
		Element element = createElement(tag);
		element.setAttribute("datatype", client.getDataType(dataType));
		addAction(element);
	}

	/**
	 * The actions element is created on first use, and buildDocument attaches it only when at
	 * least one action was added.
	 */
	private void addAction(Element element)
	{
		if(actions == null)
			actions = createElement("actions");
		actions.appendChild(element);
	}

	/**
	 * Example: an item of type 2 lands in dataLists[1], so it is sent inside the favorite data
	 * element under the favorite type's token.
	 */
	void addItem(int handlerType, Element item)
	{
		// folder entries are sent in the list of their item type
		if(handlerType == 2)
			handlerType = 1;
		else if(handlerType == 5)
			handlerType = 4;
		if(dataLists[handlerType] == null)
			dataLists[handlerType] = new ArrayList();
		dataLists[handlerType].add(item);
	}

	@Override
	public void addData(LinkData linkdata)
	{
		Element item = createItemElement(linkdata);
		addItem(linkdata.handlerType, item);
	}

	/**
	 * Deleted entries (operation 0) carry only status and id. Otherwise the flags bitmask picks
	 * the child elements, one bit per field. For example, a favorite with flags 5 (1|4) gets
	 * parent and title, plus pushed, which every non-deleted favorite carries.
	 */
	private Element createItemElement(LinkData linkdata)
	{
		Element element = createDataElement(linkdata.handlerType, linkdata.name, linkdata.operation);
		if(linkdata.operation != 0)
		{
			// Each cast assumes that handlerType matches the LinkData subclass; a mismatch throws
			// ClassCastException.
			switch(linkdata.handlerType)
			{
			default:
				return element;

			case 1:
				FavoriteData favoritedata = (FavoriteData)linkdata;
				if((favoritedata.flags & 1) != 0)
					element.appendChild(createTextElement("parent", favoritedata.folderUuid));
				if((favoritedata.flags & 2) != 0)
					element.appendChild(createTextElement("previous", favoritedata.parentUuid));
				if((favoritedata.flags & 4) != 0)
					element.appendChild(createTextElement("title", favoritedata.title));
				if((favoritedata.flags & 8) != 0)
					element.appendChild(createTextElement("uri", favoritedata.url));
				if((favoritedata.flags & 0x10) != 0)
					element.appendChild(createTextElement("mobile_uri", favoritedata.nickname));
				boolean flag = favoritedata.isOpenInSpeedDial;
				element.appendChild(createTextElement("pushed", String.valueOf(flag)));
				return element;

			case 2:
				FavoriteFolderData favoritefolderdata = (FavoriteFolderData)linkdata;
				if((favoritefolderdata.flags & 4) != 0)
					element.appendChild(createTextElement("title", favoritefolderdata.title));
				if((favoritefolderdata.flags & 2) != 0)
					element.appendChild(createTextElement("previous", favoritefolderdata.parentUuid));
				return element;

			case 0:
				SearchEngineData searchenginedata = (SearchEngineData)linkdata;
				if((searchenginedata.flags & 1) != 0)
					element.appendChild(createTextElement("title", searchenginedata.title));
				if((searchenginedata.flags & 2) != 0)
					element.appendChild(createTextElement("uri", searchenginedata.uri));
				if((searchenginedata.flags & 4) != 0)
					element.appendChild(createTextElement("key", searchenginedata.keyword));
				// The encoding element carries the suggestUrl field.
				if((searchenginedata.flags & 8) != 0)
					element.appendChild(createTextElement("encoding", searchenginedata.suggestUrl));
				if((searchenginedata.flags & 0x10) != 0)
					element.appendChild(createTextElement("post_query", searchenginedata.postQuery));
				return element;

			case 3:
				TypedHistoryData typedhistorydata = (TypedHistoryData)linkdata;
				if((typedhistorydata.flags & 1) != 0)
					element.appendChild(createTextElement("content", typedhistorydata.url));
				// type is written with the value text for every non-deleted typed-history entry.
				element.appendChild(createTextElement("type", "text"));
				if((typedhistorydata.flags & 2) != 0)
				{
					Time time = new Time();
					// lastVisitTime holds seconds and is scaled by 1000 to milliseconds for Time.
					// format3339(false) then writes an RFC 3339 date-time rather than an all-day
					// date.
					time.set((long)typedhistorydata.lastVisitTime * 1000L);
					element.appendChild(createTextElement("last_typed", time.format3339(false)));
				}
				return element;

			case 4:
				BookmarkData bookmarkdata = (BookmarkData)linkdata;
				if((bookmarkdata.flags & 1) != 0)
					element.appendChild(createTextElement("parent", bookmarkdata.folderUuid));
				if((bookmarkdata.flags & 2) != 0)
					element.appendChild(createTextElement("title", bookmarkdata.title));
				if((bookmarkdata.flags & 4) != 0)
					element.appendChild(createTextElement("uri", bookmarkdata.url));
				if((bookmarkdata.flags & 0x10) != 0)
					element.appendChild(createTextElement("previous", bookmarkdata.parentUuid));
				return element;

			case 5:
				BookmarkFolderData bookmarkfolderdata = (BookmarkFolderData)linkdata;
				if((bookmarkfolderdata.flags & 2) != 0)
					element.appendChild(createTextElement("title", bookmarkfolderdata.title));
				if((bookmarkfolderdata.flags & 0x10) != 0)
					element.appendChild(createTextElement("previous", bookmarkfolderdata.parentUuid));
				return element;
			}
		}
		return element;
	}

	/**
	 * Queues a resync action naming the type in its datatype attribute.
	 */
	@Override
	public void addReset(int handlerType)
    {
        addDatatypeAction("resync", handlerType);
    }

    /**
     * A later call for the same type replaces the token.
     */
    @Override
    public void addToken(int handlerType, String s)
    {
        syncStates[handlerType] = s;
    }

	private Element createClientInfo()
	{
		Element element = createElement("client_info");
		element.appendChild(createTextElement("system", "andriod"));
		element.appendChild(createTextElement("system_version", String.valueOf(android.os.Build.VERSION.SDK_INT)));
		element.appendChild(createTextElement("build", String.valueOf(81598)));
		element.appendChild(createTextElement("device", createClientId(client.context)));
		element.appendChild(createTextElement("product", "Example Browser"));
		return element;
	}

	/**
	 * Starts a new round with a fresh Document and empty tokens, lists and actions. Elements built
	 * for the old document are dropped.
	 */
	void reset()
	{
		actions = null;
		document = newDocument();
		Arrays.fill(syncStates, null);
		Arrays.fill(dataLists, null);
	}

	@Override
	public void addRemoveAll(int handlerType)
	{
		addDatatypeAction("merge", handlerType);
	}

	/**
	 * Children are appended in this order: client_info, then actions, then data elements by
	 * ascending type index. Items of a type without a token are not sent. For example, with tokens
	 * only for types 1 and 4, favorite and bookmark items and their folders go out, but
	 * typed-history items are dropped. After a build the document already has a root, so reset
	 * must run before building again.
	 */
	public Document buildDocument()
	{
		Element element = createElement("link");
		element.setAttribute("version", "2.0");
		element.appendChild(createClientInfo());
		if(actions != null)
			element.appendChild(actions);
		for(int i = 0; i < syncStates.length; i++)
			if(syncStates[i] != null)
			{
				Element element1 = createElement("data");
				element1.setAttribute("datatype", client.getDataType(i));
				element1.setAttribute("syncstate", syncStates[i]);
				if(dataLists[i] != null)
				{
					List list = dataLists[i];
					Iterator iterator = list.iterator();
					do
					{
						if(!iterator.hasNext())
							break;
						Element element2 = (Element)iterator.next();
						element1.appendChild(element2);
					} while(true);
				}
				element.appendChild(element1);
			}

		document.appendChild(element);
		return document;
	}

}
