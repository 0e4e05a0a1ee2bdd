package com.obvadex.b.start;

/** 回收器接口 */
public interface IRecycler {
    /** 回收资源 */
    boolean recycle();
}
