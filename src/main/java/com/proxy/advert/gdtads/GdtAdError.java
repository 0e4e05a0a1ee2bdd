package com.proxy.advert.gdtads;

/**
 * An ad SDK error as the wrapper hands it on: the SDK's error code and message.
 */
public class GdtAdError {
    private final int errorCode;
    private final String errorMsg;

    public GdtAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
