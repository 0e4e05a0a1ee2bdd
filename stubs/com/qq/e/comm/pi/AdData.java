/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: what an ad carries.
 */
package com.qq.e.comm.pi;

public interface AdData {
    boolean equalsAdData(AdData other);

    int getAdPatternType();

    String getDesc();

    int getECPM();

    String getECPMLevel();

    <T> T getProperty(Class<T> type);

    String getProperty(String key);

    String getTitle();

    interface VideoPlayer {
    }
}
