package com.opera.android.oupengsync;

import org.w3c.dom.Document;

/**
 * Callbacks run on the request's handler when one was supplied.
 */
interface XMLRequest$Listener {
    void onDocument(Document document);

    void onError(int errorCode, String errorString);
}
