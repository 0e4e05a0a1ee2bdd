package com.opera.android.speeddialfarm;

/**
 * 二种事件
 */
public enum SpeedDialFarmCacheEvent$Type {
    // 新数据已经被检测到
    NEW_DATA_DETECTED,
    // 新数据已经被加载
    NEW_DATA_LOADED
}
