/*
 * Runs one HTTP GET or POST for a request the VM started, and hands the body or the error back
 * through Bream.instance.vmEntry. BreamVMInvokes builds it with the id returned by registerRequest
 * and then calls get or post, passing this object as the listener. The first onResponse or onError
 * maps that id back with getVmRequestId, delivers the result and releases the id. Zeroing
 * requestId in finish turns every later callback into a no-op.
 */
package com.opera.android.bream;

import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper;

class BreamHttpHandler implements HttpHandler.Listener {

    private int requestId;
    private HttpHandler handler;

    BreamHttpHandler(int requestId) {
        this.requestId = requestId;
    }

    private void finish() {
        Bream.instance.releaseRequest(requestId);
        requestId = 0;
    }

    private void addHeaders(String headers) {
        if (headers != null) {
            String[] lines = headers.split("\n");
            for (String line : lines) {
                // Headers arrive as newline-separated "Name: Value" lines, and the limit of 2
                // splits only at the first colon, so a value may itself contain colons.
                String[] parts = line.split(":", 2);
                handler.addHeader(parts[0].trim(), parts[1].trim());
            }
        }
    }

    @Override
    public void onError(final Exception e) {
        if (requestId != 0) {
            final int vmId = Bream.instance.getVmRequestId(requestId);
            Bream.instance.vmEntry.a(-1, e.getMessage(), vmId);
            finish();
        }
    }

    @Override
    public void onResponse(final Object response) {
        deliverResponse((String) response);
    }

    public void deliverResponse(String response) {
        if (requestId != 0) {
            final int vmId = Bream.instance.getVmRequestId(requestId);
            Bream.instance.vmEntry.a(response, vmId);
            finish();
        }
    }

    void get(String url, String headers) {
        handler = new HttpHandler(url);
        addHeaders(headers);
        handler.get(new HttpHandlerHelper.StringResponseHandler(), this /* Listener */);
    }

    void post(String url, String headers, String body) {
        handler = new HttpHandler(url);
        addHeaders(headers);
        handler.post(body, new HttpHandlerHelper.StringResponseHandler(), this /* Listener */);
    }

}
