package unnamed;

import org.w3c.dom.Element;

/**
 * Appends describe() text to ids, e.g. id x becomes x(description). Child parent and previous
 * values use the handler of the last data element visited, and are left as is under a deleted one.
 */
class LinkSyncManager$1 implements ElementWalker.Visitor {
    LinkSyncManager manager;
    private LinkHandler linkHandler;

    @Override
    public void visit(Element e) {
        // Deleted elements are left as is.
        if (LinkSyncManager.dataTypeIndex(manager, e.getNodeName()) >= 0 && LinkSyncManager.syncStateIndex(manager, e.getAttribute("status")) != 0) {
            String id = e.getAttribute("id");
            linkHandler = manager.syncers[LinkSyncManager.dataTypeIndex(manager, e.getNodeName())];
            e.setAttribute("id", id + "(" + linkHandler.describe(id) + ")");
        } else if (LinkSyncManager.dataTypeIndex(manager, e.getNodeName()) >= 0) {
            linkHandler = null;
        } else if (linkHandler != null && ("parent".equals(e.getNodeName()) || "previous".equals(e.getNodeName()))) {
            String remoteId = e.getTextContent().trim();
            if (remoteId != null && remoteId.length() != 0) {
                e.setTextContent(remoteId + "(" + linkHandler.describe(remoteId) + ")");
            }
        }
    }
}
