/*
 * Stand-in for the WeChat open SDK, which no registry serves: the request that opens a mini
 * program (by its original id and page path) in the WeChat app.
 */
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static class Req extends BaseReq {
        public String userName;
        public String path;
    }
}
