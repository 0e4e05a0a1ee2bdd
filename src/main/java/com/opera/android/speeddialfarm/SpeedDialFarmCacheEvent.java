package com.opera.android.speeddialfarm;

/**
 * FARM在cache数据时的事件
 */
public class SpeedDialFarmCacheEvent {
    public final SpeedDialFarmCacheEvent$Type type;

    public SpeedDialFarmCacheEvent(SpeedDialFarmCacheEvent$Type type) {
        this.type = type;
    }
}
