/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the SDK's version.
 */
package com.qq.e.comm.managers.status;

public class SDKStatus {
    private SDKStatus() {
    }

    public static int getSDKVersionCode() {
        return 0;
    }
}
