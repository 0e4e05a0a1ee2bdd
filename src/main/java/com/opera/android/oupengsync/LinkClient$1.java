/*
 * Annotates a sync document for display as an ElementTraverser listener. Each data element whose
 * status is not "deleted" has its id rewritten as id(displayName), using the handler for its type.
 * That handler is kept so that parent and previous elements met afterwards are annotated the same
 * way. A deleted entry clears it.
 */
package com.opera.android.oupengsync;

import org.w3c.dom.Element;

class LinkClient$1
	implements ElementTraverser.Listener
{
	LinkClient client;

	@Override
	public void onElement(Element e) {
        if (client.dataTypeIndex(e.getNodeName()) >= 0 && client.syncStateIndex(e.getAttribute("status")) != 0) {
            String id = e.getAttribute("id");
            currentHandler = client.linkHandlers[client.dataTypeIndex(e.getNodeName())];
            e.setAttribute("id", (new StringBuilder()).append(id).append("(").append(currentHandler.getDisplayName(id)).append(")").toString());
        } else if (client.dataTypeIndex(e.getNodeName()) >= 0) {
            currentHandler = null;
        } else if (currentHandler != null && ("parent".equals(e.getNodeName()) || "previous".equals(e.getNodeName()))) {
            String id = e.getTextContent().trim();
            if (id != null && id.length() != 0)
                e.setTextContent((new StringBuilder()).append(id).append("(").append(currentHandler.getDisplayName(id)).append(")").toString());
        }
    }

    private LinkHandler currentHandler;
}
