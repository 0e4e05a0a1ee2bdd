/*
 * Event telling listeners which caching stage for new speed dial farm data has been reached.
 */
package com.opera.android.speeddialfarm;

/**
 * FARM在cache数据时的事件
 */
public class SpeedDialFarmCacheEvent {
    public final Type type;

    public SpeedDialFarmCacheEvent(Type type) {
        this.type = type;
    }

    /**
     * 二种事件
     */
    public enum Type {
        // 新数据已经被检测到
        NEW_DATA_DETECTED,
        // 新数据已经被加载
        NEW_DATA_LOADED
    }
}
