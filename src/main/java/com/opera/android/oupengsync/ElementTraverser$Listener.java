package com.opera.android.oupengsync;

import org.w3c.dom.Element;

/**
 * Told of each element that an ElementTraverser visits.
 */
interface ElementTraverser$Listener {
    void onElement(Element element) throws LinkServerException;
}
