package com.obvadex.ad.sdk.utils;

public final class PatchInfo {
    PatchInfo() {
    }

    /** 版本信息 */
    public int version;
    /** Md5签名信息 */
    public String signature;
    /** 补丁路径 */
    public String path;
}
