package com.opera.android.oupengsync;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks an element tree depth first, each element before its children, and hands every element to
 * the listener. An exception from the listener ends the walk.
 */
class ElementTraverser {
    private final Listener listener;

    ElementTraverser(Listener listener) {
        this.listener = listener;
    }

    void traverse(Element element) throws LinkServerException {
        listener.onElement(element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                traverse((Element) child);
            }
        }
    }

    /**
     * Told of each element that an ElementTraverser visits.
     */
    interface Listener {
        void onElement(Element element) throws LinkServerException;
    }
}
