package com.obvenix.cbxlib.net.model;

/**
 * Status code and body of a finished request. For a download the body is
 * AdConstants.RESULT_SUCCESS once the file is saved, and empty when it failed.
 */
public class HttpResponse {
    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
